package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Broadcasts beacons to a multicast address on a specified net interface. It
 * sends the beacons with a specified period. Start and stop methods are provided
 * for resource management. Either the start method or the stop method must be
 * called before the object is garbage collected.
 * 
 * TODO: Update body of doc to describe actual program fields. All constructors,
 * listener methods, etc. must be documented as well as any redundant
 * documention that is updated or new methods that are added to the interface.
 * Also, there must be at least one test program that exercises this beacon
 * broadcaster.
 * 
 */
public class MulticastBeaconBroadcaster implements BeaconBroadcaster
{
   /**
    * Serialized once in the constructor; later changes to the Beacon object are never broadcast.
    */
   private byte[] m_beaconBuffer = null;
   private InetAddress m_multicastInetAddress;
   private int m_multicastPort;
   private MulticastSocket mSocket = null;
   private Timer timer;
   private long period = 1000;
   private InetAddress m_inetInterface;
   private final Logger m_logger;

   /**
    * Creates a new, stopped beacon broadcaster
    * 
    * @param inetInterface
    * @param beacon
    * @param multicastInetAddress
    * @param mMulticastPort
    * @param logger
    */
   public MulticastBeaconBroadcaster(InetAddress inetInterface,
	    Beacon beacon, InetAddress multicastInetAddress, int mMulticastPort,
	    Logger logger)
   {
      m_inetInterface = inetInterface;
      m_multicastInetAddress = multicastInetAddress;
      m_multicastPort = mMulticastPort;
      m_logger = logger;
      try
      {
	 // The socket is opened here rather than in start(), so it exists while the broadcaster is
	 // stopped. The no-argument form binds an ephemeral local port, which is enough because this
	 // socket only sends.
	 mSocket = new MulticastSocket();
	 // Outgoing multicast leaves through this interface instead of the system default.
	 mSocket.setInterface(m_inetInterface);
	 mSocket.joinGroup(multicastInetAddress);
	 m_logger.info("MulticastBeaconBroadcaster: Announcing on \""
		+ mSocket.getInterface() + "\".");
	 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	 ObjectOutputStream objectOutputStream = new ObjectOutputStream(
		byteArrayOutputStream);
	 objectOutputStream.writeObject(beacon);
	 // Closing flushes the object stream. Calling toByteArray before this would yield incomplete
	 // serialized data.
	 objectOutputStream.close();
	 m_beaconBuffer = byteArrayOutputStream.toByteArray();
      }
      catch (IOException e)
      {
	 throw Assert.exceptionNeverCaught(e);
      }
   }

   @Override
   public synchronized void start()
   {
      // only add a new Timer if not already started!
      if (timer == null)
      {
	 // A cancelled Timer cannot be rescheduled, so each start builds a new one. It is not a daemon
	 // thread, so it keeps the JVM alive until stop().
	 timer = new Timer(false);
	 // The first beacon goes out at once. Fixed-rate scheduling sends missed beacons in quick
	 // succession after a delay. The period must be positive or scheduling throws.
	 timer.scheduleAtFixedRate(new BroadcasterTask(), 0, period);
      }
   }

   @Override
   public synchronized boolean stop()
   {
      boolean didStop = false;
      if (timer != null)
      {
	 timer.cancel();
	 timer = null;
	 didStop = true;
      }
      return didStop;
   }

   @Override
   public synchronized void setPeriod(long period)
   {
      // Stop and restart the timer if necessary
      boolean restart = stop();
      this.period = period;
      if (restart)
      {
	 start();
      }
   }

   /**
    * Inner class: broadcasts one beacon to the multicast address and port.
    */
   private class BroadcasterTask extends TimerTask
   {
      public BroadcasterTask()
      {
      }

      @Override
      public void run()
      {
	 try
	 {
	    if (mSocket != null && m_beaconBuffer != null)
	    {
	       final DatagramPacket beaconPacket = new DatagramPacket(
		     m_beaconBuffer, m_beaconBuffer.length,
		     m_multicastInetAddress, m_multicastPort);
	       mSocket.send(beaconPacket);
	    }
	 }
	 catch (IOException e)
	 {
	    m_logger.warn("MulticastBeaconBroadcaster: "
		  + "Unexpected exception broadcasting beacon from "
		  + mSocket.getLocalSocketAddress() + ". Ignored. " + e);
	 }
      }
   }
}
