/*
 * Adapts a local session to one socket connection by turning local subscribe, refresh,
 * unsubscribe, update, request, reply and plain-message calls into protocol objects, and turning
 * incoming protocol objects back into calls on LocalSession or on waiting listeners. Outgoing
 * objects are queued in one buffer that the socket handler drains through its Listener callbacks,
 * in batches of at most MAX_SINGLE_MESSAGE. Subscriptions are tracked in both directions: local
 * listeners are keyed by numbers this handler assigns, and the peer's subscriptions are keyed by
 * numbers the peer sends. Pending requests are keyed by a separate counter until a reply arrives.
 * When the socket handler reports termination, the state turns DEAD, pending requests are failed
 * as DISCONNECTED, and the peer's subscriptions are unsubscribed locally.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListenerInfo;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SessionProtocolHandlerImpl implements SessionProtocolHandler {
	
	//--------------------------------------------------------------------------------
	// Constants and nested classes
	//--------------------------------------------------------------------------------
	
	public static final SessionProtocolHandler.Factory FACTORY=new SessionProtocolHandler.Factory() {
		// Builds a handler wired to SystemProtocolHandler.FACTORY as its socket handler factory.
		// Callers still have to call start() on the result.
		public SessionProtocolHandler create(Socket socket,LocalSession localSession,SessionProtocolHandler.Listener listener,String sThreadName,Logger logger) {
			return new SessionProtocolHandlerImpl(socket,localSession,listener,sThreadName,logger,SystemProtocolHandler.FACTORY);
		}
	};
	
	/**
	 * LIVE until handleSessionTerminated runs, then DEAD for good; nothing sets it back to LIVE.
	 */
	private enum State {
		LIVE,DEAD
	}
	
	/**
	 * One subscription made by the peer. The filter is known when the subscribe request arrives,
	 * but the stub only exists after LocalSession accepts it, so the stub is set later and exactly
	 * once.
	 */
	private static class RemoteListenerInfo {
		
		//----------------------------------------------------------------------------
		// Fields
		//----------------------------------------------------------------------------
		
		private final GenericFilter m_genericFilter;
		private Object m_listenerStub;
		
		//----------------------------------------------------------------------------
		// Construction
		//----------------------------------------------------------------------------
		
		public RemoteListenerInfo(GenericFilter genericFilter) {
			Assert.neqNull(genericFilter,"genericFilter");
			m_genericFilter=genericFilter;
		}
		
		//----------------------------------------------------------------------------
		// Public methods
		//----------------------------------------------------------------------------
		
		public void setListenerStub(Object listenerStub) {
			// A second call fails the assertion, so a stub can never be replaced.
			Assert.eqNull(m_listenerStub,"m_listenerStub");
			Assert.neqNull(listenerStub,"listenerStub");
			m_listenerStub=listenerStub;
		}
		
		public GenericFilter getGenericFilter() {
			return m_genericFilter;
		}
		
		public Object getListenerStub() {
			// Fails if called before setListenerStub, such as while a subscribe is still being
			// handled.
			Assert.neqNull(m_listenerStub,"m_listenerStub");
			return m_listenerStub;
		}
		
	}
	
	/**
	 * Map key that makes a subscription unique by the pair of filter and listener. The same
	 * listener with two different filters gives two keys, but the same pair twice gives one.
	 */
	private static class FilterListenerTuple {
		
		//----------------------------------------------------------------------------
		// Fields
		//----------------------------------------------------------------------------
		
		private final GenericFilter m_genericFilter;
		private final Object m_listener;
		
		//----------------------------------------------------------------------------
		// Construction
		//----------------------------------------------------------------------------
		
		public FilterListenerTuple(GenericFilter genericFilter,Object listener) {
			Require.neqNull(genericFilter,"genericFilter");
			Require.neqNull(listener,"listener");
			m_genericFilter=genericFilter;
			m_listener=listener;
		}
		
		//----------------------------------------------------------------------------
		// Object methods
		//----------------------------------------------------------------------------
		
		@Override
		public boolean equals(Object that) {
			if(this==that) return true;
			if(that==null||this.getClass()!=that.getClass()) return false;
			FilterListenerTuple filterListenerTuple=(FilterListenerTuple)that;
			if(!this.m_genericFilter.equals(filterListenerTuple.m_genericFilter)) return false;
			if(!this.m_listener.equals(filterListenerTuple.m_listener)) return false;
			return true;
		}
		
		@Override
		public int hashCode() {
			int result=m_genericFilter.hashCode();
			// Standard 31-multiplier mix, matching equals, which compares the same two fields.
			result=31*result+m_listener.hashCode();
			return result;
		}
		
	}
	
	/**
	 * One local subscription, with the key that was sent to the peer and that incoming updates
	 * carry back.
	 */
	private static class LocalListenerInfo {
		
		//----------------------------------------------------------------------------
		// Fields
		//----------------------------------------------------------------------------
		
		private final GenericFilter m_genericFilter;
		private final Object m_listener;
		private final Session.MessageDispatcher m_messageDispatcher;
		
		private final long m_nKey;
		
		//----------------------------------------------------------------------------
		// Construction
		//----------------------------------------------------------------------------
		
		public LocalListenerInfo(GenericFilter genericFilter,Object listener,Session.MessageDispatcher messageDispatcher,long nKey) {
			Require.neqNull(genericFilter,"genericFilter");
			Require.neqNull(listener,"listener");
			Require.neqNull(messageDispatcher,"messageDispatcher");
			m_genericFilter=genericFilter;
			m_listener=listener;
			m_messageDispatcher=messageDispatcher;
			m_nKey=nKey;
		}
		
		//----------------------------------------------------------------------------
		// Public Methods
		//----------------------------------------------------------------------------
		
		public long getKey() {
			return m_nKey;
		}
		
		public void processGenericUpdate(GenericUpdate genericUpdate) throws ProtocolException {
			// Only the update's payload is passed on, together with the filter and listener that
			// were registered for this key.
			m_messageDispatcher.processGenericUpdate(m_genericFilter,m_listener,genericUpdate.getUpdateMessage());
		}
		
	}
	
	//--------------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------------
	
	private static final int MAX_SINGLE_MESSAGE=5000;
	
	//--------------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------------
	
	private final LocalSession m_localSession;
	private final SessionProtocolHandler.Listener m_listener;
	
	private final SessionSocketHandler m_sessionSocketHandler;
	
	/**
	 * Guards m_state only. processGenericRequest takes this lock before the reply map lock, which
	 * closes the window between checking LIVE and registering a request.
	 */
	private final Object m_stateLock=new Object();
	private State m_state=State.LIVE;
	
	/**
	 * Messages waiting to be pulled by the socket handler. Every write goes through its own lock.
	 */
	private final List<Object> m_outgoingMessages=new LinkedList<Object>();
	
	/**
	 * Subscriptions made by the peer, keyed by the peer's key. The map object is its own lock.
	 */
	private final Map<Long,RemoteListenerInfo> m_keyToSenderListenerInfo=new LinkedHashMap<Long,RemoteListenerInfo>();
	
	/**
	 * Together with m_keyToLocalListenerInfoMap, indexes local subscriptions two ways. Both maps
	 * are only changed while holding this map's lock, so they always describe the same set.
	 */
	private final Map<FilterListenerTuple,LocalListenerInfo> m_filterListenerTupleToLocalListenerInfoMap=new LinkedHashMap<FilterListenerTuple,LocalListenerInfo>();
	private final Map<Long,LocalListenerInfo> m_keyToLocalListenerInfoMap=new LinkedHashMap<Long,LocalListenerInfo>();
	/**
	 * Starts at 0 and is incremented only under the filter-listener map lock. The first local
	 * subscription gets key 0, the next 1, and so on.
	 */
	private long m_nNextListenerKey;
	
	private final Map<Long,ReplyListenerInfo<?>> m_keyToReplyListenerInfoMap=new LinkedHashMap<Long,ReplyListenerInfo<?>>();
	/**
	 * Request keys start at 0 and are taken under the reply map lock. This counter is separate
	 * from the listener keys, so the two sequences can repeat the same numbers.
	 */
	private long m_nNextReplyKey;
	
	/**
	 * Forwards the socket handler's callbacks to private methods, so they are not part of this
	 * class's public interface.
	 */
	private final SessionSocketHandler.Listener m_sessionSocketHandlerListener=new SessionSocketHandler.Listener() {
		public void handleIncomingMessage(Object message) throws ProtocolException {
			SessionProtocolHandlerImpl.this.handleIncomingMessage(message);
		}
		
		public Object getOutgoingMessage() {
			return SessionProtocolHandlerImpl.this.getOutgoingMessage();
		}
		
		public void handleSessionTerminated() {
			SessionProtocolHandlerImpl.this.handleSessionTerminated();
		}
	};
	
	//--------------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------------
	
	public SessionProtocolHandlerImpl(Socket socket,LocalSession localSession,SessionProtocolHandler.Listener listener,
		String sThreadName,Logger logger,SessionSocketHandler.Factory sessionSocketHandlerFactory) {
		Require.neqNull(socket,"socket");
		Require.neqNull(localSession,"localSession");
		Require.neqNull(listener,"listener");
		Require.nonempty(sThreadName,"sThreadName");
		Require.neqNull(logger,"logger");
		Require.neqNull(sessionSocketHandlerFactory,"sessionSocketHandlerFactory");
		
		m_localSession=localSession;
		m_listener=listener;
		
		// The socket handler is created here but does nothing until start() is called.
		m_sessionSocketHandler=sessionSocketHandlerFactory.create(socket,m_sessionSocketHandlerListener,sThreadName,logger);
	}
	
	//--------------------------------------------------------------------------------
	// Public methods (from interface)
	//--------------------------------------------------------------------------------
	
	public void start() {
		m_sessionSocketHandler.start();
	}
	
	public void stop() {
		m_sessionSocketHandler.stop();
	}
	
	public void processGenericSubscribe(GenericFilter genericFilter,Object listener,Session.MessageDispatcher messageDispatcher) throws ProtocolException {
		Require.neqNull(genericFilter,"genericFilter");
		Require.neqNull(listener,"listener");
		Require.neqNull(messageDispatcher,"messageDispatcher");
		
		FilterListenerTuple filterListenerTuple=new FilterListenerTuple(genericFilter,listener);
		
		// Registration and queuing of the subscribe request happen under one lock, so both listener maps
		// and the outgoing buffer stay consistent with each other.
		synchronized(m_filterListenerTupleToLocalListenerInfoMap) {
			// Subscribing the same filter and listener pair twice fails the requirement before any
			// key is used up.
			Require.eqFalse(m_filterListenerTupleToLocalListenerInfoMap.containsKey(filterListenerTuple),"m_filterListenerTupleToLocalListenerInfoMap.containsKey(filterListenerTuple)");
			LocalListenerInfo localListenerInfo=new LocalListenerInfo(genericFilter,listener,messageDispatcher,m_nNextListenerKey++);
			m_filterListenerTupleToLocalListenerInfoMap.put(filterListenerTuple,localListenerInfo);
			m_keyToLocalListenerInfoMap.put(localListenerInfo.getKey(),localListenerInfo);
			// The key goes to the peer inside the request, and the peer uses it in its
			// GenericUpdate messages, which incomingProcessGenericUpdate looks up.
			addMessageToOutgoingBuffer(new GenericSubscribeRequest(genericFilter,localListenerInfo.getKey()));
		}
	}
	
	public void processGenericRefresh(GenericFilter genericFilter,Object listener) {
		Require.neqNull(genericFilter,"genericFilter");
		Require.neqNull(listener,"listener");
		
		FilterListenerTuple filterListenerTuple=new FilterListenerTuple(genericFilter,listener);
		
		// Same locking as in processGenericSubscribe: the filter-listener-tuple lock is taken first,
		// then addMessageToOutgoingBuffer takes the outgoing buffer lock.
		synchronized(m_filterListenerTupleToLocalListenerInfoMap) {
			Require.eqTrue(m_filterListenerTupleToLocalListenerInfoMap.containsKey(filterListenerTuple),"m_filterListenerTupleToLocalListenerInfoMap.containsKey(filterListenerTuple)");
			LocalListenerInfo localListenerInfo=m_filterListenerTupleToLocalListenerInfoMap.get(filterListenerTuple);
			// Only the key is sent, because the peer already holds the filter from the subscribe
			// request.
			addMessageToOutgoingBuffer(new GenericRefreshRequest(localListenerInfo.getKey()));
		}
	}
	
	public void processGenericUnsubscribe(GenericFilter genericFilter,Object listener) {
		Require.neqNull(genericFilter,"genericFilter");
		Require.neqNull(listener,"listener");
		
		FilterListenerTuple filterListenerTuple=new FilterListenerTuple(genericFilter,listener);
		
		// Similar to processGenericRefresh.
		synchronized(m_filterListenerTupleToLocalListenerInfoMap) {
			Require.eqTrue(m_filterListenerTupleToLocalListenerInfoMap.containsKey(filterListenerTuple),"m_filterListenerTupleToLocalListenerInfoMap.containsKey(filterListenerTuple)");
			// Removing the entry locally before the request goes out means late updates for this
			// key find no entry, and incomingProcessGenericUpdate drops them.
			LocalListenerInfo localListenerInfo=m_filterListenerTupleToLocalListenerInfoMap.remove(filterListenerTuple);
			m_keyToLocalListenerInfoMap.remove(localListenerInfo.getKey());
			addMessageToOutgoingBuffer(new GenericUnsubscribeRequest(localListenerInfo.getKey()));
		}
	}
	
	/**
	 * Called by LocalSession with the stub key it received from incomingProcessGenericSubscribe,
	 * which is a Long.
	 */
	public void processGenericUpdate(Object listenerKey,Object updateMessage) {
		Assert.instanceOf(listenerKey,"listenerKey",Long.class);
		Long key=(Long)listenerKey;
		
		// Updates for subscriptions the sender no longer holds are dropped.
		synchronized(m_keyToSenderListenerInfo) {
			if(!m_keyToSenderListenerInfo.containsKey(key)) return;
		}
		GenericUpdate genericUpdate=new GenericUpdate(key,updateMessage);
		addMessageToOutgoingBuffer(genericUpdate);
	}
	
	/**
	 * Registers the reply listener and queues the request in one step while LIVE. When DEAD, it
	 * tells the listener right away instead of queuing anything.
	 */
	public <T>void processGenericRequest(int nRequestType,Object[] parameters,ReplyListener<T> replyListener,Object extra) throws ProtocolException {
		Require.neqNull(replyListener,"replyListener");
		
		State state;
		synchronized(m_stateLock) {
			state=m_state;
			if(State.LIVE==state) {
				// Nested inside m_stateLock, so handleSessionTerminated cannot set DEAD and clear
				// the reply map between the state check and put(). A request is therefore either
				// cancelled at disconnect or answered, never left waiting.
				synchronized(m_keyToReplyListenerInfoMap) {
					long nKey=m_nNextReplyKey++;
					
					ReplyListenerInfo<T> replyListenerInfo=new ReplyListenerInfo<T>(replyListener,extra);
					m_keyToReplyListenerInfoMap.put(nKey,replyListenerInfo);
					
					GenericRequest genericRequest=new GenericRequest(nKey,nRequestType,parameters);
					addMessageToOutgoingBuffer(genericRequest);
				}
			}
		}
		// The callback runs after every lock has been released.
		if(State.DEAD==state) {
			// The connection is closed, so we know we don't have anywhere to send the request.
			replyListener.replyNotification(ReplyStatus.DISCONNECTED,null,extra);
		}
	}
	
	public void processGenericReply(ReplyStatus replyStatus,Object replyDetail,long key) {
		// DISCONNECTED is produced only on this side at disconnect. The peer treats a received
		// DISCONNECTED as a protocol error.
		Require.requirement(ReplyStatus.SUCCEEDED==replyStatus || ReplyStatus.DENIED==replyStatus,"ReplyStatus.SUCCEEDED==replyStatus || ReplyStatus.DENIED==replyStatus");
		GenericReply genericReply=new GenericReply(key,replyStatus,replyDetail);
		addMessageToOutgoingBuffer(genericReply);
	}
	
	public void processGenericMessage(Object message) {
		addMessageToOutgoingBuffer(new GenericMessage(message));
	}
	
	//--------------------------------------------------------------------------------
	// Private methods
	//--------------------------------------------------------------------------------
	
	private void addMessageToOutgoingBuffer(Object message) {
		boolean bBufferWasEmpty;
		synchronized(m_outgoingMessages) {
			bBufferWasEmpty=m_outgoingMessages.isEmpty();
			m_outgoingMessages.add(message);
		}
		if(true==bBufferWasEmpty) {
			m_sessionSocketHandler.notifyNewOutgoingMessage();
		}
	}
	
	/**
	 * Returns null when nothing is queued. Otherwise it removes and returns up to
	 * MAX_SINGLE_MESSAGE messages in queue order as one Object[]. For example, with 7000 queued
	 * the first 5000 are returned and 2000 stay for the next call.
	 */
	private Object getOutgoingMessage() {
		Object[] outgoingMessage=null;
		synchronized(m_outgoingMessages) {
			if(!m_outgoingMessages.isEmpty()) {
				List<Object> messagesToSend;
				if(m_outgoingMessages.size()<=MAX_SINGLE_MESSAGE) {
					messagesToSend=m_outgoingMessages;
				}
				else {
					// It's safe to use subList() here because m_outgoingMessages is not changed before messagesToSend.toArray() and
					// messagesToSend.clear() finish running.
					messagesToSend=m_outgoingMessages.subList(0,MAX_SINGLE_MESSAGE);
				}
				outgoingMessage=messagesToSend.toArray();
				// Clearing a subList view removes those elements from m_outgoingMessages itself.
				// When the whole list was taken, the buffer is emptied.
				messagesToSend.clear();
			}
		}
		return outgoingMessage;
	}
	
	/**
	 * Expects the peer's batch format from getOutgoingMessage, which is a non-empty Object[].
	 * Submessages are handled in order. An unknown type throws a ProtocolException, and any
	 * submessages after it in the batch are not handled.
	 */
	private void handleIncomingMessage(Object message) throws ProtocolException {
		if(!(message instanceof Object[])) {
			throw new ProtocolException("Bad message type from '"+m_sessionSocketHandler.getSessionName()+"'. "+
			"Got \""+(null==message?"null":message.getClass().toString())+"\", "+
			"expected \""+Object[].class+"\".");
		}
		
		Object[] submessages=(Object[])message;
		if(0==submessages.length) {
			throw new ProtocolException("Got message with zero submessages.");
		}
		
		for(Object submessage:submessages) {
			if(submessage instanceof GenericMessage) {
				incomingProcessGenericMessage((GenericMessage)submessage);
			}
			else if(submessage instanceof GenericRequest) {
				incomingProcessGenericRequest((GenericRequest)submessage);
			}
			else if(submessage instanceof GenericReply) {
				incomingProcessGenericReply((GenericReply)submessage);
			}
			else if(submessage instanceof GenericSubscribeRequest) {
				incomingProcessGenericSubscribe((GenericSubscribeRequest)submessage);
			}
			else if(submessage instanceof GenericRefreshRequest) {
				incomingProcessGenericRefresh((GenericRefreshRequest)submessage);
			}
			else if(submessage instanceof GenericUnsubscribeRequest) {
				incomingProcessGenericUnsubscribe((GenericUnsubscribeRequest)submessage);
			}
			else if(submessage instanceof GenericUpdate) {
				incomingProcessGenericUpdate((GenericUpdate)submessage);
			}
			else throw new ProtocolException("Don't know how to handle submessages of type "+submessage.getClass()+".");
		}
	}
	
	//--------------------------------------------------------------------------------
	// Methods for handling individual incoming message types
	//--------------------------------------------------------------------------------
	
	private void incomingProcessGenericMessage(GenericMessage genericMessage) throws ProtocolException {
		try {
			m_localSession.processGenericMessage(genericMessage.getMessage());
		}
		catch(RequirementFailure e) {
			// A RequirementFailure from the local side is passed to
			// rethrowMaybeTranslateToProtocolException with a message that blames the sender, and
			// whatever that call returns is thrown.
			throw e.rethrowMaybeTranslateToProtocolException("Sender failed to meet requirements.");
		}
	}
	
	private void incomingProcessGenericRequest(GenericRequest genericRequest) throws ProtocolException {
		try {
			// This handler is passed in so that LocalSession can answer later through
			// processGenericReply.
			m_localSession.processGenericRequest(genericRequest,this);
		}
		catch(RequirementFailure e) {
			throw e.rethrowMaybeTranslateToProtocolException("Sender failed to meet requirements.");
		}
	}
	
	private void incomingProcessGenericReply(GenericReply genericReply) throws ProtocolException {
		ReplyStatus replyStatus=genericReply.getReplyStatus();
		if(ReplyStatus.DISCONNECTED==replyStatus) throw new ProtocolException("Received reply with invalid status (\"disconnected\").");
		
		ReplyListenerInfo<?> replyListenerInfo;
		synchronized(m_keyToReplyListenerInfoMap) {
			// Removing the entry means a second reply with the same key finds nothing and throws.
			replyListenerInfo=m_keyToReplyListenerInfoMap.remove(genericReply.getKey());
			if(null==replyListenerInfo) {
				throw new ProtocolException("Received reply that matches with no pending request. (key: "+genericReply.getKey()+
					", status:"+genericReply.getReplyStatus()+", detail:"+genericReply.getReplyDetail()+")");
			}
		}
		
		try {
			replyListenerInfo.getReplyListener().replyNotification(replyStatus,genericReply.getReplyDetail(),replyListenerInfo.getExtra());
		}
		catch(RequirementFailure e) {
			throw e.rethrowMaybeTranslateToProtocolException("Sender failed to meet requirements.");
		}
	}
	
	/**
	 * Reserves the peer's key before calling LocalSession, so a duplicate key is refused up front.
	 * If LocalSession throws or returns null, the finally block removes the reserved entry.
	 */
	private void incomingProcessGenericSubscribe(GenericSubscribeRequest genericSubscribeRequest) throws ProtocolException {
		Long key=genericSubscribeRequest.getKey();
		
		GenericFilter filter=genericSubscribeRequest.getFilter();
		Assert.neqNull(filter,"filter");
		RemoteListenerInfo remoteListenerInfo=new RemoteListenerInfo(filter);
		
		synchronized(m_keyToSenderListenerInfo) {
			if(m_keyToSenderListenerInfo.containsKey(key)) {
				throw new ProtocolException("Sender tried to create new subscription with subscription key "+key+" that is already in use.");
			}
			m_keyToSenderListenerInfo.put(key,remoteListenerInfo);
		}
		
		boolean bStubSet=false;
		try {
			Object listenerStub;
			try {
				listenerStub=m_localSession.processGenericSubscribe(filter,key,this);
			}
			catch(RequirementFailure e) {
				throw e.rethrowMaybeTranslateToProtocolException("Sender failed to meet requirements.");
			}
			// A null stub fails here. bStubSet then stays false, and the entry is removed.
			Require.neqNull(listenerStub,"listenerStub");
			remoteListenerInfo.setListenerStub(listenerStub);
			bStubSet=true;
		}
		finally {
			if(!bStubSet) {
				synchronized(m_keyToSenderListenerInfo) {
					Object removedListenerInfo=m_keyToSenderListenerInfo.remove(key);
					// The removed entry must be the one put above. Nothing else may have replaced
					// or removed it while the subscribe was being handled.
					Assert.eq(remoteListenerInfo,"remoteListenerInfo",removedListenerInfo,"removedListenerInfo");
				}
			}
		}
	}
	
	private void incomingProcessGenericRefresh(GenericRefreshRequest genericRefreshRequest) throws ProtocolException {
		Long key=genericRefreshRequest.getKey();
		
		RemoteListenerInfo remoteListenerInfo;
		synchronized(m_keyToSenderListenerInfo) {
			remoteListenerInfo=m_keyToSenderListenerInfo.get(key);
			if(null==remoteListenerInfo) {
				throw new ProtocolException("Sender tried to refresh unknown subscription "+key+".");
			}
		}
		
		// LocalSession is called outside the lock, using the filter and stub recorded at subscribe
		// time.
		m_localSession.processGenericRefresh(remoteListenerInfo.getGenericFilter(),remoteListenerInfo.getListenerStub());
	}
	
	private void incomingProcessGenericUnsubscribe(GenericUnsubscribeRequest genericUnsubscribeRequest) throws ProtocolException {
		Long key=genericUnsubscribeRequest.getKey();
		
		RemoteListenerInfo listenerinfo;
		synchronized(m_keyToSenderListenerInfo) {
			// The entry is removed under the lock before LocalSession is told, so a repeated
			// unsubscribe for the same key throws.
			listenerinfo=m_keyToSenderListenerInfo.remove(key);
			if(null==listenerinfo) {
				throw new ProtocolException("Client tried to unsubscribe unknown subscription "+key+".");
			}
		}
		
		m_localSession.processGenericUnsubscribe(listenerinfo.getGenericFilter(),listenerinfo.getListenerStub());
	}
	
	private void incomingProcessGenericUpdate(GenericUpdate genericUpdate) throws ProtocolException {
		LocalListenerInfo localListenerInfo;
		// This lock also guards m_keyToLocalListenerInfoMap, so the lookup cannot interleave with
		// a local subscribe or unsubscribe. Dispatch happens after the lock is released.
		synchronized(m_filterListenerTupleToLocalListenerInfoMap) {
			localListenerInfo=m_keyToLocalListenerInfoMap.get(genericUpdate.getKey());
			// This is a valid case, and can only happen when a local unsubscribe occurs slightly ahead of a remote update.
			if(null==localListenerInfo) return;
		}
		localListenerInfo.processGenericUpdate(genericUpdate);
	}
	
	//--------------------------------------------------------------------------------
	// Cleanup
	//--------------------------------------------------------------------------------
	
	private void handleSessionTerminated() {
		synchronized(m_stateLock) {
			m_state=State.DEAD;
		}
		cancelPendingRequestsOnDisconnect();
		unsubscribeAllOnDisconnect();
		m_listener.handleSessionTerminated(this);
		synchronized(m_outgoingMessages) {
			m_outgoingMessages.clear();
		}
	}
	
	private void cancelPendingRequestsOnDisconnect() {
		List<ReplyListenerInfo<?>> replyListenerInfos;
		synchronized(m_keyToReplyListenerInfoMap) {
			// A copy is taken and the map cleared under the lock, so the listener callbacks below
			// run without the lock held.
			replyListenerInfos=new ArrayList<ReplyListenerInfo<?>>(m_keyToReplyListenerInfoMap.values());
			m_keyToReplyListenerInfoMap.clear();
		}
		
		for(ReplyListenerInfo<?> replyListenerInfo:replyListenerInfos) {
			replyListenerInfo.replyNotification(ReplyStatus.DISCONNECTED,null);
		}
	}
	
	private void unsubscribeAllOnDisconnect() {
		List<RemoteListenerInfo> remoteListenerInfos;
		synchronized(m_keyToSenderListenerInfo) {
			// Same snapshot-then-clear pattern as cancelPendingRequestsOnDisconnect. Each of the
			// peer's subscriptions is removed from LocalSession exactly once.
			remoteListenerInfos=new ArrayList<RemoteListenerInfo>(m_keyToSenderListenerInfo.values());
			m_keyToSenderListenerInfo.clear();
		}
		
		for(RemoteListenerInfo remoteListenerInfo:remoteListenerInfos) {
			m_localSession.processGenericUnsubscribe(remoteListenerInfo.getGenericFilter(),remoteListenerInfo.getListenerStub());
		}
	}
	
}
