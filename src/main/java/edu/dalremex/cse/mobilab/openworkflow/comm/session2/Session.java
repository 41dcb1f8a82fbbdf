package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;

/**
 * <p>
 * Qualifies the interface operations on a Session. A Session represents a
 * bidirectional communication between the local process and a process on the same or another system.
 * </p>
 * <p>
 * Each Session has two points. One ManagedSession is local and the other may be local or remote.
 * Each ManagedSession also has two MessageLinks. One MessageLink is used to send messages
 * (method invocations, updates, etc.) from the local ManagedSession and the other is used
 * to receive messages at the local ManagedSession</p>
 * <p>
 * 
 * <pre>
 * delta:Qualification made for this generified interface.
 * inv:Defines methods to pass messages. 
 * </pre>
 * 
 * 
 */
public interface Session
{
    /**
     * There is a subscription on a ManagedSession for which there is not a both a message-sending and
     * message-receiving at both endpoints. Attempt to form one. The dispatcher is a recipient of
     * update messages that match the key. 
     * 
     * <pre>
     * pre:m_sessionMap.get(filter) == null
     * </pre> 
     * @param filter's hash is used to find the message-sending and message-receiving objects for this message  
     * @param key identifies the subscription. 
     * @param messageDispatcher contains the message-dispatching logic
     * @throws ProtocolException 
     * 
     */
    void processGenericSubscribe(GenericFilter filter, Object key,
		MessageDispatcher messageDispatcher) throws ProtocolException;

    /**
     * a subscription refresh message must be sent to the other endpoint of this session
     * 
     * <pre>
     * pre:m_sessionMap.get(key) != null
     * </pre> 
     */
    void processGenericRefresh(GenericFilter dispatcher, Object key);

    /**
     * There are no more local users of key.
     * <pre>
     * pre:m_sessionMap.get(key) != null
     * </pre> 
     * 
     * @param dispatcher
     *            the filter to apply to these incoming messages
     * @param key
     *            an opaque object that identifies a generic subscription
     */
    void processGenericUnsubscribe(GenericFilter dispatcher, Object key);

    /**
     * There is a local request for a remote method invocation. Forward the
     * request to the partner and forward the response when it returns. The
     * request IDs must be unique. Store a ReplySet Continuation in the
     * Continuation map indexed by the ReplySet ID which will be used to resume
     * processing when the response returns.
     * <pre>
     * pre:m_sessionMap.get(key) != null
     * </pre> 
     * @param requestId
     *            Key used to find the ReplySet after the response returns from the partner.
     * @param listener
     *            Entry point to end the invocation.
     * @throws ProtocolException 
     */
    <T> void processGenericRequest(int requestId, Object[] request, ReplyListener<T> listener,
				Object cookie) throws ProtocolException;

    /**
     * a message to send to the partner
     * <pre>
     * pre:m_sessionMap.get(key) != null
     * </pre> 
     * 
     * @param message
     */
    void processGenericMessage(Object message);
    
    /**
     * a raw update to send to the partner
     * <pre>
     * pre:m_sessionMap.get(key) != null
     * pre:m_sessionMap.get(key) instanceof ManagedSessionImpl
     * </pre> 
     * 
     * @param key
     */
    void processGenericUpdate(Object key, Object update);
    
    /**
     * a reply to send to the partner
     * <pre>
     * pre:m_sessionMap.get(key) != null
     * pre:m_sessionMap.get(key) instanceof ManagedSessionImpl
     * </pre> 
     * 
     */
    void processGenericReply(ReplyStatus status, Object update, long requestId);
    
    /**
     * deliver an update message to the partner
     */
    interface MessageDispatcher
    {
        /**
         * Receives update messages for a subscription. This is the dispatcher handed to
         * processGenericSubscribe, and it gets the updates that match that subscription's key.
         * Unlike the sending methods of Session, this may throw ProtocolException, so code
         * delivering updates has to handle it.
         */
        void processGenericUpdate(GenericFilter filter, Object key,
		   Object update) throws ProtocolException;
    }
}
