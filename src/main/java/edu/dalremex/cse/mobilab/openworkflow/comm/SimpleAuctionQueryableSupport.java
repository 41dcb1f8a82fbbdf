/*
 * Fans one facade AuctionQueryable out over any number of added AuctionQueryables. Each start
 * records a subscription keyed by task and listener and subscribes it to every added queryable;
 * adding a queryable later subscribes every recorded subscription to it, and the remove and stop
 * paths undo both. One lock guards the bookkeeping, while every call out to queryables, listeners
 * and bidders is submitted to the Executor instead of made inline.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.auction.TaskBid;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Provides a local AuctionQueryable support system with Executor.
 */
public class SimpleAuctionQueryableSupport implements AuctionQueryableSupport {
	private final Object m_stateLock = new Object();
	private final Executor m_executor;
	/**
	 * Handed out by getAuctionQueryable; it keeps no state and forwards to the private methods, so
	 * callers use one AuctionQueryable however many are added.
	 */
	private final AuctionQueryable m_auctionQueryable = new AuctionQueryable() {
		public void startSolicitingBids(AllocatableTask allocatableTask, Listener listener) {
			try {
				SimpleAuctionQueryableSupport.this.startSolicitingBids(allocatableTask, listener);
			} catch (RequirementFailure e) {
				throw e.adjustForDelegatingMethodAndSyntheticAccessor();
			}
		}
		
		public void stopSolicitingBids(AllocatableTask allocatableTask, Listener listener) {
			try {
				SimpleAuctionQueryableSupport.this.stopSolicitingBids(allocatableTask, listener);
			} catch (RequirementFailure e) {
				throw e.adjustForDelegatingMethodAndSyntheticAccessor();
			}
		}
	};
	private final Set<AuctionQueryable> m_auctionQueryables = new LinkedHashSet<>();
	/**
	 * Maps each subscription to itself so stopSolicitingBids can look up with a fresh equal key
	 * and get back the stored instance, the very Listener the queryables were given.
	 */
	private final Map<AuctionQueryableSubscription, AuctionQueryableSubscription> m_auctionQueryableSubscriptions = new LinkedHashMap<>();
	
	public SimpleAuctionQueryableSupport(Executor executor) {
		Require.neqNull(executor, "executor");
		m_executor = executor;
	}
	
	public AuctionQueryable getAuctionQueryable() {
		return m_auctionQueryable;
	}
	
	public void addAuctionQueryable(AuctionQueryable auctionQueryable) {
		Require.neqNull(auctionQueryable, "auctionQueryable");
		synchronized (m_stateLock) {
			// Fails on a duplicate before anything changes; otherwise each subscription would be
			// subscribed to the same queryable twice.
			Require.eqFalse(m_auctionQueryables.contains(auctionQueryable), "m_auctionQueryables.contains(auctionQueryable)");
			m_auctionQueryables.add(auctionQueryable);
			// Catches the new queryable up with every existing task/listener pair. Doing this
			// under the lock, like startSolicitingBids, means a concurrent start is subscribed to
			// it exactly once.
			for (AuctionQueryableSubscription auctionQueryableSubscription : m_auctionQueryableSubscriptions.values()) {
				auctionQueryableSubscription.subscribe(auctionQueryable);
			}
		}
	}
	
	public void removeAuctionQueryable(AuctionQueryable auctionQueryable) {
		Require.neqNull(auctionQueryable, "auctionQueryable");
		synchronized (m_stateLock) {
			Require.eqTrue(m_auctionQueryables.contains(auctionQueryable), "m_auctionQueryables.contains(auctionQueryable)");
			m_auctionQueryables.remove(auctionQueryable);
			for (AuctionQueryableSubscription auctionQueryableSubscription : m_auctionQueryableSubscriptions.values()) {
				auctionQueryableSubscription.unsubscribe(auctionQueryable);
			}
		}
	}
	
