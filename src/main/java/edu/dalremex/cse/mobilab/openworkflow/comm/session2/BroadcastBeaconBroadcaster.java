/*
 * Sends one fixed beacon as a UDP broadcast on a timer, from a socket bound to a given interface
 * address. The constructor opens the socket and serializes the beacon once into a byte buffer.
 * start creates a timer whose task sends that buffer each period. stop cancels the timer and
 * closes the socket, which start reopens when needed. The public methods synchronize on the
 * instance, and setPeriod applies a new interval by stopping and restarting.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class BroadcastBeaconBroadcaster
   implements BeaconBroadcaster
{

   /**
    * Setup failures are turned into unchecked exceptions through Assert.exceptionNeverCaught, so
    * construction either completes fully or throws.
    */
   public BroadcastBeaconBroadcaster( InetAddress inetAddress,
                                      Beacon beacon,
                                      int nPort,
                                      Logger logger )
   {
      m_inetAddress = inetAddress;
      m_nPort = nPort;
      m_logger = logger;

      try {
         openSocket();
         m_logger.info(
            "BroadcastBeaconBroadcaster: Announcing " +
            "from \"" +
            m_datagramSocket.getLocalSocketAddress() + "\" " +
            "broadcast: " +
            m_datagramSocket.getBroadcast() + "." );

         // The destination is built once from fixed address bytes and the shared beacon port, and
         // reused for every packet.
         m_broadcastInetSocketAddress =
            new InetSocketAddress(
               InetAddress.getByAddress( new byte[]{ -1, -1, -1, -1 } ),
               m_nPort );

         // The buffer is never rebuilt, so every tick sends identical bytes.
         final ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream();
         final ObjectOutputStream objectOutputStream =
            new ObjectOutputStream(
               byteArrayOutputStream );
         objectOutputStream.writeObject( beacon );
         objectOutputStream.close();
         m_beaconBuffer =
            byteArrayOutputStream.toByteArray();
      }
      catch( SocketException e ) {
         throw Assert.exceptionNeverCaught( e );
      }
      catch( IOException e ) {
         throw Assert.exceptionNeverCaught( e );
      }
   }


   public synchronized void start()
   {
      // A non-null timer marks the running state, so a second start is ignored. The socket is
      // reopened here because stop closes it.
      if( m_timer==null ) {
         if( m_datagramSocket==null || m_datagramSocket.isClosed() ) {
            openSocket();
         }
         m_timer = new Timer( false );
         // Fixed-rate schedule with no initial delay: the first beacon goes out at once, then one
         // every m_nPeriodMillis, 1000 by default. Timer rejects a period of zero or less, so the
         // period must be positive here. The timer thread is not a daemon and keeps the JVM alive
         // until stop.
         m_timer.scheduleAtFixedRate( new BroadcasterTask(), 0, m_nPeriodMillis );
      }
   }


   /**
    * Returns true only if a running timer was actually stopped; setPeriod uses that to decide
    * whether to restart.
    */
   public synchronized boolean stop()
   {
      boolean didStop = false;
      if( m_timer!=null ) {
         m_timer.cancel();
         m_timer = null;
         if( m_datagramSocket!=null ) {
            m_datagramSocket.close();
         }
         didStop = true;
      }
      return didStop;
   }


   /**
    * Example: while running at 1000 ms, setPeriod(500) stops, stores 500 and restarts, which sends
    * at once and then every 500 ms. While stopped, it only stores the value for the next start.
    */
   public synchronized void setPeriod( long period )
   {
      boolean restart = stop();
      m_nPeriodMillis = period;
      if( restart ) {
         start();
      }
   }

   /**
    * Binding to the interface address with port 0 picks the outgoing interface and lets the system
    * choose the source port. Broadcast must be enabled because packets go to a broadcast
    * destination.
    */
   private void openSocket()
   {
      try {
         final DatagramSocket datagramSocket = new DatagramSocket( (SocketAddress)null );
         datagramSocket.bind( new InetSocketAddress( m_inetAddress, 0 ) );
         datagramSocket.setBroadcast( true );
         m_datagramSocket = datagramSocket;
      }
      catch( SocketException e ) {
         throw Assert.exceptionNeverCaught( e );
      }
   }

   /*@Nullable*/
   private byte[] m_beaconBuffer;
   /*@Nullable*/
   private DatagramSocket m_datagramSocket;
   /*@Nullable*/
   private Timer m_timer;
   private long m_nPeriodMillis = 1000;
   private InetAddress m_inetAddress;
   private final int m_nPort;
   private final Logger m_logger;
   /*@Nullable*/
   private InetSocketAddress m_broadcastInetSocketAddress;

   private class BroadcasterTask
      extends TimerTask
   {
      public void run()
      {
         try {
            // IOExceptions are caught and logged, so one failed send does not stop later ticks.
            if( m_datagramSocket!=null && m_beaconBuffer!=null ) {
               final DatagramPacket beaconPacket =
                  new DatagramPacket(
                     m_beaconBuffer,
                     m_beaconBuffer.length,
                     m_broadcastInetSocketAddress );
               m_datagramSocket.send( beaconPacket );
            }
         }
         catch( IOException e ) {
            // TODO: What should we do when we get unexpected errors?
            m_logger.warn(
               "BroadcastBeaconBroadcaster: " +
               "Unexpected exception broadcasting beacon " +
               "from " + m_datagramSocket.getLocalSocketAddress() + ". " +
               "Ignored. " +
               e );
         }
      }

   }

}
