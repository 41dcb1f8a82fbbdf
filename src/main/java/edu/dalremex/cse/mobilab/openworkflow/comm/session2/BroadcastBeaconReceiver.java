/*
 * Listens for beacon datagrams on a UDP port using a dedicated thread. It decodes each datagram
 * with Java serialization limited to the classes a beacon needs, and hands every decoded beacon to
 * the registered listeners. start binds the socket and launches the thread, which loops until a
 * receive fails. stop closes the socket to cause that failure and then joins the thread.
 * Registration is guarded by the listener set's own lock, and the thread delivers from a snapshot
 * of the set.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class BroadcastBeaconReceiver
   implements Runnable,
              BeaconReceiver
{

   public BroadcastBeaconReceiver( InetAddress inetAddress, int nPort,
                                   Logger logger )
   {
      Require.neqNull( logger, "logger" );
      m_inetAddress = inetAddress;
      m_logger = logger;
      m_nPort = nPort;
   }


   /**
    * A non-null thread marks the running state, so a second start is ignored. The socket is
    * created unbound so that address reuse can be set before bind, letting more than one socket on
    * the host bind this port as far as the platform allows.
    */
   public synchronized void start()
   {
      if( m_thread==null ) {
         try {
            m_datagramSocket = new DatagramSocket( (SocketAddress)null );
            m_datagramSocket.setReuseAddress( true );
            m_datagramSocket.bind( new InetSocketAddress( m_nPort ) );

            m_logger.info(
               "BroadcastBeaconReceiver: Listening on " +
               "\"" + m_datagramSocket.getLocalSocketAddress() + "\" " +
               "broadcast:" + m_datagramSocket.getBroadcast() + " " +
               "reuse:" + m_datagramSocket.getReuseAddress() + "." );
         }
         catch( SocketException e ) {
            throw Assert.exceptionNeverCaught( e );
         }
         catch( IOException e ) {
            throw Assert.exceptionNeverCaught( e );
         }
         m_thread = new Thread( this, "BeaconReceiver" );
         m_thread.start();
      }
   }


   /**
    * Closing the socket makes the blocked receive throw, which ends run; join then waits for the
    * thread to exit, so no listener runs after stop returns. It must not be called from a
    * listener, since the thread would then wait to join itself.
    */
   public synchronized void stop()
   {
      if( m_thread!=null ) {
         m_datagramSocket.close();
         try {
            m_thread.join();
         }
         catch( InterruptedException e ) {
            throw Assert.exceptionNeverCaught( e );
         }
         m_thread = null;
      }
   }


   /**
    * Adding the same listener twice fails the requirement check rather than being ignored.
    */
   public void addBeaconListener( BeaconListener beaconListener )
   {
      Require.neqNull( beaconListener, "beaconListener" );
      synchronized( m_beaconListeners ) {
         Require.eqFalse(
            m_beaconListeners.contains( beaconListener ),
            "m_beaconListeners.contains(beaconListener)" );
         m_beaconListeners.add( beaconListener );
      }
   }


   /**
    * Removing a listener that is not registered likewise fails the requirement check.
    */
   public void removeBeaconListener( BeaconListener beaconListener )
   {
      Require.neqNull( beaconListener, "beaconListener" );
      synchronized( m_beaconListeners ) {
         Require.eqTrue(
            m_beaconListeners.contains( beaconListener ),
            "m_beaconListeners.contains(beaconListener)" );
         m_beaconListeners.remove( beaconListener );
      }
   }


   public void run()
   {
      try {

         while( true ) {
            // A new 10000-byte buffer is used for each datagram; a longer datagram is truncated to
            // this size.
            byte[] buf = new byte[10000];
            DatagramPacket packet = new DatagramPacket( buf, buf.length );
            m_datagramSocket.receive( packet );

            final Object value;
            try {
               // resolveClass is called for every class descriptor in the stream, so any class
               // outside the allowed list aborts decoding with InvalidClassException. That is an
               // IOException, which is logged and skipped below.
               ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream( packet.getData() ) )
               {
                  protected Class<?> resolveClass( ObjectStreamClass desc )
                     throws IOException, ClassNotFoundException
                  {
                     if( !isBeaconClass( desc.getName() ) ) {
                        throw new InvalidClassException( desc.getName(), "Unexpected class in beacon" );
                     }
                     return super.resolveClass( desc );
                  }
               };

               value = ois.readObject();
            }
            catch( IOException e ) {
               m_logger.warn(
                  "BroadcastBeaconReceiver: " +
                  "Unreadable beacon datagram. Ignoring. " +
                  e );
               // A bad datagram skips only itself, and the loop keeps listening.
               continue;
            }

            // Objects that decode but are not Beacons are dropped without a log entry.
            if( value instanceof Beacon ) {
               final Beacon beacon = (Beacon)value;
               final Set<BeaconListener> beaconListeners;
               synchronized( m_beaconListeners ) {
                  // The set is copied under the lock and the listeners are called without it. A
                  // listener can therefore add or remove listeners without disturbing this
                  // iteration, and other threads can register while delivery runs.
                  beaconListeners = new LinkedHashSet<BeaconListener>( m_beaconListeners );
               }
               for( BeaconListener beaconListener : beaconListeners ) {
                  beaconListener.handleBeacon( beacon );
               }
            }
         }
      }
      catch( ClassNotFoundException e ) {
         // m_thread is not cleared on this exit, so a later start does nothing until stop has been
         // called.
         m_logger.warn(
            "BroadcastBeaconReceiver: " +
            "Unexpected error reading from socket. Ignoring. " +
            e );
         // Thread dies here
      }
      catch( IOException e ) {
         // An IOException from receive ends the loop, including a closed socket from stop().
         // The thread is not restarted.
         m_logger.warn(
            "BroadcastBeaconReceiver: " +
            "Unexpected error reading from socket. Ignoring. " +
            e );
         // Will die below
      }
      finally {
         // Closing here covers exits that stop did not cause; closing an already closed socket has
         // no effect.
         m_datagramSocket.close();
         // At this point, we're done.
      }
   }

   /**
    * Allow-list for deserialization: the beacon class, the address classes its field may hold, and
    * byte arrays, which are named by the JVM descriptor "[B".
    */
   private static boolean isBeaconClass( String className )
   {
      return Beacon.class.getName().equals( className ) ||
             "java.net.InetAddress".equals( className ) ||
             "java.net.Inet4Address".equals( className ) ||
             "java.net.Inet6Address".equals( className ) ||
             "[B".equals( className );
   }

   private final Logger m_logger;
   /*@Nullable*/ private DatagramSocket m_datagramSocket;
   /*@Nullable*/ private Thread m_thread;
   /*@LinkedHashSet*/
   private final Set<BeaconListener> m_beaconListeners =
      new LinkedHashSet<BeaconListener>();
   private InetAddress m_inetAddress;
   private int m_nPort;

}
