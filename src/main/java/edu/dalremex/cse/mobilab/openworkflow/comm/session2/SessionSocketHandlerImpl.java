package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Class to manage the socket used by Java Session. The session socket handler
 * handles the operation of the socket itself, but expects a Listener
 * implementation to supply outgoing messages and handle incoming ones.
 * 
 * 
 */
public class SessionSocketHandlerImpl implements SessionSocketHandler
{
  // -----------
  // / INIT ///
  // -----------

  /**
   * The object used to instantiate new Session Socket Handlers.
   */
  public static final Factory FACTORY = new Factory()
  {
    public SessionSocketHandler create(Socket socket, Listener listener,
        String sThreadName, Logger logger)
    {
      return new SessionSocketHandlerImpl(socket, listener, sThreadName,
          logger);
    }

  };

  /**
   * The classes that session messages are made of: this project's own, with java.lang and
   * java.util values. Any other class in the stream is refused with InvalidClassException.
   */
  private static final ObjectInputFilter MESSAGE_CLASS_FILTER = ObjectInputFilter.Config
      .createFilter("edu.dalremex.cse.mobilab.openworkflow.**;java.lang.*;java.util.*;!*");

  /**
   * Constructor initializing the session socket handler.
   * 
   * @param socket
   *          the socket used to send and receive messages
   * @param listener
   *          the listener object for the Socket Handler
   * @param sThreadName
   *          name of read/write thread to be created by the handler
   * @param logger
   *          logger for this Socket Handler
   */
  public SessionSocketHandlerImpl(Socket socket, Listener listener,
      String sThreadName, Logger logger)
  {
    Require.neqNull(socket, "socket");
    Require.neqNull(listener, "listener");
    Require.neqNull(logger, "logger");
    Require.nonempty(sThreadName, "sThreadName");

    m_socket = socket;
    m_listener = listener;
    m_sThreadName = sThreadName;
    m_logger = logger;
    m_sSessionName = socket.getInetAddress().getHostAddress() + ":"
        + socket.getPort();
  }

  // ---------------
  // / TERMINATE ///
  // ---------------

  /**
   * @see SessionSocketHandler#start()
   */
  public void start()
  {
    boolean bTerminated = false;

    synchronized (m_stateLock)
    {
      if (m_bTerminationRequested)
      {
        bTerminated = true;
      }
      else
      {
        try
        {
          m_socket.setKeepAlive(true);
          m_socket.setTcpNoDelay(true);
          m_outputStream = m_socket.getOutputStream();
          m_inputStream = m_socket.getInputStream();
        }
        catch (SocketException e)
        {
          terminateActiveConnection();
          m_logger
              .warn("SessionSocketHandlerImpl: Session \""
                  + m_sSessionName
                  + "\" disconnected before connection was fully established. "
                  + e);
          bTerminated = true;
        }
        catch (IOException e)
        {
          terminateActiveConnection();
          m_logger
              .warn("SessionSocketHandlerImpl: Session \""
                  + m_sSessionName
                  + "\" disconnected before connection was fully established. "
                  + e);
          bTerminated = true;
        }
      }
    }

    if (bTerminated)
    {
      m_listener.handleSessionTerminated();
      m_logger.info("SessionSocketHandlerImpl: Session \"" + m_sSessionName
          + "\" terminated and cleaned up.");
    }
    else
    {
      m_writerThread = new Thread(new Runnable()
      {
        public void run()
        {
          writerThread();
        }
      }, m_sThreadName + ".Writer");

      m_writerThread.start();

      Thread readerThread = new Thread(new Runnable()
      {
        public void run()
        {
          readerThread();
        }
      }, m_sThreadName + ".Reader");

      readerThread.start();
    }
  }

  /**
   * @see SessionSocketHandler#stop()
   */
  public void stop()
  {
    synchronized (m_stateLock)
    {
      if (false == m_bTerminationRequested)
      {
        m_logger.info("SessionSocketHandlerImpl: Session \"" + m_sSessionName
            + "\" shutting down.");

        terminateActiveConnection();
      }
    }
  }

  // -------------
  // / DELIVER ///
  // -------------

  /**
   * @see SessionSocketHandler#notifyNewOutgoingMessage()
   */
  public void notifyNewOutgoingMessage()
  {
    synchronized (m_stateLock)
    {
      m_bMessageAvailable = true;
      m_stateLock.notifyAll();
    }
  }

  // --------------------
  // / SESSION SOCKET ///
  // --------------------

  /**
   * @see SessionSocketHandler#getSessionName()
   */
  public String getSessionName()
  {
    return m_sSessionName;
  }

