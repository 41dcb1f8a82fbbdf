/*
 * Bids on tasks for this host. startSolicitingBids records each (task, listener) pair and bids at
 * once: it reserves the work in the schedule as a BIDDING ServiceCommitment and gives the listener
 * a TaskBid together with a Bidder callback. A confirm makes the commitment FINAL, and a reject
 * removes it. Every bid uses one shared window end, which is recomputed when the location or
 * internal commitments change and pushed to listeners holding outstanding bids. Subscriptions are
 * made later through the executor, and entry points check the ThreadChecker.
 */
package edu.dalremex.cse.mobilab.openworkflow.auction;

import edu.dalremex.cse.mobilab.openworkflow.comm.AuctionQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceManager;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class AuctionParticipationManagerImpl
	implements AuctionParticipationManager,CurrentLocationManager.Listener,ScheduleManager.InternalCommitmentListener
{
	/**
	 * Caps how far ahead of now the shared bid window end may lie.
	 */
	private static final Duration MAX_BID_WAIT_TIME = new DurationImpl(5000L);
	/**
	 * Every call to bidOnTask increments the counter, even calls that stop for another reason.
	 * Calls 1 to 11 see values 0 to 10 and pass the check; the twelfth and later calls return at
	 * once.
	 */
	private static final int MAX_REBID_TRIES = 10;		//Max number of bid attempts per task.
	
	private final ScheduleManager m_scheduleManager;
	private final CurrentLocationManager m_currentLocationManager;
	private final ServiceManager m_serviceManager;
	private final SystemTimeProvider m_systemTimeProvider;
	private final Logger m_logger;
	private final HostId m_hostId;
	private final ThreadChecker m_threadChecker;
	/**
	 * Keyed by the (task, listener) pair. Insertion order is kept, so deadline reports and re-bids
	 * go out in the order requests arrived.
	 */
	private final Map<TaskListenerTuple,TaskSolicitationDetail> m_taskListenerTupleToTaskSolicitationDetailMap =
		new LinkedHashMap<TaskListenerTuple,TaskSolicitationDetail>();
	/**
	 * Null when no task is open or before the first recalculation. Each new TaskBidImpl carries
	 * whatever value it holds when the bid is made.
	 */
	private Time m_masterBidWindowEnd;
	
	public AuctionParticipationManagerImpl(
		ScheduleManager scheduleManager,
		CurrentLocationManager currentLocationManager,
		ServiceManager serviceManager,
		SystemTimeProvider systemTimeProvider,
		Logger logger,
		HostId hostId,
		ThreadChecker threadChecker,
		Executor executor)
	{
		Require.neqNull(scheduleManager, "scheduleManager");
		Require.neqNull(currentLocationManager, "currentLocationManager");
		Require.neqNull(serviceManager, "serviceManager");
		Require.neqNull(systemTimeProvider, "systemTimeProvider");
		Require.neqNull(logger, "logger");
		Require.neqNull(hostId, "hostId");
		Require.neqNull(threadChecker, "threadChecker");
		Require.neqNull(executor, "executor");
		m_scheduleManager = scheduleManager;
		m_currentLocationManager = currentLocationManager;
		m_serviceManager = serviceManager;
		m_systemTimeProvider = systemTimeProvider;
		m_logger = logger;
		m_hostId = hostId;
		m_threadChecker = threadChecker;
		
		//Subscribe through the executor rather than directly in the constructor.
		executor.execute(
			new Runnable()
			{
				public void run()
				{
					m_threadChecker.requireIsCorrectThread();
					m_scheduleManager.subscribeInternalCommitments(AuctionParticipationManagerImpl.this);
					m_currentLocationManager.subscribeCurrentLocation(AuctionParticipationManagerImpl.this);
				}
			});
	}

	public void dispose()
	{
		m_threadChecker.requireIsCorrectThread();
	}
	
	//
	//Adds the task to the list of tasks and places a bid on it.
	//
	public void startSolicitingBids(
		AllocatableTask allocatableTask,
		AuctionQueryable.Listener listener)
	{
		Require.neqNull(allocatableTask, "allocatableTask");
		Require.neqNull(listener, "listener");
		m_threadChecker.requireIsCorrectThread();	//Queryable must be aware of our threading requirements.

		TaskListenerTuple taskListenerTuple = new TaskListenerTuple(allocatableTask, listener);
		// Asking twice for the same task and listener pair fails the Require.
		Require.eqFalse(
			m_taskListenerTupleToTaskSolicitationDetailMap.containsKey(taskListenerTuple),
			"m_taskListenerTupleToTaskSolicitationDetailMap.containsKey(taskListenerTuple)");
		
		m_logger.debug("AuctionParticipationManagerImpl: Received startSolicitingBids request for " + allocatableTask + ".");
		
		TaskSolicitationDetail taskSolicitationDetail =
			new TaskSolicitationDetail(allocatableTask, listener);
		m_taskListenerTupleToTaskSolicitationDetailMap.put(taskListenerTuple, taskSolicitationDetail);
		// bidOnTask may call the listener's handleBid before this method returns.
		taskSolicitationDetail.bidOnTask();
	}

	public void stopSolicitingBids(
		AllocatableTask allocatableTask,
		AuctionQueryable.Listener listener)
	{
		Require.neqNull(allocatableTask, "allocatableTask");
		Require.neqNull(listener, "listener");
		m_threadChecker.requireIsCorrectThread();	//Queryable must be aware of our threading requirements.

		TaskListenerTuple taskListenerTuple = new TaskListenerTuple(allocatableTask, listener);
		Require.eqTrue(
			m_taskListenerTupleToTaskSolicitationDetailMap.containsKey(taskListenerTuple),
			"m_taskListenerTupleToTaskSolicitationDetailMap.containsKey(taskListenerTuple)");
		
		m_logger.debug("AuctionParticipationManagerImpl: Received stopSolicitingBids request for " + allocatableTask + ".");
		m_taskListenerTupleToTaskSolicitationDetailMap.remove(taskListenerTuple);
	}
	
	private void recalculateMasterBidWindow()
	{
		// When no tasks are open the window end becomes null and nothing is reported.
		if (m_taskListenerTupleToTaskSolicitationDetailMap.isEmpty())
		{
			m_masterBidWindowEnd = null;
			return;
		}
		
		Time currentTime = m_systemTimeProvider.getSystemTime();
		// The starting candidate is the end of the loitering window scheduled at the current time,
		// which may be null.
		Time deadline = m_scheduleManager.getEndOfScheduledLoiteringWindow(currentTime);

		Location scheduledLocation = m_scheduleManager.getScheduledLocation(currentTime);
		Location currentLocation = m_currentLocationManager.getCurrentLocation();
		if (!currentLocation.equals(scheduledLocation))
			deadline = currentTime;	//Immediate deadline when not at the scheduled location.
		
		// With MAX_BID_WAIT_TIME at 5000, a window ending 3000 after now is kept, while one ending
		// 9000 after now, or a null one, becomes now plus 5000.
		if (null == deadline || deadline.minus(currentTime).compareTo(MAX_BID_WAIT_TIME) > 0)
			deadline = currentTime.plus(MAX_BID_WAIT_TIME);
		
		// An unchanged window end is not reported again.
		if (deadline.equals(m_masterBidWindowEnd))
			return;
		else
			m_masterBidWindowEnd = deadline;
		
		// Only details with an outstanding bid forward the new end to their listener.
		for(TaskSolicitationDetail taskSolicitationDetail: m_taskListenerTupleToTaskSolicitationDetailMap.values())
			taskSolicitationDetail.reportUpdatedDeadline();
	}

	/*
	 * CurrentLocationManager.Listener.
	 */
	public void updateCurrentLocation(Location location)
	{
		m_threadChecker.requireIsCorrectThread();
		recalculateMasterBidWindow();
	}

	/*
	 * ScheduleManager.InternalCommitmentListener.
	 */
	public void updateInternalCommitment(
		ScheduleManager.InternalCommitment oldInternalCommitment,
		ScheduleManager.InternalCommitment newInternalCommitment)
	{
		m_threadChecker.requireIsCorrectThread();
		recalculateMasterBidWindow();
		
		// The values are copied before the loop because bidOnTask calls handleBid, and that can
		// lead to stopSolicitingBids removing entries while the loop runs.
		if (null == newInternalCommitment)
		{
			//We removed the internal commitment.  Re-bid on all tasks in case any of them are now open.
			for(TaskSolicitationDetail taskSolicitationDetail: new ArrayList<TaskSolicitationDetail>(m_taskListenerTupleToTaskSolicitationDetailMap.values()))
				taskSolicitationDetail.bidOnTask();
		}
	}
	
	/**
	 * Bidding state for one (task, listener) pair: at most one outstanding bid at a time, and at
	 * most one acknowledged outcome.
	 */
	private class TaskSolicitationDetail
	{
		private final AllocatableTask m_allocatableTask;
		private final AuctionQueryable.Listener m_listener;
		/**
		 * Non-null from the time a bid is sent until it is confirmed or rejected. While it is set,
		 * no new bid is made and deadline updates are forwarded.
		 */
		private TaskBid m_outstandingBid;
		/**
		 * Once the bid is confirmed or rejected this becomes true, and the pair is never bid on
		 * again.
		 */
		private boolean m_bidAcknowledged;
		private int m_nRetries;
		
		public TaskSolicitationDetail(
			AllocatableTask allocatableTask,
			AuctionQueryable.Listener listener)
		{
			m_allocatableTask = allocatableTask;
			m_listener = listener;
		}

		public void bidOnTask()
		{
			if (m_nRetries++ > MAX_REBID_TRIES || null != m_outstandingBid || m_bidAcknowledged)
				return;
			
			Time currentTime = m_systemTimeProvider.getSystemTime();
			// A task that starts before the current time gets no bid.
			if (m_allocatableTask.getTimePeriod().getStartTime().compareTo(currentTime) < 0)
			{
				m_logger.info("AuctionParticipationManagerImpl: Cannot bid on task " + m_allocatableTask + " because it begins before the current time.");
				return;
			}

			ServiceInvocationDescriptor serviceInvocationDescriptor =
				m_serviceManager.getImplementingService(m_allocatableTask);
			if (null == serviceInvocationDescriptor)
			{
				m_logger.info("AuctionParticipationManagerImpl: No implementing service available for " + m_allocatableTask + ".");
				return;
			}
			
			final ServiceCommitment serviceCommitment =
				new ServiceCommitment(serviceInvocationDescriptor, ServiceCommitment.State.BIDDING);
			// The work is reserved in the schedule before the bid goes out. A false result means
			// it conflicts with existing commitments, and no bid is made.
			boolean bAdded =
				m_scheduleManager.addInternalCommitmentToSchedule(serviceCommitment);
			
			if (!bAdded)
			{
				m_logger.info("AuctionParticipationManagerImpl: Cannot bid on task " + m_allocatableTask + " due to conflict.");
				return;
			}
			
			double dCapabilityFraction =
				m_serviceManager.getCapabilityFraction(m_allocatableTask);
			
			final TaskBid taskBid = new TaskBidImpl(
				m_allocatableTask,
				m_hostId,
				dCapabilityFraction,
				m_masterBidWindowEnd);
	
			// Set before handleBid because the listener may confirm or reject during the call, and
			// those callbacks clear it. Setting it afterward would leave a stale bid marked as
			// outstanding.
			m_outstandingBid = taskBid;
			m_listener.handleBid(
				new AuctionQueryable.Bidder()
				{
					public void confirmBid()
					{
						// Each Bidder may act only once; a second confirm or reject fails this
						// Require.
						Require.eqFalse(m_bidAcknowledged, "m_bidAcknowledged");
						m_threadChecker.requireIsCorrectThread();	//Queryable must call us in the appropriate thread.
						
						m_logger.info("AuctionParticipationManagerImpl: Bid confirmed for " + taskBid + ".");
	
						m_outstandingBid = null;
						m_bidAcknowledged = true;
						
						// The BIDDING reservation is swapped for a FINAL commitment with the same
						// invocation descriptor, and the Assert expects the swap to succeed.
						boolean bSucceeded =
							m_scheduleManager.replaceInternalCommitment(
								serviceCommitment,
								new ServiceCommitment(
									serviceCommitment.getServiceInvocationDescriptor(),
									ServiceCommitment.State.FINAL));
						Assert.eqTrue(bSucceeded, "bSucceeded");
					}
					
					public void rejectBid()
					{
						Require.eqFalse(m_bidAcknowledged, "m_bidAcknowledged");
						m_threadChecker.requireIsCorrectThread();	//Queryable must call us in the appropriate thread.
						
						m_logger.info("AuctionParticipationManagerImpl: Bid rejected for " + taskBid + ".");
						
						m_outstandingBid = null;
						m_bidAcknowledged = true;
						// Removing the BIDDING reservation frees that schedule time for other
						// bids.
						m_scheduleManager.removeInternalCommitmentFromSchedule(serviceCommitment);
					}
				},
				taskBid);
			
			m_logger.info("AuctionParticipationManagerImpl: Bidding on task " + m_allocatableTask + ".");
		}
		
		public void reportUpdatedDeadline()
		{
			if (null == m_outstandingBid)
				return;
			
			m_listener.updateBidDeadline(m_hostId, m_masterBidWindowEnd);
		}
	}
	
	/**
	 * Serves as the map key, so equality and hash depend on both the task and the listener.
	 */
	private static class TaskListenerTuple
	{
		private final AllocatableTask m_allocatableTask;
		private final AuctionQueryable.Listener m_listener;
		
		public TaskListenerTuple(
			AllocatableTask allocatableTask,
			AuctionQueryable.Listener listener)
		{
			m_allocatableTask = allocatableTask;
			m_listener = listener;
		}

		public boolean equals(Object that)
		{
			if (this == that)
				return true;
			if (null == that || getClass() != that.getClass())
				return false;

			TaskListenerTuple taskListenerTuple = (TaskListenerTuple)that;
			if (!m_listener.equals(taskListenerTuple.m_listener))
				return false;
			if (!m_allocatableTask.equals(taskListenerTuple.m_allocatableTask))
				return false;

			return true;
		}

		public int hashCode()
		{
			int result;
			result = m_allocatableTask.hashCode();
			// Combines the two hashes with multiplier 31, which is consistent with equals
			// comparing both fields.
			result = 31 * result + m_listener.hashCode();
			return result;
		}
	}
}