	private void startSolicitingBids(AllocatableTask allocatableTask, AuctionQueryable.Listener listener) {
		Require.neqNull(allocatableTask, "allocatableTask");
		Require.neqNull(listener, "listener");
		synchronized (m_stateLock) {
			AuctionQueryableSubscription auctionQueryableSubscription = new AuctionQueryableSubscription(allocatableTask, listener);
			// The task and listener together form the key, so one listener may solicit several
			// tasks, but repeating the same pair fails.
			Require.eqFalse(m_auctionQueryableSubscriptions.containsKey(auctionQueryableSubscription), "m_auctionQueryableSubscriptions.containsKey(auctionQueryableSubscription)");
			m_auctionQueryableSubscriptions.put(auctionQueryableSubscription, auctionQueryableSubscription);
			for (AuctionQueryable auctionQueryable : m_auctionQueryables) {
				auctionQueryableSubscription.subscribe(auctionQueryable);
			}
		}
	}
	
	private void stopSolicitingBids(AllocatableTask allocatableTask, AuctionQueryable.Listener listener) {
		Require.neqNull(allocatableTask, "allocatableTask");
		Require.neqNull(listener, "listener");
		synchronized (m_stateLock) {
			// Null means there was no matching start, which fails here; otherwise the stored
			// subscription asks each queryable to stop.
			AuctionQueryableSubscription auctionQueryableSubscription = m_auctionQueryableSubscriptions.remove(new AuctionQueryableSubscription(allocatableTask, listener));
			Require.neqNull(auctionQueryableSubscription, "auctionQueryableSubscription");
			for (AuctionQueryable auctionQueryable : m_auctionQueryables){
				auctionQueryableSubscription.unsubscribe(auctionQueryable);
			}
		}
	}
	
	/**
	 * Sits between one caller listener and all queryables for one task: it is itself the listener
	 * given to each queryable and relays their callbacks on the executor. Equality covers task and
	 * listener only, matching the map key.
	 */
	private class AuctionQueryableSubscription implements AuctionQueryable.Listener {
		private final AllocatableTask m_allocatableTask;
		private final AuctionQueryable.Listener m_listener;
		
		public AuctionQueryableSubscription(AllocatableTask allocatableTask, AuctionQueryable.Listener listener) {
			m_allocatableTask = allocatableTask;
			m_listener = listener;
		}
		
		@Override
		public boolean equals(Object that) {
			if (this == that) return true;
			if (null == that || this.getClass() != that.getClass()) return false;

			AuctionQueryableSubscription fragmentQueryableSubscription = (AuctionQueryableSubscription) that;

			if (!m_allocatableTask.equals(fragmentQueryableSubscription.m_allocatableTask)) return false;
			if (!m_listener.equals(fragmentQueryableSubscription.m_listener)) return false;
			return true;
		}
		
		@Override
		public int hashCode() {
			int result = m_allocatableTask.hashCode();
			result = 31 * result + m_listener.hashCode();
			return result;
		}
		
		/**
		 * The caller's listener receives a wrapping Bidder, so confirmBid and rejectBid on it also
		 * queue the real bidder call on the executor rather than making it inline.
		 */
		public void handleBid(final AuctionQueryable.Bidder bidder, final TaskBid taskBid) {
			m_executor.execute(new Runnable() {
				public void run() {
					m_listener.handleBid(
						new AuctionQueryable.Bidder() {
							public void confirmBid() {
								m_executor.execute(new Runnable() {
									public void run() {
										bidder.confirmBid();
									}
								});
							}
							
							public void rejectBid() {
								m_executor.execute(new Runnable() {
									public void run() {
										bidder.rejectBid();
									}
								});
							}
						},
						taskBid
					);
				}
			});
		}
		
		public void updateBidDeadline(final HostId hostId, final Time deadline) {
			m_executor.execute(new Runnable() {
				public void run() {
					m_listener.updateBidDeadline(hostId, deadline);
				}
			});
		}
		
		/**
		 * Queued, not immediate: subscribe returns before the queryable is asked, so bids may
		 * start only after the executor runs this.
		 */
		public void subscribe(final AuctionQueryable auctionQueryable) {
			m_executor.execute(new Runnable() {
				public void run() {
					auctionQueryable.startSolicitingBids(m_allocatableTask, AuctionQueryableSubscription.this);
				}
			});
		}
		
		public void unsubscribe(final AuctionQueryable auctionQueryable) {
			m_executor.execute(new Runnable() {
				public void run() {
					auctionQueryable.stopSolicitingBids(m_allocatableTask, AuctionQueryableSubscription.this);
				}
			});
		}
	}
}
