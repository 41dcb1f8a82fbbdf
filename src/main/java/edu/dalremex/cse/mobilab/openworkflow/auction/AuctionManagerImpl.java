/*
 * Runs one auction for each task passed to allocateTask. A TaskDetail tells the listeners about
 * the task, asks the AuctionQueryable to start soliciting bids, and keeps the bids it receives in
 * a set ordered by the TaskBidComparator. Each new bid, and each time notification at a held bid's
 * deadline, runs the selection pass again. That pass rejects every bid but the best one, and
 * confirms the best bid only once its deadline is within MIN_DEADLINE_LEAD of now; otherwise it
 * holds the bid until its deadline. The lists are unsynchronized, so entry points and callbacks
 * require the ThreadChecker's thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.auction;

import edu.dalremex.cse.mobilab.openworkflow.comm.AuctionQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.TimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class AuctionManagerImpl implements AuctionManager
{
	/**
	 * The best bid is committed once its deadline is no further than this from the current time. A
	 * bid whose deadline lies further off stays tentative.
	 */
	private static final Duration MIN_DEADLINE_LEAD = new DurationImpl(5000L);
	
	private final AuctionQueryable m_auctionQueryable;
	private final TaskBidComparator m_taskBidComparator;
	private final SystemTimeProvider m_systemTimeProvider;
	private final Logger m_logger;
	private final TimeNotifier m_timeNotifier;
	private final ThreadChecker m_threadChecker;
	/**
	 * Kept in registration order. addListener refuses duplicates, so each listener is notified
	 * once per event.
	 */
	private final List<Listener> m_listeners = new LinkedList<Listener>();
	/**
	 * Holds one entry per auction still open. allocateBids removes an entry when its task is
	 * allocated, and dispose clears the whole list.
	 */
	private final List<TaskDetail> m_taskDetails = new LinkedList<TaskDetail>();
	
	public AuctionManagerImpl(
		AuctionQueryable auctionQueryable,
		TaskBidComparator taskBidComparator,
		SystemTimeProvider systemTimeProvider,
		TimeNotifier timeNotifier,
		ThreadChecker threadChecker,
		Logger logger)
	{
		Require.neqNull(auctionQueryable, "auctionQueryable");
		Require.neqNull(taskBidComparator, "taskBidComparator");
		Require.neqNull(systemTimeProvider, "systemTimeProvider");
		Require.neqNull(timeNotifier, "timeNotifier");
		Require.neqNull(threadChecker, "threadChecker");
		Require.neqNull(logger, "logger");
		m_auctionQueryable = auctionQueryable;
		m_taskBidComparator = taskBidComparator;
		m_systemTimeProvider = systemTimeProvider;
		m_timeNotifier = timeNotifier;
		m_threadChecker = threadChecker;
		m_logger = logger;
	}
	
	public void dispose()
	{
		// Cancels pending deadline notifications and stops solicitation for every auction still
		// open. Allocated tasks have already left the list and are not touched.
		m_threadChecker.requireIsCorrectThread();
		for(TaskDetail taskDetail: m_taskDetails)
			taskDetail.dispose();
		m_taskDetails.clear();
	}

	public void allocateTask(AllocatableTask allocatableTask)
	{
		Require.neqNull(allocatableTask, "allocatableTask");
		m_threadChecker.requireIsCorrectThread();
		// Each call starts a separate auction, and nothing here checks whether the task is already
		// being auctioned.
		TaskDetail taskDetail = new TaskDetail(allocatableTask);
		// The entry is added before start(). A bid delivered during start() can commit at once,
		// and allocateBids must then be able to remove this entry.
		m_taskDetails.add(taskDetail);
		taskDetail.start();
	}
	
	public void addListener(Listener listener)
	{
		Require.neqNull(listener, "listener");
		m_threadChecker.requireIsCorrectThread();
		// Registering the same listener twice fails the Require instead of producing double
		// notifications.
		Require.eqFalse(m_listeners.contains(listener), "m_listeners.contains(listener)");
		m_listeners.add(listener);
	}

	public void removeListener(Listener listener)
	{
		Require.neqNull(listener, "listener");
		m_threadChecker.requireIsCorrectThread();
		// Removing a listener that was never added fails here instead of being silently ignored.
		Require.eqTrue(m_listeners.contains(listener), "m_listeners.contains(listener)");
		m_listeners.remove(listener);
	}
	
	/**
	 * Holds one task's auction state. As the AuctionQueryable listener it receives that task's
	 * bids and deadline updates.
	 */
	private class TaskDetail implements AuctionQueryable.Listener
	{
		private final AllocatableTask m_allocatableTask;
		/**
		 * TreeSet treats bids that the comparator ranks as zero apart as the same element, so add
		 * keeps only the first of them.
		 */
		private final SortedSet<TaskBidDetail> m_taskBidDetails =
			new TreeSet<TaskBidDetail>(m_taskBidComparator);
		/**
		 * Stays true until the winning bid is confirmed or dispose runs. While it is false, new
		 * bids are rejected at once and deadline updates are ignored.
		 */
		private boolean m_solicitingBids = true;

		public TaskDetail(AllocatableTask allocatableTask)
		{
			m_allocatableTask = allocatableTask;
		}
		
		public void start()
		{
			m_logger.info("AuctionManagerImpl: Adding task " + m_allocatableTask + ".");
			
			// Listeners hear taskAdded before solicitation starts, so they see the addition before
			// any taskAllocated that a bid arriving during startSolicitingBids could cause.
			for(Listener listener: m_listeners)
				listener.taskAdded(m_allocatableTask);
			
			m_auctionQueryable.startSolicitingBids(m_allocatableTask, this);
		}
		
		private void dispose()
		{
			for(TaskBidDetail taskBidDetail: m_taskBidDetails)
				taskBidDetail.cancelFutureNotification();
			// The flag keeps stopSolicitingBids to at most one call per task, whether allocation
			// or dispose ends the auction.
			if (m_solicitingBids)
			{
				m_solicitingBids = false;
				m_auctionQueryable.stopSolicitingBids(m_allocatableTask, this);
			}
		}
		
		/**
		 * Runs the selection pass. With held bids A and B where A ranks best, B is rejected and
		 * the set is cleared. A is then confirmed if its deadline is near; otherwise it is put
		 * back alone with a notification at its deadline, and that notification runs this pass
		 * again.
		 */
		private void allocateBids()
		{
			TaskBidDetail bestTaskBidDetail =
				m_taskBidComparator.selectBestBid(m_taskBidDetails);
			
			// If selectBestBid returns null, the pass rejects and confirms nothing.
			if (null == bestTaskBidDetail)
				return;

			for(TaskBidDetail taskBidDetail: m_taskBidDetails)
			{
				// Identity comparison, so only the chosen instance survives, even if another bid
				// equals it.
				if (taskBidDetail != bestTaskBidDetail)
					taskBidDetail.rejectBid();
			}
			m_taskBidDetails.clear();
			
			// Whenever a best bid exists, the set leaves this method holding at most that one bid.
			if (shouldCommitTentativeAllocation(bestTaskBidDetail))
			{
				bestTaskBidDetail.confirmBid();
				m_logger.info("AuctionManagerImpl: Removing allocated task " + m_allocatableTask + ".");
				m_solicitingBids = false;
				m_auctionQueryable.stopSolicitingBids(m_allocatableTask, this);
				// Removing the entry before notifying listeners keeps dispose from stopping
				// solicitation a second time for a finished auction.
				m_taskDetails.remove(this);
				
				for(Listener listener: m_listeners)
					listener.taskAllocated(m_allocatableTask);
			}
			else
			{
				m_taskBidDetails.add(bestTaskBidDetail);
				// scheduleFutureNotification returns early if a subscription already exists for
				// this exact deadline, so repeated passes do not subscribe twice.
				bestTaskBidDetail.scheduleFutureNotification(bestTaskBidDetail.getDeadline());
			}
		}

		private boolean shouldCommitTentativeAllocation(TaskBidDetail taskBidDetail)
		{
			Time currentTime = m_systemTimeProvider.getSystemTime();
			// Takes deadline minus now and compares it with MIN_DEADLINE_LEAD. A lead exactly
			// equal to it commits because of the <= test, and a deadline already past gives a
			// negative lead and commits too.
			return taskBidDetail.getDeadline().minus(currentTime).compareTo(MIN_DEADLINE_LEAD) <= 0;
		}

		public void handleBid(AuctionQueryable.Bidder bidder, TaskBid taskBid)
		{
			Require.neqNull(bidder, "bidder");
			Require.neqNull(taskBid, "taskBid");
			// The bid must name this auction's task; bids for any other task fail the Require.
			Require.equals(
				taskBid.getTask(), "taskBid.getTask()",
				m_allocatableTask, "m_allocatableTask");
			m_threadChecker.requireIsCorrectThread();	//AuctionQueryable must call us in appropriate thread.
			m_logger.debug("AuctionManagerImpl: Received bid " + taskBid + ".");
			
			TaskBidDetail taskBidDetail = new TaskBidDetail(bidder, taskBid, this);
			// Late bids, arriving after allocation or dispose, are rejected right away instead of
			// being stored.
			if (!m_solicitingBids)
				taskBidDetail.rejectBid();
			else
			{
				m_taskBidDetails.add(taskBidDetail);
				allocateBids();
			}
		}

		public void updateBidDeadline(HostId hostId, Time deadline)
		{
			Require.neqNull(hostId, "hostId");
			Require.neqNull(deadline, "deadline");
			m_threadChecker.requireIsCorrectThread();
			
			if (!m_solicitingBids)
				return;
			
			// Every held bid from that host takes the new deadline, and setDeadline moves its time
			// notification to match.
			for(TaskBidDetail taskBidDetail: m_taskBidDetails)
			{
				if (taskBidDetail.getHostId().equals(hostId))
					taskBidDetail.setDeadline(deadline);
			}
		}
	}
	
	/**
	 * Wraps a received bid together with its bidder, its auction and a deadline that can change.
	 * It serves as the TaskBid the comparator ranks and as the listener for the time notification.
	 */
	private class TaskBidDetail implements TaskBid,TimeNotifier.Listener
	{
		private final AuctionQueryable.Bidder m_bidder;
		private final TaskBid m_taskBid;
		private final TaskDetail m_taskDetail;
		/**
		 * Set once the bid is rejected or confirmed. After that, setDeadline and
		 * scheduleFutureNotification fail their Require.
		 */
		private boolean m_bDone;
		private Time m_timeListenerTime;	//Null when not listening.
		/**
		 * Starts as the bid's own deadline and may later be moved by updateBidDeadline.
		 */
		private Time m_deadline;
		
		private TaskBidDetail(
			AuctionQueryable.Bidder bidder,
			TaskBid taskBid,
			TaskDetail taskDetail)
		{
			m_bidder = bidder;
			m_taskBid = taskBid;
			m_taskDetail = taskDetail;
			m_deadline = taskBid.getDeadline();
		}

		public AllocatableTask getTask()
		{
			return m_taskBid.getTask();
		}

		public double getCapabilityFraction()
		{
			return m_taskBid.getCapabilityFraction();
		}
		
		public HostId getHostId()
		{
			return m_taskBid.getHostId();
		}

		public Time getDeadline()
		{
			return m_deadline;
		}
		
		public void setDeadline(Time deadline)
		{
			Require.eqFalse(m_bDone, "m_bDone");
			// An unchanged deadline leaves the existing notification in place.
			if (getDeadline().equals(deadline))
				return;

			m_deadline = deadline;
			// The cancel must come first, because scheduleFutureNotification asserts that no
			// subscription is active. The new deadline must also not be earlier than now, or that
			// method's Require fails.
			cancelFutureNotification();
			scheduleFutureNotification(deadline);
		}

		public void scheduleFutureNotification(Time time)
		{
			Require.eqFalse(m_bDone, "m_bDone");
			Require.eqTrue(
				time.compareTo(m_systemTimeProvider.getSystemTime()) >= 0,
				"time.compareTo(m_systemTimeProvider.getSystemTime()) >= 0");
			// Scheduling the time already subscribed is a no-op. Scheduling a different time while
			// subscribed trips the Assert, so callers cancel first.
			if (time.equals(m_timeListenerTime))
				return;
			
			Assert.eqNull(m_timeListenerTime, "m_timeListenerTime");
			m_timeListenerTime = time;
			m_timeNotifier.subscribeTimeNotification(time, this);
		}
		
		public void cancelFutureNotification()
		{
			if (null != m_timeListenerTime)
			{
				m_timeNotifier.unsubscribeTimeNotification(m_timeListenerTime, this);
				m_timeListenerTime = null;
			}
		}
		
		public void notifyTimeReached(Time time)
		{
			m_threadChecker.requireIsCorrectThread();
			
			// The subscription is cleared before the pass, so that if the pass holds this bid
			// again it can subscribe again.
			cancelFutureNotification();
			m_taskDetail.allocateBids();
		}
		
		public void rejectBid()
		{
			m_logger.info("AuctionManagerImpl: Officially rejecting worker " + getHostId() + "'s bid on task " + getTask() + ".");
			// The bid is marked done and the bidder told, then any pending notification is dropped
			// so that a finished bid never starts another pass.
			m_bDone = true;
			m_bidder.rejectBid();
			cancelFutureNotification();
		}

		public void confirmBid()
		{
			m_logger.info("AuctionManagerImpl: Officially allocating worker " + getHostId() + " task " + getTask() +".");
			m_bDone = true;
			m_bidder.confirmBid();
			cancelFutureNotification();
		}
	}
}
