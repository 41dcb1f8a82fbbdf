/*
 * Receives serialized beacons from a multicast group on a background thread and hands them to
 * registered listeners. start opens the socket, joins the group and launches the thread that runs
 * run. run deserializes each datagram, accepting only classes allowed by isBeaconClass. stop
 * closes the socket to end that loop and then waits for the thread. The listener set is shared
 * between callers and the receiver thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * Receives beacon broadcasts from remote hosts. Content received on the
 * multicast socket is deserialized; deserialized Beacons are passed to any
 * BeaconListeners that have been added, other objects are ignored.
 * 
 * 
 */
public class MulticastBeaconReceiver implements Runnable, BeaconReceiver
{
   /**
    * Built once when the class loads: Beacon plus every class reachable from it through
    * serializable field types and superclasses. It acts as the allow-list that resolveClass
    * checks.
    */
   private static final Set<Class<?>> BEACON_CLASSES = beaconClasses();

   private int mcastport;
   private final Logger m_logger;
   private InetAddress mcastGroupAddress;
   private MulticastSocket mSocket;
   private Thread bThread;
   private final Set<BeaconListener> m_beaconListeners = new CopyOnWriteArraySet<BeaconListener>();
   private InetAddress m_inetAddress;

   /**
    * fully specifyed constructor
    * 
    * @param inetAddress
    * @param mcastGroupAddress
    * @param mcastport
    * @param logger
    */
   private static Set<Class<?>> beaconClasses()
   {
      Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
      collectClasses(Beacon.class, classes);
      return classes;
   }

   /**
    * Arrays reduce to their component type, so a String[] field records String. If add returns
    * false the class was already visited, which ends recursion on cyclic field types. lookup gives
    * null for non-serializable types, so for those only the superclass chain is followed.
    */
   private static void collectClasses(Class<?> type, Set<Class<?>> classes)
   {
      while (type.isArray())
      {
	 type = type.getComponentType();
      }
      if (type.isPrimitive() || !classes.add(type))
      {
	 return;
      }
      ObjectStreamClass desc = ObjectStreamClass.lookup(type);
      if (desc != null)
      {
	 for (ObjectStreamField field : desc.getFields())
	 {
	    Class<?> fieldType = field.getType();
	    if (fieldType != null)
	    {
	       collectClasses(fieldType, classes);
	    }
	 }
      }
      if (type.getSuperclass() != null)
      {
	 collectClasses(type.getSuperclass(), classes);
      }
   }

   /**
    * Also accepts any subclass of a recorded class. Object and interfaces are excluded from that
    * subtype test because every class is assignable to Object.
    */
   private static boolean isBeaconClass(Class<?> type)
   {
      while (type.isArray())
      {
	 type = type.getComponentType();
      }
      if (type.isPrimitive() || BEACON_CLASSES.contains(type)
	    || Beacon.class.isAssignableFrom(type))
      {
	 return true;
      }
      for (Class<?> known : BEACON_CLASSES)
      {
	 if (known != Object.class && !known.isInterface()
	       && known.isAssignableFrom(type))
	 {
	    return true;
	 }
      }
      return false;
   }

   public MulticastBeaconReceiver(InetAddress inetAddress,
	    InetAddress mcastGroupAddress, int mcastport, Logger logger)
   {
      Require.neqNull(logger, "logger");
      m_inetAddress = inetAddress;
      this.mcastGroupAddress = mcastGroupAddress;
      this.mcastport = mcastport;
      m_logger = logger;
   }

   public InetAddress getMcastAddress()
   {
      return mcastGroupAddress;
   }

   public int getMcastPort()
   {
      return mcastport;
   }

   @Override
   public synchronized void start()
   {
      // only add a new Thread if not already started!
      if (bThread == null)
      {
	 // The socket is bound to the given local address and port before joining the group; calling
	 // start again while the thread exists does nothing.
	 try
	 {
	    mSocket = new MulticastSocket(new InetSocketAddress(m_inetAddress,
		  mcastport));
	    mSocket.joinGroup(mcastGroupAddress);
	 }
	 catch (IOException e)
	 {
	    throw Assert.exceptionNeverCaught(e);
	 }
	 m_logger.info("MulticastBeaconReceiver: Listening on \""
	       + mSocket.getLocalSocketAddress() + "\".");
	 bThread = new Thread(this, "BeaconReceiver");
	 bThread.start();
      }
   }

