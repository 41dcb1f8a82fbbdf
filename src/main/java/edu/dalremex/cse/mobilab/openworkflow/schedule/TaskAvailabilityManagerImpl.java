/*
 * Tracks the free gaps between the host's scheduled commitments and reports them, for each
 * subscribed task, as availabilities of every service task that can bind to it. Service descriptor
 * and commitment changes arrive through listeners registered on the executor; commitment changes
 * rebuild a sorted set of start and end edges, from which rescanCommitments derives the free
 * periods. Each TaskSubscriptionInfo keeps, per bound service task, a list aligned index for index
 * with m_availablePeriods, so a period inserted or removed at one index is mirrored in every list.
 * Allocation requests reach the schedule through the TaskAllocatable handed to allocatable
 * listeners.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.comm.TaskAvailabilityQueryable.TaskAllocatable;
import edu.dalremex.cse.mobilab.openworkflow.comm.TaskAvailabilityQueryable.TaskAllocatableListener;
import edu.dalremex.cse.mobilab.openworkflow.comm.TaskAvailabilityQueryable.TaskAvailabilityListener;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager.Commitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager.ExternalCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager.ExternalCommitmentListener;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager.InternalCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager.InternalCommitmentListener;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceManager;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceManager.ServiceDescriptorListener;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

/**
 * A TaskAvailabilityManagerImpl is an implementation of a TaskAvailabilityManager and is responsible for notifying
 * subscribed TaskAvailabilityListeners of available opportunities to match ServiceTasks with subscribed Tasks.
 */
public class TaskAvailabilityManagerImpl implements TaskAvailabilityManager
{
    private final ScheduleManager m_scheduleManager;
    private final ServiceManager m_serviceManager;
    private final HostId m_hostId;
    private final ThreadChecker m_threadChecker;
    private final Logger m_logger;

    /**
     * Holds each (task, listener) pair once, so subscribing the same pair twice or unsubscribing
     * an unknown pair fails the Require checks; one listener may still subscribe to several
     * different tasks.
     */
    private final Set<Tuple2<Task, TaskAvailabilityListener>> m_taskAvailabilityListenerTuples =
            new LinkedHashSet<Tuple2<Task, TaskAvailabilityListener>>();
    
    /**
     * One entry per task that has at least one listener; unsubscribeTaskAvailability drops the
     * entry once its last listener leaves.
     */
    private final Map<Task, TaskSubscriptionInfo> m_taskToTaskSubscriptionInfoMap =
            new LinkedHashMap<Task, TaskSubscriptionInfo>();
    
    /**
     * Descriptors known from the service manager, used to find the bound service tasks when a
     * task's first subscription creates its TaskSubscriptionInfo.
     */
    private final Set<ServiceDescriptor> m_serviceDescriptors = new LinkedHashSet<ServiceDescriptor>();

    /**
     * Keeps the edge objects created for each commitment, so the exact same instances, including
     * any count bumped by addCommitmentEdge, can be removed from m_allCommitmentEdges later.
     */
    private final Map<Commitment, CommitmentInfo> m_commitmentToCommitmentInfoMap =
            new LinkedHashMap<Commitment, CommitmentInfo>();

    /**
     * Ordered by time, then START before END, then count; rescanCommitments walks it in this order
     * to find the busy blocks.
     */
    private final SortedSet<CommitmentEdge> m_allCommitmentEdges = new TreeSet<CommitmentEdge>();
    /**
     * The free periods from the last rescan, in time order; after any rescan it holds at least one
     * period, the last of which has no end time.
     */
    private final List<CommitmentPeriod> m_availablePeriods = new ArrayList<CommitmentPeriod>();
    
    private final Set<TaskAllocatableListener> m_taskAllocatableListeners = new LinkedHashSet<TaskAllocatableListener>();
    /**
     * Forwards to the private allocate, so outside code reaches allocation only through the
     * TaskAllocatable interface given to allocatable listeners.
     */
    private final TaskAllocatable m_taskAllocatable = new TaskAllocatable()
    {
        @Override
        public void allocate(AllocatableTask allocatableTask,
                             ReplyListener<Nothing> replyListener,
                             Object extra)
        {
            TaskAvailabilityManagerImpl.this.allocate(allocatableTask, replyListener, extra);
        }
    };

