package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import org.apache.log4j.Logger;

/**
 * A SessionSocketHandler reads and writes to a single established connection.
 */
public interface SessionSocketHandler {
	
	//--------------------------------------------------------------------------------
	// Nested classes & Interfaces
	//--------------------------------------------------------------------------------
	
	public static interface Factory {
		/**
		 * The returned handler is stored by SessionProtocolHandlerImpl, which calls start and stop
		 * on it later.
		 */
		public SessionSocketHandler create(Socket socket,Listener listener,String sThreadName,Logger logger);
	}
	
	/**
	 * SessionProtocolHandlerImpl hands out Object[] batches from getOutgoingMessage and expects
	 * each incoming message to be a non-empty Object[]. After handleSessionTerminated, new
	 * requests are answered DISCONNECTED.
	 */
	public static interface Listener {
		/**
		 * Handles an incoming message.
		 * @throws ProtocolException
		 */
		public void handleIncomingMessage(Object message) throws ProtocolException;
		
		/**
		 * Fetches an outgoing message to send, or null for no message to send.
		 */
		public Object getOutgoingMessage();
		
		/**
		 * Handles the case when the session is terminated for any reason.
		 */
		public void handleSessionTerminated();
	}
	
	//--------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------
	
	public void start();
	
	/**
	 * Stops the SessionSocketHandler.
	 */
	public void stop();
	
	/**
	 * Call this method when a new outgoing message is immediately available.
	 */
	public void notifyNewOutgoingMessage();
	
	/**
	 * Returns a string that represents the session for logging purposes.
	 */
	public String getSessionName();
	
}