   @Override
   public synchronized void stop()
   {
      if (bThread != null)
      {
	 try
	 {
	    // Closing the socket makes the blocked receive in run throw, which ends the loop. That is
	    // why join comes after close; in the other order join would wait forever.
	    mSocket.leaveGroup(mcastGroupAddress);
	    mSocket.close();
	 }
	 catch (IOException e)
	 {
	    m_logger.warn("MulticastBeaconReceiver: "
		  + "Unexpected error closing socket. Ignoring. " + e);
	 }
	 try
	 {
	    bThread.join();
	 }
	 catch (InterruptedException e)
	 {
	    throw Assert.exceptionNeverCaught(e);
	 }
	 bThread = null;
      }
   }

   @Override
   public void addBeaconListener(BeaconListener beaconListener)
   {
      Require.neqNull(beaconListener, "beaconListener");
      // A listener may be registered only once; removal at 401 requires it to be present.
      Require.eqFalse(m_beaconListeners.contains(beaconListener),
	    "m_beaconListeners.contains(beaconListener)");
      m_beaconListeners.add(beaconListener);
   }

   @Override
   public void removeBeaconListener(BeaconListener beaconListener)
   {
      Require.neqNull(beaconListener, "beaconListener");
      Require.eqTrue(m_beaconListeners.contains(beaconListener),
	    "m_beaconListeners.contains(beaconListener)");
      m_beaconListeners.remove(beaconListener);
   }

   @Override
   public void run()
   {
      try
      {
	 // Loops until receive throws, as when the socket is closed. A truncated packet or a rejected
	 // class is logged and skipped. The socket is closed afterwards.
	 while (true)
	 {
	    // get data/beacon from multicast socket
	    byte[] buf = new byte[10000];
	    // A fresh 10000-byte buffer is used for each datagram, so no bytes from an earlier packet
	    // carry over.
	    DatagramPacket packet = new DatagramPacket(buf, buf.length);
	    mSocket.receive(packet);
	    Object value;
	    try
	    {
	       // getData returns the whole buffer; deserialization reads from its start, and bytes
	       // after the object are ignored.
	       ObjectInputStream ois = new ObjectInputStream(
		     new ByteArrayInputStream(packet.getData()))
	       {
		  @Override
		  protected Class<?> resolveClass(ObjectStreamClass desc)
			throws IOException, ClassNotFoundException
		  {
		     // The class is resolved first and then checked. A rejected class raises
		     // InvalidClassException, which the catch below logs before the packet is skipped.
		     Class<?> type = super.resolveClass(desc);
		     if (!isBeaconClass(type))
		     {
			throw new InvalidClassException(desc.getName(),
			      "Class not expected in a beacon");
		     }
		     return type;
		  }
	       };
	       value = ois.readObject();
	    }
	    catch (IOException | ClassNotFoundException e)
	    {
	       m_logger.warn("MulticastBeaconReceiver: "
		     + "Unexpected error decoding packet. Ignoring. " + e);
	       continue;
	    }

	    // Objects that deserialize but are not Beacons are dropped without logging.
	    if (value instanceof Beacon)
	    {
	       Beacon beacon = (Beacon) value;
	       for (BeaconListener beaconListener : m_beaconListeners)
	       {
		  // Listeners run on the receiver thread. A runtime exception from one is not caught by
		  // the loop, so it ends the thread after the finally block closes the socket.
		  beaconListener.handleBeacon(beacon);
	       }
	    }
	 }
      }
      catch (IOException e)
      {
	 m_logger.warn("MulticastBeaconReceiver: "
	       + "Unexpected error reading from socket. Ignoring. " + e);
      }
      finally
      {
	 mSocket.close();
      }
   }
}
