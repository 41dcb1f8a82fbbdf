package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * The lifecycle endpoint for {@link SessionProtocolHandler}. In particular, any
 * class that uses a {@link SessionProtocolHandler}, directly or indirectly, uses
 * the SessionManager to construct new {@link SessionProtocolHandler} instances
 * and the SessionManager to manage their lifecycle.
 * 
 * TODO: This is a naming disaster. Think of a scenario like this:
 * 
 * {@link BeaconServer} sees a {@link Beacon}, notices that this is not an
 * existing host and ask the {@link SessionManager} to connect. Then the
 * {@link SessionManager} would want to construct a {@link SessionProtocolHandler}
 * with a {@link ServiceListener}. Could the {@link ServiceListener} be an inner
 * class of {@link BeaconServer}? If so, then what does this descendant have to
 * do with a {@link SessionManager}? TODO: Rename this.
 * 
 * 
 * 
 */
public interface SessionManager
{
    /**
     * Callbacks for sessions found and removed. A session passed to addSession is not yet
     * initialized, so it may not be ready for traffic at that point.
     */
    public interface Listener
    {
	/**
	 * a new terminal was found
	 * @param session an uninitialized session after a terminal was just found
	 */
	void addSession(Session session);
	
	/**
	 * a terminal is being removed 
	 * @param session an uninitialized session before a terminal is removed
	 */
	void removeSession(Session session);
    }
    
    /**
     * The address may leave the port unset so the system picks one. The real port is known from
     * getActualListeningAddress only after start. localSession is passed on to every protocol
     * handler the manager creates.
     */
    public interface Factory
    {
	/**
	 * Creates an instance of this
	 * 
	 * @param localSession
	 *            passed to the protocol handlers that this creates.
	 * @param listener
	 *            For informing others of the creation and removal of new
	 *            protocol handlers.
	 */
	public SessionManager create(
		    LocalSession localSession,
		    Listener listener, InetSocketAddress address,
		    int nConnectionTimeoutMS, String establishedString, Logger logger);
    }

    /**
     * <p>
     * Starts up this protocol handler; namely create a listening socket and
     * start it listening.
     * </p>
     */
    void start(ReplyListener<Nothing> readyListener, Object readyListenerArg,
		    ReplyListener<Nothing> exceptionListener, Object exceptionListenerArg);

    
    // TODO: Document what happens if this is called before the service
    // starts up. Then re-document when returned value is garbage collected or
    // when listener socket is closed.
    void stop(ReplyListener<Nothing> exceptionListener, Object exceptionListenerArg);

 
    /**
     * <p>
     * Java will choose the actual listening port if no port is specified, so it
     * can only be determined after a call to {@code start()}
     * </p>
     * <pre>
     * This is an accessor.
     * This should be a post-condition of start.
     * </pre>
     * 
     * @return An {@code InetSocketAddress} on which this service is listening.
     */
    public InetSocketAddress getActualListeningAddress();
    
    /**
    * Add a new {@link SessionProtocolHandler} if one is not running.
    * 
    * @param socketAddress
    *            the address of the other party.
    */
   public void connectIfNew(InetSocketAddress socketAddress);
}
