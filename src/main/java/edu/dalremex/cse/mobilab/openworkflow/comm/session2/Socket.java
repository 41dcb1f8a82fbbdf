/*
 * Puts the socket operations that the session code uses behind an interface, so that other socket
 * implementations can be supplied through a Factory. The DEFAULT factory builds java.net.Socket
 * objects and wraps each one in Adapter. Adapter forwards every call to the wrapped socket without
 * changing it.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public interface Socket
{
  /**
   * Each create method matches a java.net.Socket constructor and throws IOException when that
   * constructor fails.
   */
  public interface Factory
  {
    public Socket createSocket(InetAddress address, int port) throws IOException;
    /**
     * Gives an unconnected socket, which must be connected before its streams are used.
     */
    public Socket createSocket() throws IOException;
    public Socket createSocket(InetAddress remoteInetAddress, int remotePort, InetAddress localInetAddress,
        int localPort) throws IOException;
    
    public static Factory DEFAULT = new Factory()
    {
      @Override
      public Socket createSocket(InetAddress address, int port) throws IOException
      {
        // This constructor connects at once, so a connection failure shows up here as IOException.
        return new Adapter(new java.net.Socket(address, port));
      }

      @Override
      public Socket createSocket() throws IOException
      {
        return new Adapter(new java.net.Socket());
      }

      @Override
      public Socket createSocket(InetAddress remoteInetAddress, int remotePort,
          InetAddress localInetAddress, int localPort) throws IOException
      {
        // Binds to the given local address and port, then connects to the remote one. A local port
        // of zero lets the system choose one.
        return new Adapter(new java.net.Socket(remoteInetAddress, remotePort, localInetAddress, localPort));
      }
    };
  }
  
  public void close() throws IOException;
  public OutputStream getOutputStream() throws IOException;
  public InputStream getInputStream() throws IOException;
  /**
   * The socket handler joins the host address from this with getPort to form the session name.
   */
  public InetAddress getInetAddress();
  public int getPort();
  public InetAddress getLocalInetAddress();
  public SocketAddress getLocalSocketAddress();
  public SocketAddress getRemoteSocketAddress();
  public int getLocalPort();
  public void setTcpNoDelay(boolean on) throws SocketException;
  public void setKeepAlive(boolean on) throws SocketException;
  public void bind(SocketAddress bindpoint) throws IOException;
  public void connect(SocketAddress endpoint) throws IOException;
  
  /**
   * Holds no state of its own besides the wrapped socket.
   */
  public static class Adapter implements Socket
  {
    final java.net.Socket m_socket;

    public Adapter(java.net.Socket socket)
    {
      m_socket = socket;
    }

    @Override
    public void close() throws IOException
    {
      // Closing a java.net.Socket also closes its input and output streams.
      m_socket.close();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
      return m_socket.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
      return m_socket.getInputStream();
    }

    @Override
    public InetAddress getInetAddress()
    {
      return m_socket.getInetAddress();
    }

    @Override
    public int getPort()
    {
      return m_socket.getPort();
    }

    @Override
    public InetAddress getLocalInetAddress()
    {
      // java.net.Socket calls this getLocalAddress, which is why the two names differ.
      return m_socket.getLocalAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress()
    {
      return m_socket.getLocalSocketAddress();
    }

    @Override
    public SocketAddress getRemoteSocketAddress()
    {
      return m_socket.getRemoteSocketAddress();
    }

    @Override
    public int getLocalPort()
    {
      return m_socket.getLocalPort();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
      m_socket.setTcpNoDelay(on);
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException
    {
      m_socket.setKeepAlive(on);
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException
    {
      m_socket.bind(bindpoint);
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException
    {
      // With no timeout given, this blocks until the connection is made or fails.
      m_socket.connect(endpoint);
    }
  }
}
