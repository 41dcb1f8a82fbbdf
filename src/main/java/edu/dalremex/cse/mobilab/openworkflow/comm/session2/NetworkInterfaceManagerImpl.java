package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Periodically examine the local network interface and start broadcast activity
 * matching what is available.
 * 
 * 
 */
public class NetworkInterfaceManagerImpl implements NetworkInterfaceManager
{
   public static final NetworkInterfaceManager.Factory FACTORY = new NetworkInterfaceManager.Factory()
   {
      @Override
      public NetworkInterfaceManager create(
	    SessionManager.Listener sessionManagerListener,
	    SessionManager.Factory sessionManagerFactory,
	    LocalSession localSession, InetAddress multicastInetAddress,
	    int nMulticastPort, Logger logger)

      {
	 Require.neqNull(sessionManagerListener, "sessionManagerListener");
	 Require.neqNull(sessionManagerFactory, "sessionManagerFactory");
	 Require.neqNull(localSession, "localSession");
	 Require.neqNull(multicastInetAddress, "multicastInetAddress");
	 Require.neqNull(Integer.valueOf(nMulticastPort), "nMulticastPort");
	 Require.neqNull(logger, "logger");
	 return new NetworkInterfaceManagerImpl(sessionManagerListener,
	       sessionManagerFactory, localSession, multicastInetAddress,
	       nMulticastPort, logger);
      }
   };

   private final SessionManager.Listener m_sessionManagerListener;
   private final SessionManager.Factory m_sessionManagerFactory;
   // Proxy for the object in the local process:
   private final LocalSession m_localSession;
   private final InetAddress m_multicastInetAddress;
   private final int m_nMulticastPort;
   private final Logger m_logger;
   private final Object m_stateLock = new Object();
   private Timer m_timer;
   private long m_nPeriodMillis = 1000;
   /**
    * Read and changed only while holding m_stateLock, by NetworkInterfaceManagerTask.run on the
    * Timer thread and by stop().
    */
   private final Map<InetAddress, BeaconServer> m_inetAddressToBeaconServerMap = new LinkedHashMap<InetAddress, BeaconServer>();

   /**
    * 
    * @param sessionManagerListener
    *            The listener for new sessions and terminated sessions.
    *            guaranteed to be called upon receiving a beacon, joining a
    *            session, or leaving a session.
    * @param sessionManagerFactory
    *            a factory for session managers
    * @param localSession
    *            Used to create new sessions
    * @param multicastInetAddress
    *            the multicast address to use
    * @param nMulticastPort
    *            the multicast port to use.
    * @param logger
    */
   public NetworkInterfaceManagerImpl(SessionManager.Listener sessionManagerListener,
		     SessionManager.Factory sessionManagerFactory,
		     // Proxy for the object in the local process:
		     LocalSession localSession, InetAddress multicastInetAddress,
                     int nMulticastPort, Logger logger)
   {
      Require.neqNull(sessionManagerListener, "sessionManagerListener");
      Require.neqNull(sessionManagerFactory, "sessionManagerFactory");
      Require.neqNull(localSession, "localSession");
      Require.neqNull(multicastInetAddress, "multicastInetAddress");
      Require.neqNull(Integer.valueOf(nMulticastPort), "nMulticastPort");
      Require.neqNull(logger, "logger");
      m_sessionManagerListener = sessionManagerListener;
      m_sessionManagerFactory = sessionManagerFactory;
      m_localSession = localSession;
      m_multicastInetAddress = multicastInetAddress;
      m_nMulticastPort = nMulticastPort;
      m_logger = logger;
   }

   @Override
   public void start()
   {
      synchronized (m_stateLock)
      {
	 if (m_timer == null)
	 {
	    // A non-daemon thread, so it keeps the JVM alive until stop(). A cancelled Timer cannot be
	    // reused, so each start creates a new one.
	    m_timer = new Timer(false);
	    // The first scan runs at once, then every m_nPeriodMillis. That period must be positive or
	    // scheduling throws.
	    m_timer.scheduleAtFixedRate(new NetworkInterfaceManagerTask(), 0, //
		  m_nPeriodMillis);
	 }
      }
   }

