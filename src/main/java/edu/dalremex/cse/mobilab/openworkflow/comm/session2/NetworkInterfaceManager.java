package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Lifecycle of beacon activity across all local interfaces. In NetworkInterfaceManagerImpl,
 * start() while running and stop() while stopped do nothing, and start() may follow stop().
 */
public interface NetworkInterfaceManager
{
   /**
    * Start accepting and handling beacons on the local network. Distribute
    * beacons on the local network. Upon receiving a beacon from a new host,
    * create a ProtocolHandler for the new session and adds the session to the
    * listener. Also, create a listening socket. Upon removing a beacon from the
    * local network, create a ProtocolHandler for the new session and removes
    * the session from the listener. Also, stop listening on the socket.
    */
   void start();

   /**
    * Stops all accepting, broadcasting, and borrowed socket management.
    * 
    * @return true if anything was actually stopped.
    */
   boolean stop();
   
   /**
    * The provided FACTORY rejects null arguments. One multicast address and port are shared by
    * every local address the manager serves.
    */
   interface Factory
   {	   
      /**
       * Create a multicast beacon broadcast manager.
       * 
       * @param sessionManagerListener
       *            a callback for newly created sessions.
       * @param sessionManagerFactory
       *            a factory for session managers.
       * @param localSession
       *            the local SOA domain for this handler
       * @param multicastInetAddress
       *            the address to broadcast to.
       * @param nMulticastPort
       *            which port to listen for udp multicasts
       * @param logger
       *            the logger for recording events
       */
      NetworkInterfaceManager create(SessionManager.Listener sessionManagerListener,
			  edu.dalremex.cse.mobilab.openworkflow.comm.session2.SessionManager.Factory sessionManagerFactory,
			  LocalSession localSession, InetAddress multicastInetAddress,
			  int nMulticastPort, Logger logger);
   }
}
