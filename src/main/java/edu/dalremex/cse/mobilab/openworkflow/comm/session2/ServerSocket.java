/*
 * Puts java.net.ServerSocket behind an interface so another implementation can be substituted.
 * Factory.DEFAULT builds Adapter instances around real sockets, and accept wraps each accepted
 * connection in Socket.Adapter.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * A mockable ServerSocket adapter.
 * 
 */
public interface ServerSocket
{
    public static interface Factory
    {
	public static final Factory DEFAULT = new Factory()
	{
	    @Override
	    public ServerSocket createServerSocket() throws IOException
	    {
		// Creates an unbound socket, so bind must be called before accept.
		return new Adapter(new java.net.ServerSocket());
	    }

	    @Override
	    public ServerSocket createServerSocket(int nPort) throws IOException
	    {
		// Binds at creation to nPort. A port of 0 lets the system choose one, which getLocalPort
		// then reports.
		return new Adapter(new java.net.ServerSocket(nPort));
	    }
	};

	public ServerSocket createServerSocket() throws IOException;

	public ServerSocket createServerSocket(int nPort) throws IOException;

    }

   static class Adapter implements ServerSocket {
       public Adapter(java.net.ServerSocket serverSocket) {
	   m_serverSocket = serverSocket;
       }
       
       final java.net.ServerSocket m_serverSocket;
       
       public void bind(SocketAddress endpoint) throws IOException
       {
	       m_serverSocket.bind(endpoint);
       };

       public int getLocalPort()
       {
	       return m_serverSocket.getLocalPort();
       }
       
       public SocketAddress getLocalSocketAddress() {
	       return m_serverSocket.getLocalSocketAddress();
       }
       
       public Socket accept() throws IOException
	  {
	      // Blocks until a client connects.
	      return new Socket.Adapter(m_serverSocket.accept());
	  }
       
       public void close() throws IOException
       {
	   m_serverSocket.close();
       }
    };

    public void bind(SocketAddress endpoint) throws IOException;

    public int getLocalPort();
    
    public SocketAddress getLocalSocketAddress();

    public Socket accept() throws IOException;
    
    public void close() throws IOException;
}