    /**
     * The executor is used only to register the service and schedule listeners; until that task
     * has run, no descriptors or commitments are known and the single open period from the first
     * rescan stands.
     */
    public TaskAvailabilityManagerImpl(ScheduleManager scheduleManager,
                                       ServiceManager serviceManager,
                                       HostId hostId,
                                       Executor executor,
                                       ThreadChecker threadChecker,
                                       Logger logger)
    {
        Require.neqNull(scheduleManager, "scheduleManager");
        Require.neqNull(serviceManager, "serviceManager");
        Require.neqNull(hostId, "hostId");
        Require.neqNull(threadChecker, "threadChecker");
        Require.neqNull(logger, "logger");

        m_scheduleManager = scheduleManager;
        m_serviceManager = serviceManager;
        m_hostId = hostId;
        m_threadChecker = threadChecker;
        m_logger = logger;

        // With no edges and no subscriptions this builds one period open at both ends and sends no
        // notifications, so m_availablePeriods is never empty when addServiceTask copies it.
        rescanCommitments();

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Listener callbacks below reach methods that all check the thread, so
                // registration is done from the thread that the checker accepts.
                m_threadChecker.requireIsCorrectThread();
                
                m_serviceManager.subscribeServiceDescriptors(new ServiceDescriptorListener()
                {
                    @Override
                    public void updateServiceDescriptor(ServiceDescriptor oldServiceDescriptor,
                                                        ServiceDescriptor newServiceDescriptor)
                    {
                        TaskAvailabilityManagerImpl.this.updateServiceDescriptor(oldServiceDescriptor, newServiceDescriptor);
                    }
                });

                // Internal and external commitments feed the same updateCommitment, so both kinds
                // block time in the same way.
                m_scheduleManager.subscribeInternalCommitments(new InternalCommitmentListener()
                {
                    @Override
                    public void updateInternalCommitment(InternalCommitment oldInternalCommitment,
                                                         InternalCommitment newInternalCommitment)
                    {
                        TaskAvailabilityManagerImpl.this.updateCommitment(oldInternalCommitment, newInternalCommitment);
                    }
                });
                
                m_scheduleManager.subscribeExternalCommitments(new ExternalCommitmentListener()
                {
                    @Override
                    public void updateExternalCommitment(ExternalCommitment oldExternalCommitment,
                                                         ExternalCommitment newExternalCommitment)
                    {
                        TaskAvailabilityManagerImpl.this.updateCommitment(oldExternalCommitment, newExternalCommitment);
                    }
                });
            }
        });
    }

    @Override
    public void dispose()
    {
    }

    /**
     * For a new task, the bound service tasks are added before the listener, so addServiceTask
     * notifies nobody and addListener then sends the full current set once.
     */
    @Override
    public void subscribeTaskAvailability(Task task, TaskAvailabilityListener taskAvailabilityListener)
    {
        Require.neqNull(task, "task");
        Require.neqNull(taskAvailabilityListener, "taskAvailabilityListener");
        m_threadChecker.requireIsCorrectThread();

        final Tuple2<Task, TaskAvailabilityListener> listenerTuple =
                new Tuple2<Task, TaskAvailabilityListener>(task, taskAvailabilityListener);
        Require.eqFalse(m_taskAvailabilityListenerTuples.contains(listenerTuple),
                        "m_taskAvailabilityListenerTuples.contains(listenerTuple)");

        m_taskAvailabilityListenerTuples.add(listenerTuple);
        m_logger.debug("TaskAvailabilityManagerImpl: Subscription added for " + task + ".");

        TaskSubscriptionInfo taskSubscriptionInfo = m_taskToTaskSubscriptionInfoMap.get(task);
        if(null == taskSubscriptionInfo)
        {
            taskSubscriptionInfo = new TaskSubscriptionInfo();
            m_taskToTaskSubscriptionInfoMap.put(task, taskSubscriptionInfo);

            // A service task counts as bound when calculateBindingTo returns non-null for the
            // subscribed task.
            for(final ServiceDescriptor serviceDescriptor : m_serviceDescriptors)
            {
                final Task serviceTask = serviceDescriptor.getTask();
                if(null != serviceTask.calculateBindingTo(task))
                    taskSubscriptionInfo.addServiceTask(serviceTask);
            }
        }

        // Fails the Require check if this listener is already registered for this task; the tuple
        // check above makes that case unreachable here.
        taskSubscriptionInfo.addListener(taskAvailabilityListener);
    }

    /**
     * The per-task state is kept while other listeners remain; once the last leaves, its
     * availability lists are dropped and a later subscription rebuilds them from
     * m_serviceDescriptors.
     */
    @Override
    public void unsubscribeTaskAvailability(Task task, TaskAvailabilityListener taskAvailabilityListener)
    {
        Require.neqNull(task, "task");
        Require.neqNull(taskAvailabilityListener, "taskAvailabilityListener");
        m_threadChecker.requireIsCorrectThread();

        final Tuple2<Task, TaskAvailabilityListener> listenerTuple =
                new Tuple2<Task, TaskAvailabilityListener>(task, taskAvailabilityListener);
        Require.eqTrue(m_taskAvailabilityListenerTuples.contains(listenerTuple),
                       "m_taskAvailabilityListenerTuples.contains(listenerTuple)");

        m_taskAvailabilityListenerTuples.remove(listenerTuple);
        m_logger.debug("TaskAvailabilityManagerImpl: Subscription removed for " + task + ".");

        final TaskSubscriptionInfo taskSubscriptionInfo = m_taskToTaskSubscriptionInfoMap.get(task);
        Assert.neqNull(taskSubscriptionInfo, "taskSubscriptionInfo");
        taskSubscriptionInfo.removeListener(taskAvailabilityListener);

        if(taskSubscriptionInfo.isEmpty())
            m_taskToTaskSubscriptionInfoMap.remove(task);
    }

    /**
     * Handles add (old null), removal (new null) and replacement; removal runs first, so a
     * replaced descriptor yields a removal notification followed by an addition for each bound
     * task.
     */
    private void updateServiceDescriptor(ServiceDescriptor oldServiceDescriptor,
                                         ServiceDescriptor newServiceDescriptor)
    {
        m_threadChecker.requireIsCorrectThread();

        if(null != oldServiceDescriptor)
        {
            m_serviceDescriptors.remove(oldServiceDescriptor);
            
            final Task serviceTask = oldServiceDescriptor.getTask();
            for(final Map.Entry<Task, TaskSubscriptionInfo> entry : m_taskToTaskSubscriptionInfoMap.entrySet())
            {
                // The same binding test as at subscription time decides which subscriptions hold
                // this service task, so removeServiceTask finds the key it requires.
                if(null != serviceTask.calculateBindingTo(entry.getKey()))
                    entry.getValue().removeServiceTask(serviceTask);
            }
        }

        if(null != newServiceDescriptor)
        {
            m_serviceDescriptors.add(newServiceDescriptor);
            
            final Task serviceTask = newServiceDescriptor.getTask();
            for(final Map.Entry<Task, TaskSubscriptionInfo> entry : m_taskToTaskSubscriptionInfoMap.entrySet())
            {
                // addServiceTask requires the service task to be absent for that subscription, so
                // a second descriptor with an already bound service task fails the Require check.
                if(null != serviceTask.calculateBindingTo(entry.getKey()))
                    entry.getValue().addServiceTask(serviceTask);
            }
        }
    }

    /**
     * Requires the old commitment to be known and the new one to be unknown; both null only
     * triggers a rescan.
     */
    private void updateCommitment(Commitment oldCommitment,
                                  Commitment newCommitment)
    {
        m_threadChecker.requireIsCorrectThread();

        if(null != oldCommitment)
        {
            Require.eqTrue(m_commitmentToCommitmentInfoMap.containsKey(oldCommitment),
                           "m_commitmentToCommitmentInfoMap.containsKey(oldCommitment)");

            // The stored CommitmentInfo supplies the edge instances actually in the sorted set,
            // since their counts may differ from freshly built ones.
            final CommitmentInfo oldCommitmentInfo = m_commitmentToCommitmentInfoMap.remove(oldCommitment);

            m_allCommitmentEdges.remove(oldCommitmentInfo.getStartCommitmentEdge());
            m_allCommitmentEdges.remove(oldCommitmentInfo.getEndCommitmentEdge());
        }

        if(null != newCommitment)
        {
            Require.eqFalse(m_commitmentToCommitmentInfoMap.containsKey(newCommitment),
                            "m_commitmentToCommitmentInfoMap.containsKey(newCommitment)");
            
            final CommitmentInfo newCommitmentInfo = new CommitmentInfo(newCommitment);

            m_commitmentToCommitmentInfoMap.put(newCommitment, newCommitmentInfo);

            addCommitmentEdge(newCommitmentInfo.getStartCommitmentEdge());
            addCommitmentEdge(newCommitmentInfo.getEndCommitmentEdge());
        }

        // Runs on every change, even when the edges cancel out; unchanged periods then compare
        // equal and produce no notifications.
        rescanCommitments();
    }

    /**
     * Mutates the passed edge, which is the same instance held by the CommitmentInfo; two
     * commitments both starting at time 5 give edges with counts 0 and 1, and removal later
     * matches by that count.
     */
    private void addCommitmentEdge(CommitmentEdge commitmentEdge)
    {
        // Bump the count until the edge no longer collides with an existing one in the sorted set.
        while(m_allCommitmentEdges.contains(commitmentEdge))
            commitmentEdge.incCount();

        m_allCommitmentEdges.add(commitmentEdge);
    }

    /**
     * Receives its period list from m_allCommitmentEdges and pushes per-index add and remove calls
     * to every TaskSubscriptionInfo, then one aggregate notification per subscription if anything
     * changed.
     */
    private void rescanCommitments()
    {
        // Collect the edges where the nesting depth of overlapping commitments changes from or to zero.

        final List<CommitmentEdge> boundaryCommitmentEdges = new LinkedList<CommitmentEdge>();
        // Because START sorts before END at equal times, commitments [1,3] and [3,5] give edges S1
        // S3 E3 E5 with depths 1 2 1 0, so only S1 and E5 become boundaries and no zero-length gap
        // appears at 3.
        int nDepth = 0;
        for(final CommitmentEdge commitmentEdge : m_allCommitmentEdges)
        {
            if(CommitmentEdge.Type.START == commitmentEdge.getType())
            {
                if(0 == nDepth)
                    boundaryCommitmentEdges.add(commitmentEdge);

                ++nDepth;
            }
            else
            {
                if(0 == --nDepth)
                    boundaryCommitmentEdges.add(commitmentEdge);
            }
        }

        // The boundary edges are paired into available periods:
        //
        //   e1 e2 e3 e4 ... eN
        //
        // becomes
        //
        // (eNow,e1) (e2,e3) (e4,e5) ... (eN,eEnd)
        //
        // The new periods are merged into the old list of available periods, and only the periods that actually
        // changed are passed on to the task subscriptions.

        final Iterator<CommitmentEdge> newEdgeItr = boundaryCommitmentEdges.iterator();
        // The old list is edited in place through this iterator, so nIndex must follow its cursor
        // position for the per-subscription lists to stay aligned.
        final ListIterator<CommitmentPeriod> oldPeriodItr = m_availablePeriods.listIterator();

        // Index of the current position in m_availablePeriods and in every per-service-task list.
        int nIndex = 0;
        CommitmentPeriod oldPeriod = null;
        CommitmentPeriod newPeriod = null;
        // bFirst selects the open-start sentinel, bLast marks that the open-ended final period has
        // been built, and bChanged records any insertion or removal.
        boolean bFirst = true;
        boolean bLast = false;
        boolean bChanged = false;

        while(true)
        {
            // The loop ends only once the final open-ended period has been placed; since that
            // period replaces every remaining old period it does not equal, no stale old periods
            // survive.
            if(bLast && null == newPeriod)
            {
                // Listeners receive one combined old and new set per rescan instead of a call for
                // each period.
                if(bChanged) for(final TaskSubscriptionInfo taskSubscriptionInfo : m_taskToTaskSubscriptionInfoMap.values())
                    taskSubscriptionInfo.deliverAggregateNotification();

                return;
            }

            // (1) Generate the next new period.
            
            if(null == newPeriod)
            {
                final CommitmentEdge newStartEdge;
                if(bFirst)
                {
                    // Sentinel typed END so the first period reads as starting after a busy block,
                    // at the schedule's start location with no start time.
                    newStartEdge = new CommitmentEdge(null, CommitmentEdge.Type.END, m_scheduleManager.getStartLocation());
                    bFirst = false;
                }
                else
                {
                    // Boundary edges alternate START and END, so each later period starts at an
                    // END edge and ends at the next START edge; with commitments [10,20] and
                    // [30,40] the periods are (open,10), (20,30) and (40,open).
                    newStartEdge = newEdgeItr.next();
                }

                final CommitmentEdge newEndEdge;
                if(newEdgeItr.hasNext())
                {
                    newEndEdge = newEdgeItr.next();
                }
                else
                {
                    // With no boundary edges at all, the first period is also the last, open at
                    // both ends.
                    bLast = true;
                    // Sentinel typed START with no time and no location, closing the final period
                    // at no fixed end.
                    newEndEdge = new CommitmentEdge(null, CommitmentEdge.Type.START, null);
                }

                newPeriod = new CommitmentPeriod(newStartEdge, newEndEdge);
            }

            // (2) Fetch the next old period if needed.

            if(null == oldPeriod && oldPeriodItr.hasNext())
                oldPeriod = oldPeriodItr.next();

            // (3) Compare against the old period, keeping it if unchanged or dropping it if it is replaced.

            if(null != oldPeriod)
            {
                // Equality ignores edge counts, so a period rebuilt from new edge instances with
                // the same times, types and locations is kept without notification.
                if(oldPeriod.equals(newPeriod))
                {
                    oldPeriod = null;
                    newPeriod = null;
                    nIndex++;
                    
                    continue;
                }
                else if(newPeriod.replaces(oldPeriod))
                {
                    // Old period (20,30) against new (20,25) is replaced since 20 < 25; the same
                    // new period is then retried against the next old one at the same index.
                    for(final TaskSubscriptionInfo taskSubscriptionInfo : m_taskToTaskSubscriptionInfoMap.values())
                        taskSubscriptionInfo.removePeriod(nIndex);
                    
                    oldPeriodItr.remove();
                    oldPeriod = null;
                    bChanged = true;

                    continue;
                }
            }

            // (4) Insert the new period in front of the remaining old period, if any.

            for(final TaskSubscriptionInfo taskSubscriptionInfo : m_taskToTaskSubscriptionInfoMap.values())
                taskSubscriptionInfo.addPeriod(nIndex, newPeriod);

            // oldPeriod was already returned by next(), so step back to insert in front of it;
            // when the old list is exhausted the new period is simply appended.
            if(null != oldPeriod)
                oldPeriodItr.previous();

            // Reached when the new period ends at or before the old one starts, e.g. new (5,8)
            // before old (20,30).
            oldPeriodItr.add(newPeriod);
            
            // Returns the cursor past oldPeriod so it stays held for comparison with the following
            // new period.
            if(null != oldPeriod)
                oldPeriodItr.next();

            newPeriod = null;
            bChanged = true;
            nIndex++;
        }
    }

    /**
     * The same TaskAllocatable and this host's id are handed to the listener at once;
     * unsubscribing only removes the listener from the set.
     */
    @Override
    public void subscribeTaskAllocatables(TaskAllocatableListener taskAllocatableListener)
    {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(taskAllocatableListener, "taskAllocatableListener");
        Require.eqFalse(m_taskAllocatableListeners.contains(taskAllocatableListener),
                        "m_taskAllocatableListeners.contains(taskAllocatableListener)");

        m_taskAllocatableListeners.add(taskAllocatableListener);

        taskAllocatableListener.addTaskAllocatable(m_taskAllocatable, m_hostId);
    }

    @Override
    public void unsubscribeTaskAllocatables(TaskAllocatableListener taskAllocatableListener)
    {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(taskAllocatableListener, "taskAllocatableListener");
        Require.eqTrue(m_taskAllocatableListeners.contains(taskAllocatableListener),
                       "m_taskAllocatableListeners.contains(taskAllocatableListener)");

        m_taskAllocatableListeners.remove(taskAllocatableListener);
    }

    /**
     * Replies DENIED when no implementing service exists or the schedule rejects the commitment,
     * and SUCCEEDED otherwise, always passing extra back to the caller.
     */
    private void allocate(AllocatableTask allocatableTask, ReplyListener<Nothing> replyListener, Object extra)
    {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(allocatableTask, "allocatableTask");
        Require.neqNull(replyListener, "replyListener");

        final ServiceInvocationDescriptor serviceInvocationDescriptor = m_serviceManager.getImplementingService(allocatableTask);
        if(null == serviceInvocationDescriptor)
        {
            m_logger.info("TaskAvailabilityManagerImpl: No implementing service available for " + allocatableTask + ".");
            replyListener.replyNotification(ReplyStatus.DENIED, "No implementing service available.", extra);
            return;
        }

        // The commitment is built in the FINAL state from the service's invocation descriptor.
        final ServiceCommitment serviceCommitment = new ServiceCommitment(serviceInvocationDescriptor,
                                                                          ServiceCommitment.State.FINAL);

        // A false return is reported to the requester as a schedule conflict and nothing else is
        // changed here.
        if(!m_scheduleManager.addInternalCommitmentToSchedule(serviceCommitment))
        {
            m_logger.info("TaskAvailabilityManagerImpl: Schedule conflict for " + allocatableTask + ".");
            replyListener.replyNotification(ReplyStatus.DENIED, "Schedule conflict.", extra);
            return;
        }

        m_logger.info("TaskAvailabilityManagerImpl: Added task allocation to schedule for " + allocatableTask + ".");
        replyListener.replyNotification(ReplyStatus.SUCCEEDED, null, extra);
    }

    /**
     * Per-task subscription state: its listeners, its bound service tasks and the changes
     * collected during a rescan.
     */
    private class TaskSubscriptionInfo
    {
        private final Set<TaskAvailabilityListener> m_taskAvailabilityListeners = new LinkedHashSet<TaskAvailabilityListener>();
        /**
         * Each list is aligned with m_availablePeriods, so index i holds the availability of that
         * service task in period i.
         */
        private final Map<Task, List<TaskAvailability>> m_serviceTaskToTaskAvailabilities =
                new LinkedHashMap<Task, List<TaskAvailability>>();
        
        /**
         * Both sets are null between rescans and created lazily when a period is added or removed,
         * so deliverAggregateNotification can skip subscriptions with no changes.
         */
        private Set<TaskAvailability> m_newTaskAvailabilities;
        private Set<TaskAvailability> m_oldTaskAvailabilities;
        
        /**
         * Builds one availability per current period and notifies existing listeners at once with
         * only the additions, outside the rescan aggregation.
         */
        public void addServiceTask(Task serviceTask)
        {
            Require.neqNull(serviceTask, "serviceTask");
            Require.eqFalse(m_serviceTaskToTaskAvailabilities.containsKey(serviceTask),
                            "m_serviceTaskToTaskAvailabilities.containsKey(serviceTask)");

            final List<TaskAvailability> taskAvailabilities = new ArrayList<TaskAvailability>(m_availablePeriods.size());
            for(final CommitmentPeriod availablePeriod : m_availablePeriods)
                taskAvailabilities.add(availablePeriod.asTaskAvailability(serviceTask, m_hostId));
            
            m_serviceTaskToTaskAvailabilities.put(serviceTask, taskAvailabilities);

            final Set<TaskAvailability> taskAvailabilitySet = new LinkedHashSet<TaskAvailability>(taskAvailabilities);
            // Each listener gets this service task's availabilities as additions with no removals.
            for(final TaskAvailabilityListener taskAvailabilityListener : m_taskAvailabilityListeners)
                taskAvailabilityListener.updateTaskAvailability(null, taskAvailabilitySet);
        }

        /**
         * Reports every availability of the service task as removed, with no additions, to each
         * listener.
         */
        public void removeServiceTask(Task serviceTask)
        {
            Require.neqNull(serviceTask, "serviceTask");
            Require.eqTrue(m_serviceTaskToTaskAvailabilities.containsKey(serviceTask),
                           "m_serviceTaskToTaskAvailabilities.containsKey(serviceTask)");

            final List<TaskAvailability> taskAvailabilities = m_serviceTaskToTaskAvailabilities.remove(serviceTask);

            final Set<TaskAvailability> taskAvailabilitySet = new LinkedHashSet<TaskAvailability>(taskAvailabilities);
            for(final TaskAvailabilityListener taskAvailabilityListener : m_taskAvailabilityListeners)
                taskAvailabilityListener.updateTaskAvailability(taskAvailabilitySet, null);
        }

        /**
         * Called once per inserted period with the same nIndex used for m_availablePeriods, which
         * keeps every list aligned.
         */
        public void addPeriod(int nIndex, CommitmentPeriod newPeriod)
        {
            Require.geqZero(nIndex, "nIndex");
            Require.neqNull(newPeriod, "newPeriod");
            
            for(final Map.Entry<Task, List<TaskAvailability>> entry : m_serviceTaskToTaskAvailabilities.entrySet())
            {
                final TaskAvailability taskAvailability = newPeriod.asTaskAvailability(entry.getKey(), m_hostId);
                // Inserting at nIndex shifts the later availabilities up by one, matching the
                // insertion in the period list.
                entry.getValue().add(nIndex, taskAvailability);
                addNewTaskAvailability(taskAvailability);
            }
        }

        /**
         * Removes the availability at nIndex from every list and records it as removed for the
         * next aggregate notification.
         */
        public void removePeriod(int nIndex)
        {
            Require.geqZero(nIndex, "nIndex");

            for(final Map.Entry<Task, List<TaskAvailability>> entry : m_serviceTaskToTaskAvailabilities.entrySet())
            {
                final TaskAvailability taskAvailability = entry.getValue().remove(nIndex);
                addOldTaskAvailability(taskAvailability);
            }
        }

        /**
         * Sends the old and new sets collected since the last delivery, then clears them so the
         * next rescan starts empty; either argument may be null when only one kind changed.
         */
        public void deliverAggregateNotification()
        {
            if(null != m_newTaskAvailabilities || null != m_oldTaskAvailabilities)
            {
                for(final TaskAvailabilityListener taskAvailabilityListener : m_taskAvailabilityListeners)
                    taskAvailabilityListener.updateTaskAvailability(m_oldTaskAvailabilities, m_newTaskAvailabilities);

                m_newTaskAvailabilities = null;
                m_oldTaskAvailabilities = null;
            }
        }

        private void addNewTaskAvailability(TaskAvailability taskAvailability)
        {
            if(null == m_newTaskAvailabilities)
                m_newTaskAvailabilities = new LinkedHashSet<TaskAvailability>();

            m_newTaskAvailabilities.add(taskAvailability);
        }

        private void addOldTaskAvailability(TaskAvailability taskAvailability)
        {
            if(null == m_oldTaskAvailabilities)
                m_oldTaskAvailabilities = new LinkedHashSet<TaskAvailability>();

            m_oldTaskAvailabilities.add(taskAvailability);
        }

        /**
         * A new listener receives the union of all current availabilities across the bound service
         * tasks, and no call at all when there are none.
         */
        public void addListener(TaskAvailabilityListener taskAvailabilityListener)
        {
            Require.neqNull(taskAvailabilityListener, "taskAvailabilityListener");
            Require.eqFalse(m_taskAvailabilityListeners.contains(taskAvailabilityListener),
                            "m_taskAvailabilityListeners.contains(taskAvailabilityListener)");
            
            m_taskAvailabilityListeners.add(taskAvailabilityListener);

            final Set<TaskAvailability> taskAvailabilitySet = new LinkedHashSet<TaskAvailability>();
            for(final List<TaskAvailability> taskAvailabilities : m_serviceTaskToTaskAvailabilities.values())
                taskAvailabilitySet.addAll(taskAvailabilities);
            
            if(!taskAvailabilitySet.isEmpty())
                taskAvailabilityListener.updateTaskAvailability(null, taskAvailabilitySet);
        }

        public void removeListener(TaskAvailabilityListener taskAvailabilityListener)
        {
            Require.neqNull(taskAvailabilityListener, "taskAvailabilityListener");
            Require.eqTrue(m_taskAvailabilityListeners.contains(taskAvailabilityListener),
                           "m_taskAvailabilityListeners.contains(taskAvailabilityListener)");
            
            m_taskAvailabilityListeners.remove(taskAvailabilityListener);
        }

        /**
         * Emptiness means no listeners; bound service tasks and their lists do not count.
         */
        public boolean isEmpty()
        {
            return m_taskAvailabilityListeners.isEmpty();
        }
    }

    /**
     * Turns one commitment into a START edge at its start time and an END edge at its end time,
     * both carrying the commitment's location.
     */
    private static class CommitmentInfo
    {
        private final CommitmentEdge m_startCommitmentEdge;
        private final CommitmentEdge m_endCommitmentEdge;

        public CommitmentInfo(Commitment commitment)
        {
            m_startCommitmentEdge = new CommitmentEdge(commitment.getTimePeriod().getStartTime(),
                                                       CommitmentEdge.Type.START,
                                                       commitment.getLocation());
            
            m_endCommitmentEdge = new CommitmentEdge(commitment.getTimePeriod().getEndTime(),
                                                     CommitmentEdge.Type.END,
                                                     commitment.getLocation());
        }

        public CommitmentEdge getStartCommitmentEdge()
        {
            return m_startCommitmentEdge;
        }
        
        public CommitmentEdge getEndCommitmentEdge()
        {
            return m_endCommitmentEdge;
        }
    }
    
    /**
     * An instant where a commitment begins or ends; sorting uses time, type and count, whereas
     * equals and hashCode use time, type and location and ignore the count.
     */
    private static class CommitmentEdge implements Comparable<CommitmentEdge>
    {
        private final Time m_time; // May be null for the open ends of the first and last available periods.
        private final Type m_type;
        private final Location m_location;
        /**
         * Starts at zero and is raised only by addCommitmentEdge to separate edges equal in time
         * and type.
         */
        private int m_nCount;
        
        /**
         * Declaration order makes START compare lower than END, so at equal times starts sort
         * first.
         */
        public static enum Type
        {
            START,
            END
        }

        public CommitmentEdge(Time time, Type type, Location location)
        {
            Require.neqNull(type, "type");
            
            m_time = time;
            m_type = type;
            m_location = location;
        }

        public Time getTime()
        {
            return m_time;
        }

        public CommitmentEdge.Type getType()
        {
            return m_type;
        }

        public Location getLocation()
        {
            return m_location;
        }

        public void incCount()
        {
            ++m_nCount;
        }

        public int compareTo(CommitmentEdge commitmentEdge)
        {
            int nRetVal = m_time.compareTo(commitmentEdge.m_time);
            if(0 == nRetVal)
                nRetVal = m_type.compareTo(commitmentEdge.m_type);
            
            // The count tells apart edges with equal time and type, so the sorted set does not treat them as duplicates.
            if(0 == nRetVal)
            {
                // Only the count decides here, so two edges at the same time and type with counts
                // 0 and 1 sort as distinct.
                if(m_nCount < commitmentEdge.m_nCount)
                    nRetVal = -1;
                else if(m_nCount > commitmentEdge.m_nCount)
                    nRetVal = 1;
            }
            
            return nRetVal;
        }

        /**
         * Location is part of equality, so a period whose times are unchanged but whose
         * neighbouring commitment moved elsewhere is treated as new.
         */
        @Override
        public boolean equals(Object that)
        {
            if(this == that)
                return true;
            
            if(that == null || getClass() != that.getClass())
                return false;

            final CommitmentEdge commitmentEdge = (CommitmentEdge)that;

            if(m_location != null ? !m_location.equals(commitmentEdge.m_location) : commitmentEdge.m_location != null)
                return false;
            if(m_time != null ? !m_time.equals(commitmentEdge.m_time) : commitmentEdge.m_time != null)
                return false;
            if(m_type != commitmentEdge.m_type)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = (m_time != null ? m_time.hashCode() : 0);
            result = 31 * result + m_type.hashCode();
            result = 31 * result + (m_location != null ? m_location.hashCode() : 0);
            return result;
        }

        @Override
        public String toString()
        {
            return "{CommitmentEdge" +
                    " time:" + m_time +
                    " type:" + m_type +
                    " location:" + m_location +
                    " count:" + m_nCount +
                    "}";
        }
    }

    /**
     * A free period between the END edge of one busy block and the START edge of the next, or an
     * open sentinel at either end.
     */
    private static class CommitmentPeriod
    {
        private final CommitmentEdge m_startCommitmentEdge;
        private final CommitmentEdge m_endCommitmentEdge;

        public CommitmentPeriod(CommitmentEdge startCommitmentEdge,
                                CommitmentEdge endCommitmentEdge)
        {
            Require.neqNull(startCommitmentEdge, "startCommitmentEdge");
            Require.neqNull(endCommitmentEdge, "endCommitmentEdge");
            
            m_startCommitmentEdge = startCommitmentEdge;
            m_endCommitmentEdge = endCommitmentEdge;
        }

        public CommitmentEdge getStartEdge()
        {
            return m_startCommitmentEdge;
        }
        
        public CommitmentEdge getEndEdge()
        {
            return m_endCommitmentEdge;
        }

        /**
         * Compares both edges by value, so periods from different rescans match when their
         * bounding edges agree.
         */
        @Override
        public boolean equals(Object that)
        {
            if(this == that)
                return true;

            if(that == null || getClass() != that.getClass())
                return false;

            final CommitmentPeriod commitmentPeriod = (CommitmentPeriod)that;
            
            if(!m_endCommitmentEdge.equals(commitmentPeriod.m_endCommitmentEdge))
                return false;

            if(!m_startCommitmentEdge.equals(commitmentPeriod.m_startCommitmentEdge))
                return false;
            
            return true;
        }

        @Override
        public int hashCode()
        {
            int result = m_startCommitmentEdge.hashCode();
            result = 31 * result + m_endCommitmentEdge.hashCode();
            return result;
        }

        /**
         * The start location comes from the commitment that just ended and the end location from
         * the one about to start; null times mark the open ends.
         */
        public TaskAvailabilityImpl asTaskAvailability(Task serviceTask, HostId hostId)
        {
            return new TaskAvailabilityImpl(serviceTask,
                                            hostId,
                                            getStartEdge().getLocation(),
                                            getEndEdge().getLocation(),
                                            getStartEdge().getTime(),
                                            getEndEdge().getTime());
        }

        /**
         * True when this period is the open-ended last one, the old period is the open-started
         * first one, or the old period starts before this one ends, meaning the old one cannot
         * come after it in the list.
         */
        public boolean replaces(CommitmentPeriod oldPeriod)
        {
            final Time newEndTime = getEndEdge().getTime();
            final Time oldStartTime = oldPeriod.getStartEdge().getTime();
            return null == newEndTime || null == oldStartTime || oldStartTime.compareTo(newEndTime) < 0;
        }

        @Override
        public String toString()
        {
            return "{CommitmentPeriod" +
                    " start:" + m_startCommitmentEdge +
                    " end:" + m_endCommitmentEdge +
                    "}";
        }
    }
}