   @Override
   public boolean stop()
   {
      synchronized (m_stateLock)
      {
	 boolean didStop = false;
	 if (m_timer != null)
	 {
	    m_timer.cancel();
	    m_timer = null;
	    for (BeaconServer beaconServer : m_inetAddressToBeaconServerMap.values())
	    {
	       beaconServer.stop();
	    }
	    m_inetAddressToBeaconServerMap.clear();
	    didStop = true;
	 }
	 return didStop;
      }
   }

   /**
    * Set the period. If the timer is running, stop and restart it.
    * 
    * @param nPeriodMillis the new period in milliseconds.
    */
   public void setPeriod(long nPeriodMillis)
   {
      synchronized (m_stateLock)
      {
	 // Stop and restart the timer if necessary
	 boolean restart = stop();
	 m_nPeriodMillis = nPeriodMillis;
	 if (restart)
	 {
	    start();
	 }
      }
   }

   /**
    * This class contains the body for the periodic task. It starts and stops
    * a beacon server for each usable network interface address.
    * 
    * 
    */
   private class NetworkInterfaceManagerTask extends TimerTask
   {
      @Override
      public void run()
      {
	 // A set, so an address reported by more than one interface gets only one server.
	 Set<InetAddress> inetAddresses = new LinkedHashSet<InetAddress>();
	 try
	 {
	    for (NetworkInterface networkInterface : Collections
		  .list(NetworkInterface.getNetworkInterfaces()))
	    {
	       inetAddresses.addAll(Collections.list(networkInterface
		     .getInetAddresses()));
	    }
	 }
	 catch (SocketException e)
	 {
	    // An exception escaping run ends the Timer thread, and no further scans happen.
	    throw Assert.exceptionNeverCaught(e);
	 }
	 catch (IOException e)
	 {
	    throw Assert.exceptionNeverCaught(e);
	 }
	 
	 // Remove any IPv6 or loopback addresses:
	 for (Iterator<InetAddress> itr = inetAddresses.iterator(); itr
	       .hasNext();)
	 {
	    InetAddress inetAddress = itr.next();
	    // Only IPv4 non-loopback addresses get a BeaconServer.
	    if (inetAddress instanceof Inet6Address
		  || inetAddress.isLoopbackAddress())
	    {
	       itr.remove();
	    }
	 }

	 synchronized (m_stateLock)
	 {
	    if (m_timer == null)
	    {
	       return;
	    }

	    // Set differences against the map. With servers on A and B and live addresses B and C, A
	    // is stopped, C is started and B keeps running.
	    Set<InetAddress> removedInetAddresses = new LinkedHashSet<InetAddress>(
		  m_inetAddressToBeaconServerMap.keySet());
	    removedInetAddresses.removeAll(inetAddresses);

	    Set<InetAddress> addedInetAddresses = new LinkedHashSet<InetAddress>(
		  inetAddresses);
	    addedInetAddresses.removeAll(m_inetAddressToBeaconServerMap.keySet());

	    // An address missing from a single scan loses its server and gets a new one when it
	    // reappears.
	    for (InetAddress inetAddress : removedInetAddresses)
	    {
	       m_logger
		     .info("NetworkInterfaceManager: Interface removed. "
			   + "Stopping services on interface \"" + inetAddress
			   + "\".");
	       m_inetAddressToBeaconServerMap.remove(inetAddress).stop();
	    }

	    for (InetAddress inetAddress : addedInetAddresses)
	    {
	       m_logger
		     .info("NetworkInterfaceManager: Interface added. "
			   + "Starting services on interface \"" + inetAddress
			   + "\".");
	       BeaconServer beaconServer = new BeaconServer(
		     m_sessionManagerListener, m_sessionManagerFactory,
		     m_localSession, inetAddress, m_multicastInetAddress,
		     m_nMulticastPort, m_logger);
	       beaconServer.start();
	       m_inetAddressToBeaconServerMap.put(inetAddress, beaconServer);
	    }
	 }
      }
   }
}
