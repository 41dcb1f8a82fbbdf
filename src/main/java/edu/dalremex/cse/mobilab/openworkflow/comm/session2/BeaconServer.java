/*
 * Runs peer discovery on one network interface. It starts a session manager, advertises that
 * manager's listening port in a periodic beacon, and listens for beacons from other peers. start
 * must run first: it blocks until the manager reports its outcome, and only on success creates the
 * receiver and broadcaster that stop, setPeriod and the listener methods use. Each received beacon
 * refreshes a table of last-heard times. The ordering of the local and remote beacons then decides
 * the role, because only the side whose beacon orders higher dials the other.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyCatcher;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BeaconServer
{

   /**
    * Only stores its collaborators; no sockets, threads or manager exist until start.
    */
   public BeaconServer( SessionManager.Listener sessionManagerListener,
                        SessionManager.Factory sessionManagerFactory,
                        LocalSession localSession,
                        InetAddress interfaceInetAddress,
                        InetAddress multicastInetAddress,
                        int nMulticastPort,
                        Logger logger )
   {
      Require.neqNull( sessionManagerListener, "sessionManagerListener" );
      Require.neqNull( sessionManagerFactory, "sessionManagerFactory" );
      Require.neqNull( localSession, "localSession" );
      Require.neqNull( interfaceInetAddress, "interfaceInetAddress" );
      Require.neqNull( multicastInetAddress, "multicastInetAddress" );
      Require.neqNull( nMulticastPort, "nMulticastPort" );
      Require.neqNull( logger, "logger" );
      m_sessionManagerListener = sessionManagerListener;
      m_sessionManagerFactory = sessionManagerFactory;
      m_localSession = localSession;
      m_interfaceInetAddress = interfaceInetAddress;
      m_multicastInetAddress = multicastInetAddress;
      m_nMulticastPort = nMulticastPort;
      m_logger = logger;
      // Insertion-ordered table of the time each peer was last heard, read and written only in
      // handleBeacon.
      m_beaconToTimestampMap = new LinkedHashMap<Beacon, Long>();
   }


   /**
    * Blocks the caller until the session manager reports whether it started. On failure it returns
    * with m_sessionManager null, and neither the receiver nor the broadcaster is created.
    */
   public void start()
   {
      final ReplyCatcher<Nothing> replyCatcher = new ReplyCatcher<Nothing>();
      // The manager binds the interface address with port 0, so the system picks a free port; that
      // actual port is what the beacon later advertises.
      m_sessionManager =
         m_sessionManagerFactory.create(
            m_localSession,
            m_sessionManagerListener,
            new InetSocketAddress( m_interfaceInetAddress, 0 ),
            1000,
            "SessionManager for " + m_interfaceInetAddress,
            m_logger );
      m_sessionManager.start(
         new ReplyListener<Nothing>()
         {
            public void replyNotification( ReplyStatus replyStatus,
                                           Object replyDetail,
                                           Object extra )
            {
               // On failure the manager reference is cleared so that stop does nothing, and the
               // catcher is still notified so the waiting start call is released.
               if( ReplyStatus.SUCCEEDED!=replyStatus ) {
                  m_logger.warn(
                     "BeaconServer: Failed to start session manager for \"" +
                     m_interfaceInetAddress + "\". " +
                     replyDetail );
                  m_sessionManager = null;
                  replyCatcher.replyNotification(
                     replyStatus,
                     replyDetail,
                     null );
                  return;
               }

               // The beacon is built only after the manager has started, because the
               // system-assigned listening port is known only then.
               final Beacon localBeacon =
                  new Beacon(
                     m_interfaceInetAddress,
                     m_sessionManager
                        .getActualListeningAddress()
                        .getPort() );


               m_beaconReceiver =
                  new BroadcastBeaconReceiver(
                     m_interfaceInetAddress,
                     m_nMulticastPort,
                     m_logger );

               // The peer-table listener is attached before the receiver starts, so no early
               // beacon bypasses handleBeacon.
               m_beaconReceiver.addBeaconListener(
                  new BeaconListener()
                  {
                     public void handleBeacon( Beacon remoteBeacon )
                     {
                        BeaconServer.this.handleBeacon(
                           localBeacon,
                           remoteBeacon );
                     }
                  } );

               m_beaconReceiver.start();

               m_beaconBroadcaster =
                  new BroadcastBeaconBroadcaster(
                     m_interfaceInetAddress,
                     localBeacon,
                     m_nMulticastPort,
                     m_logger );
               m_beaconBroadcaster.start();

               // Releases the blocked start call with the success status.
               replyCatcher.replyNotification(
                  replyStatus,
                  replyDetail,
                  null );
            }
         },
         null,
         null,
         null );
      replyCatcher.waitForReply();
   }


   /**
    * Uses the manager reference as the sign that start succeeded, which is also when the
    * broadcaster and receiver exist. After a failed start, or when start never ran, it does
    * nothing.
    */
   public void stop()
   {
      if( null!=m_sessionManager ) {
         m_beaconBroadcaster.stop();
         m_beaconReceiver.stop();
         m_sessionManager.stop(
            null,
            null );
      }
   }


   /**
    * Requires a successful start, since the broadcaster is created only then.
    */
   public void setPeriod( long nPeriodMillis )
   {
      m_beaconBroadcaster.setPeriod( nPeriodMillis );
   }


   /**
    * Like removeBeaconListener, this needs the receiver created by a successful start; added
    * listeners are called on the receiver thread next to the peer-table listener.
    */
   public void addBeaconListener( BeaconListener beaconListener )
   {
      m_beaconReceiver.addBeaconListener( beaconListener );
   }


   public void removeBeaconListener( BeaconListener beaconListener )
   {
      m_beaconReceiver.removeBeaconListener( beaconListener );
   }


   /**
    * Runs on the receiver thread for each decoded beacon. It first evicts peers silent for more
    * than 4000 ms: an entry stamped 10000 is removed by a beacon arriving at 14001 but kept at
    * 14000. It then records the sender's time and chooses a role.
    */
   private void handleBeacon( Beacon localBeacon,
                              Beacon remoteBeacon )
   {
      Require.neqNull( remoteBeacon, "remoteBeacon" );

      // Update timestamp
      final long nNowMillis = System.currentTimeMillis();

      // Remove un-updated beacons
      for( Iterator<Map.Entry<Beacon, Long>> itr =
         m_beaconToTimestampMap.entrySet().iterator(); itr.hasNext(); ) {
         Map.Entry<Beacon, Long> entry = itr.next();
         if( entry.getValue() + 4000 < nNowMillis ) {
            itr.remove();
            m_logger.info( "BeaconServer: Have not heard from " +
                           entry.getKey() + " for 4s." );
         }
      }

      // Log new beacons
      boolean bLog = null==m_beaconToTimestampMap.put( remoteBeacon, nNowMillis );

      // bLog is true only when put found no previous entry, so each role message is logged once
      // per peer until that peer falls silent and is evicted. A zero comparison means this is our
      // own beacon heard back through the broadcast.
      if( 0==localBeacon.compareTo( remoteBeacon ) ) {
         if( bLog ) {
            m_logger.info(
               "BeaconServer: Receiving own beacon (Us: " +
               remoteBeacon + ")." );
         }
      }
      else if( localBeacon.compareTo( remoteBeacon )<=0 ) {
         if( bLog ) {
            m_logger.info(
               "BeaconServer: Receiving beacon from higher peer. Acting as server. " +
               "(Us: " + localBeacon + " Them: " + remoteBeacon + ")" );
         }
      }
      else {
         // A positive result means this side orders higher and dials the remote beacon's
         // advertised port. connectIfNew is called on every beacon from that peer, not just the
         // first.
         if( bLog ) {
            m_logger.info(
               "BeaconServer: Receiving beacon from new lower peer. Acting as client. " +
               "(Us: " + localBeacon + " Them: " + remoteBeacon + ")" );
         }
         m_sessionManager.connectIfNew(
            new InetSocketAddress(
               remoteBeacon.getInetAddress(),
               remoteBeacon.getPort() ) );
      }

   }


   private final SessionManager.Listener m_sessionManagerListener;
   private final SessionManager.Factory m_sessionManagerFactory;
   private final LocalSession m_localSession;
   private final InetAddress m_interfaceInetAddress;
   private final InetAddress m_multicastInetAddress;
   private final int m_nMulticastPort;
   private final Logger m_logger;

   /*@Nullable*/
   private BeaconBroadcaster m_beaconBroadcaster;
   /*@Nullable*/
   private BeaconReceiver m_beaconReceiver;
   /*@Nullable*/
   private SessionManager m_sessionManager;
   /*@LinkedHashMap*/
   private final Map<Beacon, Long> m_beaconToTimestampMap;
}
