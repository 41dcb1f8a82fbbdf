package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

/**
 * An interface for passing messages from this LocalProtocolHandler instance to
 * the local session. Each LocalProtocolHandler has one LocalSession, which is
 * passed to the LocalProtocolHandler during construction.
 * 
 */
public interface LocalSession
{
    /**
     * There is not currently a network incarnation of a subscription. This may
     * result in one being added on the network.
     * 
     * @param filter
     *            The filter that incoming messages should be forwarded to the
     *            corresponding MessageDispatcher
     * @param key
     *            An opaque object
     * @param messageDispatcher
     *            The session to be used.
     * @return an object for processing incoming messages from the network.
     */
    public Object processGenericSubscribe(GenericFilter filter, Object key,
	    Session messageDispatcher) throws ProtocolException;

    /**
     * The network incarnation of an existing subscription should be refreshed.
     * 
     * @param dispatcher
     *            The filter of the subscription
     * @param key
     *            An opaque object.
     */
    public void processGenericRefresh(GenericFilter dispatcher, Object key);

    /**
     * There are no more local users of key.
     * 
     * @param dispatcher
     *            The filter that incoming messages should be forwarded to the
     *            corresponding MessageDispatcher
     * @param key
     *            An opaque object.
     */
    public void processGenericUnsubscribe(GenericFilter dispatcher, Object key);

    /**
     * There is a local request for a method invocation.
     * 
     * @param key
     *            An opaque object.
     * @param session
     *            session to which to respond with the method result.
     */
    public void processGenericRequest(GenericRequest key, Session session)
	    throws ProtocolException;

    /**
     * There is a local message to send.
     * 
     * @param key
     *            An opaque object.
     */
    public void processGenericMessage(Object key) throws ProtocolException;
}
