package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import org.apache.log4j.Logger;

/**
 * The lifecycle endpoint for an connection to an endpoint in the SOA domain. A
 * {@link SessionProtocolHandler} is always a 'connected' TCP socket. In
 * particular, any class that uses a {@link SessionProtocolHandler}, directly or
 * indirectly, constructs such a protocol handler by asking the
 * {@link SessionProtocolHandler.Factory} for that
 * SoaProtocolHandlerServiceResponder to construct it. The
 * SoaProtocolHandlerServiceResponder uses the {@link ServiceListener} to
 * meaningfully inject the socket or any other data into the local domain.
 * 
 * TODO: Consider having a heartbeat message formalized in this protocol.
 * In particular, this protocol is intended to run on larger heterogeneous
 * networks in which a misconfiguation may allow a protocol handshake to
 * take place, but disallow traffic after it takes place. For example, 
 * protocol handshaking may work with a small packet size, but break 
 * after the packet size exceeds a predetermined amount.
 * 
 * 
 * 
 */
public interface SessionProtocolHandler extends Session
{
   /**
    * Called once the handler can no longer be used. Make no further calls on that handler
    * afterwards.
    */
   public interface Listener
   {
      /**
       * Informs the listener that this SessionProtocolHandler is no longer
       * functional. There is now just a SessionProtocolHandler object that
       * cannot be used in any way.
       */
      void handleSessionTerminated(SessionProtocolHandler sessionProtocolHandler);
   }

   /**
    * The socket passed in should already be connected, since a handler always stands for a
    * connected TCP socket. The compatibility check and entitlement exchange happen in start(), not
    * here.
    */
   public interface Factory
   {
      /**
       * Creates an instance of this
       * 
       * @param localSession
       *           passed to the protocol handlers that this creates.
       * @param sessionProtocolHandlerListener
       *           For informing others of the creation and removal of new
       *           protocol handlers.
       * @param socket
       *           The Socket whose role is open. After a few socket operations
       *           are performed at application level, there is no more need
       *           for the SocketFactor entitlement.
       * @param logger
       *           The logger to pass to any protocol handlers
       */
      public SessionProtocolHandler create(Socket socket,
	    LocalSession localSession, Listener sessionProtocolHandlerListener,
	    String establishedString, Logger logger);
   }

   /**
    * <p>
    * Starts up this protocol handler. Namely:
    * <ul>
    * <li>The compatability is asserted and fail if not compatible.</li>
    * <li>The entitlements are exchanged.</li>
    * <li>The reception of partner-forwarded user messages is enabled. </li>
    * </ul>
    * </p>
    */
   void start();

   /**
    * This SessionProtocolHandler is being terminated. After the call, there is now just a
    * SessionProtocolHandler object that cannot be used in any way.
    */
   void stop();
}