  /**
   * The read thread for incoming Session messages.
   */
  private void readerThread()
  {
    Exception exception = null;
    ObjectInputStream objectInputStream = null;

    try
    {
      objectInputStream = new ObjectInputStream(new BufferedInputStream(
          m_inputStream));
      objectInputStream.setObjectInputFilter(MESSAGE_CLASS_FILTER);
    }
    catch (IOException e)
    {
      exception = e;
    }

    if (null == exception)
    {
      for (;;)
      {
        Object message;

        try
        {
          message = objectInputStream.readObject();
        }
        // We interpret a corrupt stream as a network disconnect
        catch (InvalidClassException e)
        {
          m_logger.warn("SessionSocketHandlerImpl: Bad message from session \""
              + m_sSessionName + "\": ", e);

          exception = e;
          break;
        }
        catch (ClassNotFoundException e)
        {
          m_logger.warn("SessionSocketHandlerImpl: Bad message from session \""
              + m_sSessionName + "\": ", e);

          exception = e;
          break;
        }
        catch (ClassCastException e)
        {
          m_logger.warn("SessionSocketHandlerImpl: Bad message from session \""
              + m_sSessionName + "\": ", e);

          exception = e;
          break;
        }
        catch (IOException e)
        {
          exception = e;
          break;
        }

        try
        {
          m_listener.handleIncomingMessage(message);
        }
        catch (ProtocolException e)
        {
          m_logger.warn("SessionSocketHandlerImpl: Bad message from session \""
              + m_sSessionName + "\": ", e);

          exception = e;
          break;
        }
      }
    }

    synchronized (m_stateLock)
    {
      if (false == m_bTerminationRequested)
      {
        m_logger.warn("SessionSocketHandlerImpl: Failed reading from session \""
            + m_sSessionName + "\". Terminating connection. " + exception);

        terminateActiveConnection();
      }
    }

    // Join on the writer thread so we can guarantee this is the last socket
    // operation and notification that occurs
    try
    {
      m_writerThread.join();
    }
    catch (InterruptedException e)
    {
      Assert.exceptionNeverCaught(e);
    }

    m_listener.handleSessionTerminated();

    m_logger.info("SessionSocketHandlerImpl: Session \"" + m_sSessionName
        + "\" terminated and cleaned up.");
  }

  /**
   * The write thread for socket messages. It ends once termination has been
   * requested or a write fails.
   */
  private void writerThread()
  {
    try
    {
      ObjectOutputStream objectOutputStream = new ObjectOutputStream(
          new BufferedOutputStream(m_outputStream));

      for (;;)
      {
        Object message = getNextOutgoingMessage();

        if (null == message)
        {
          break;
        }

        objectOutputStream.writeObject(message);

        // Clear the stream's table of already written objects after each
        // message
        objectOutputStream.reset();

        // Flush buffering layers after each message
        objectOutputStream.flush();
      }
    }
    catch (IOException e)
    {
      synchronized (m_stateLock)
      {
        if (false == m_bTerminationRequested)
        {
          m_logger
              .warn("SessionSocketHandlerImpl: Failed writing to session \""
                  + m_sSessionName + "\". Terminating connection. " + e);

          terminateActiveConnection();
        }
      }
    }
  }

  /**
   * Gets the next outgoing message.
   * 
   * Entry: <code>m_stateLock</code> is not taken.<br>
   * Exit: <code>m_stateLock</code> is not taken.
   * 
   * @return the next outgoing message, or null once termination is requested
   */
  private Object getNextOutgoingMessage()
  {
    synchronized (m_stateLock)
    {
      Object nextMessage;

      while (true)
      {
        if (true == m_bTerminationRequested)
        {
          nextMessage = null;
          break;
        }

        nextMessage = m_listener.getOutgoingMessage();
        if (null != nextMessage)
        {
          break;
        }

        // Wait until a new outgoing message is announced or termination is
        // requested
        m_bMessageAvailable = false;
        while ((false == m_bTerminationRequested)
            && (false == m_bMessageAvailable))
        {
          try
          {
            m_stateLock.wait();
          }
          catch (InterruptedException e)
          {
            throw Assert.exceptionNeverCaught(e);
          }
        }
      }

      return nextMessage;
    }
  }

  // ----------
  // / MISC ///
  // ----------

  /**
   * Terminates the active connection.
   * 
   * Entry: m_stateLock is taken.
   */
  private void terminateActiveConnection()
  {
    synchronized (m_stateLock)
    {
      Assert.eqFalse(m_bTerminationRequested, "m_bTerminationRequested");
      m_bTerminationRequested = true;

      if (null != m_outputStream)
      {
        try
        {
          m_outputStream.close();
        }
        catch (IOException e)
        {
          m_logger
              .warn("SessionSocketHandlerImpl: Unexpected error closing output stream for session \""
                  + m_sSessionName + "\". Ignored. " + e);
        }
      }

      if (null != m_inputStream)
      {
        try
        {
          m_inputStream.close();
        }
        catch (IOException e)
        {
          m_logger
              .warn("SessionSocketHandlerImpl: Unexpected error closing input stream for session \""
                  + m_sSessionName + "\". Ignored. " + e);
        }
      }

      Assert.neqNull(m_socket, "m_socket");
      try
      {
        m_socket.close();
      }
      catch (IOException e)
      {
        m_logger
            .warn("SessionSocketHandlerImpl: Unexpected error closign socket session \""
                + m_sSessionName + "\". Ignored. " + e);
      }

      // Notify writer thread to terminate
      m_stateLock.notifyAll();
    }
  }

  // -----------------
  // / CONSTRAINTS ///
  // -----------------

  /** Socket used to send and receive messages. */
  private final Socket m_socket;

  private final Listener m_listener;

  /** Logger. */
  private final Logger m_logger;

  /** Name assigned to threads (for debugging). */
  private final String m_sThreadName;

  /** Name of socket session. */
  private final String m_sSessionName;

  // -----------
  // / STATE ///
  // -----------

  /** Socket's output stream. */
  private OutputStream m_outputStream;

  /** Socket's input stream. */
  private InputStream m_inputStream;

  /** Writer thread. */
  private Thread m_writerThread;

  /** Lock used for writer notification. */
  private final Object m_stateLock = new Object();

  /** Set to true if socket termination is active or has been requested. */
  private boolean m_bTerminationRequested;

  /**
   * Indicates if a new session message is available to be consumed by the write
   * thread.
   */
  private boolean m_bMessageAvailable = true;
}
