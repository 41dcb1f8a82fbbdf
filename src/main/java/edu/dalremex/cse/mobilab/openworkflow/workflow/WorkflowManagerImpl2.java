/*
 * Turns workflow problems into allocated tasks. addProblem creates and starts one WorkspaceImpl2
 * per problem. The workspace grows a task supergraph from fragments received for its partial
 * conditions and tracks which service tasks hosts currently offer. It restarts an incremental
 * search whenever that set of offered service tasks changes. Once the search yields an Answer, it
 * stops collecting fragments, makes an AllocationInfo per answer task node, and sends allocation
 * requests for tasks whose parent tasks are DONE, with workflow status updates marking tasks DONE.
 * Workspaces share the manager's queryables, executor, thread checker and listener set, and all
 * state sits in unsynchronized collections reached after thread-checker calls.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.comm.FragmentQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.comm.TaskAvailabilityQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.TravelRouteQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.WorkflowStatusQueryable;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationStatus;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TaskAvailability;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteDirectQueryable;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.Answer;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.NodeId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.Search;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.Supergraph;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.SupergraphImpl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class WorkflowManagerImpl2 implements WorkflowManager
{

   /**
    * Used as the child-task segment of execution data names built for final condition nodes, which
    * have no consuming task node in the answer; see buildSubscriptionMaps.
    */
   private static final String TERMINAL_PSEUDOTASK_ID = "TERMINAL";

   /**
    * Result of addHostCount: ADD when a host key is newly created, REMOVE when its count reaches
    * zero and the key is dropped, NO_CHANGE when an existing key keeps a non-zero count.
    */
   private static enum ChangeType
   {
      ADD, REMOVE, NO_CHANGE
   }


   /**
    * Collaborators shared by every workspace this manager creates; each is assigned once in the
    * constructor.
    */
   private final FragmentQueryable m_fragmentQueryable;
   private final TaskAvailabilityQueryable m_taskAvailabilityQueryable;
   private final TravelRouteQueryable m_travelRouteQueryable;
   private final WorkflowStatusQueryable m_workflowStatusQueryable;
   private final Search.Factory m_searchFactory;
   private final Executor m_executor;
   private final ThreadChecker m_threadChecker;
   private final Logger m_logger;


   /**
    * Insertion-ordered, so manager listeners are called in registration order.
    */
   private final Set<Listener> m_listeners = new LinkedHashSet<Listener>();
   /**
    * Workspaces still in progress; a workspace removes itself once all its allocations are DONE,
    * so dispose only reaches unfinished ones.
    */
   private final Set<WorkspaceImpl2> m_workspaces = new LinkedHashSet<WorkspaceImpl2>();

   /**
    * Checks all eight dependencies before storing them; no subscriptions start here, they begin
    * per workspace in addProblem.
    */
   public WorkflowManagerImpl2(FragmentQueryable fragmentQueryable, TaskAvailabilityQueryable taskAvailabilityQueryable,
                               TravelRouteQueryable travelRouteQueryable, WorkflowStatusQueryable workflowStatusQueryable,
                               Search.Factory searchFactory, Executor executor, ThreadChecker threadChecker,
                               Logger logger)
   {
      Require.neqNull(fragmentQueryable, "fragmentQueryable");
      Require.neqNull(taskAvailabilityQueryable, "taskAvailabilityQueryable");
      Require.neqNull(travelRouteQueryable, "travelRouteQueryable");
      Require.neqNull(workflowStatusQueryable, "workflowStatusQueryable");
      Require.neqNull(searchFactory, "searchFactory");
      Require.neqNull(executor, "executor");
      Require.neqNull(threadChecker, "threadChecker");
      Require.neqNull(logger, "logger");

      m_fragmentQueryable = fragmentQueryable;
      m_taskAvailabilityQueryable = taskAvailabilityQueryable;
      m_travelRouteQueryable = travelRouteQueryable;
      m_workflowStatusQueryable = workflowStatusQueryable;
      m_searchFactory = searchFactory;
      m_executor = executor;
      m_threadChecker = threadChecker;
      m_logger = logger;
   }

   /**
    * Stops each live workspace, dropping its remaining subscriptions; m_workspaces and m_listeners
    * are left as they are.
    */
   public void dispose()
   {
      m_threadChecker.requireIsCorrectThread();
      for (WorkspaceImpl2 workspace : m_workspaces)
      {
         workspace.stop();
      }
   }

   @Override
   public void addListener(Listener listener)
   {
      m_threadChecker.requireIsCorrectThread();
      Require.neqNull(listener, "listener");
      Require.eqFalse(m_listeners.contains(listener), "m_listeners.contains(listener)");

      m_listeners.add(listener);
      for (WorkspaceImpl2 workspace : m_workspaces)
      {
         listener.handleWorkspaceCreated(workspace);
      }
   }

   @Override
   public void removeListener(Listener listener)
   {
      m_threadChecker.requireIsCorrectThread();
      Require.neqNull(listener, "listener");
      Require.eqTrue(m_listeners.contains(listener), "m_listeners.contains(listener)");

      m_listeners.remove(listener);
   }

   @Override
   public Workspace addProblem(Specification specification, WorkflowId workflowId,
                               WorkflowAllocationHelper workflowAllocationHelper)
   {
      m_threadChecker.requireIsCorrectThread();
      Require.neqNull(specification, "specification");
      Require.neqNull(workflowId, "workflowId");
      Require.neqNull(workflowAllocationHelper, "workflowAllocationHelper");

      m_logger.info("WorkflowManagerImpl2: Problem " + workflowId + " added. " + specification);

      final WorkspaceImpl2 workspace = new WorkspaceImpl2(specification, workflowId, workflowAllocationHelper);
      m_workspaces.add(workspace);
      for (Listener listener : m_listeners)
      {
         listener.handleWorkspaceCreated(workspace);
      }

      workspace.start();

      return workspace;
   }

   /**
    * State for one workflow problem, in three phases set by two flags: collecting (m_bSolved
    * false), where fragments grow m_taskSupergraph and availability changes restart the search;
    * allocating (m_bSolved true, m_bAllocated false), where requests are sent; and done
    * (m_bAllocated true), where status and availability updates are ignored.
    */
   public class WorkspaceImpl2 implements Workspace
   {
      private final Specification m_specification;
      private final WorkflowId m_workflowId;
      private final WorkflowAllocationHelper m_workflowAllocationHelper;

      private final Set<WorkflowManager.Workspace.Listener> m_workspaceListeners =
            new LinkedHashSet<WorkflowManager.Workspace.Listener>();

      /**
       * Partial conditions already subscribed for fragments; blocks duplicate subscriptions and
       * drives unsubscribeForAllFragments.
       */
      private final Set<PartialCondition> m_subscribedPartialConditions = new LinkedHashSet<PartialCondition>();
      /**
       * Tasks already subscribed for availability; the same role for task availability
       * subscriptions.
       */
      private final Set<Task> m_subscribedTasks = new LinkedHashSet<Task>();

      /**
       * Service invocation statuses per host, kept current from workflow status updates.
       */
      private final Map<HostId, Set<ServiceInvocationStatus>> m_hostIdToServiceInvocationStatusMap =
            new LinkedHashMap<HostId, Set<ServiceInvocationStatus>>();
      /**
       * Current availabilities per offered service task. Only its key set feeds the search: a
       * search is rebuilt when a key appears or disappears, not when availabilities under an
       * existing key change.
       */
      private final Map<Task, Set<TaskAvailability>>  m_serviceTaskToTaskAvailabilitiesMap =
            new LinkedHashMap<Task, Set<TaskAvailability>>();
      /**
       * Number of current availabilities per host, summed over tasks; decides when travel route
       * subscriptions start (count leaves zero) and end (count returns to zero).
       */
      private final Map<HostId, Integer> m_hostIdToTaskAvailabilityCount = new LinkedHashMap<HostId, Integer>();
      /**
       * One travel route cache per host with a non-zero availability count, also used as that
       * host's route subscription listener.
       */
      private final Map<HostId, HostTravelRouteInfo> m_hostIdToHostTravelRouteInfoMap =
            new LinkedHashMap<HostId, HostTravelRouteInfo>();

      /**
       * Two-way index between allocatables and their hosts; addTaskAllocatable and
       * removeTaskAllocatable keep both maps in step.
       */
      private final Map<TaskAvailabilityQueryable.TaskAllocatable, HostId> m_taskAllocatableToHostIdMap =
            new LinkedHashMap<TaskAvailabilityQueryable.TaskAllocatable, HostId>();
      private final Map<HostId, Set<TaskAvailabilityQueryable.TaskAllocatable>> m_hostIdToTaskAllocatableMap =
            new LinkedHashMap<HostId, Set<TaskAvailabilityQueryable.TaskAllocatable>>();


      /**
       * Built in start(); null before that.
       */
      private Supergraph m_taskSupergraph;

      /**
       * Set when a search answer is accepted; from then on fragments are ignored and no new search
       * is started.
       */
      private boolean m_bSolved;
      /**
       * Current incremental search, or null when none runs; the increment runnable reads this
       * field each time, so a replacement is what the next queued increment advances.
       */
      private Search m_search;

      /**
       * Set once every AllocationInfo is DONE; afterwards status and availability updates return
       * early.
       */
      private boolean m_bAllocated;
      private Answer m_answer;
      /**
       * Bumped by each allocation pass after an answer exists; reply listeners compare it with the
       * value captured when their request was sent.
       */
      private int m_nAllocationStateCounter;
      /**
       * Allocation records keyed by task instance id for status updates;
       * m_nodeIdToAllocationInfoMap holds the same objects keyed by answer node id for parent
       * lookups.
       */
      private final Map<TaskInstanceId, AllocationInfo> m_taskInstanceIdToAllocationInfoMap =
            new LinkedHashMap<TaskInstanceId, AllocationInfo>();
      private final Map<NodeId, AllocationInfo> m_nodeIdToAllocationInfoMap = new LinkedHashMap<NodeId, AllocationInfo>();

      /**
       * Only stores the inputs; subscriptions begin in start().
       */
      public WorkspaceImpl2(Specification specification, WorkflowId workflowId,
                            WorkflowAllocationHelper workflowAllocationHelper)
      {
         Require.neqNull(specification, "specification");
         Require.neqNull(workflowId, "workflowId");
         Require.neqNull(workflowAllocationHelper, "workflowAllocationHelper");

         m_specification = specification;
         m_workflowId = workflowId;
         m_workflowAllocationHelper = workflowAllocationHelper;
      }

      public Specification getSpecification()
      {
         return m_specification;
      }

      public WorkflowId getWorkflowId()
      {
         return m_workflowId;
      }

      public void addListener(WorkflowManager.Workspace.Listener listener)
      {
         m_threadChecker.requireIsCorrectThread();
         Require.neqNull(listener, "listener");
         Require.eqFalse(m_workspaceListeners.contains(listener), "m_workspaceListeners.contains(listener)");

         m_workspaceListeners.add(listener);
      }

      public void removeListener(WorkflowManager.Workspace.Listener listener)
      {
         m_threadChecker.requireIsCorrectThread();
         Require.neqNull(listener, "listener");
         Require.eqTrue(m_workspaceListeners.contains(listener), "m_workspaceListeners.contains(listener)");

         m_workspaceListeners.remove(listener);
      }

      /**
       * Returns null until start() has run.
       */
      public Supergraph getTaskSupergraph()
      {
         return m_taskSupergraph;
      }

      /**
       * Must run once before any callback arrives, since the callbacks use m_taskSupergraph.
       */
      public void start()
      {
         m_taskSupergraph = new SupergraphImpl(m_specification);

         // Fragment collection is seeded from the initial partial conditions here and from the
         // final ones in the next loop.
         for (NodeId nodeId : m_taskSupergraph.getInitialPartialConditionNodeIds())
         {
            final Supergraph.PartialConditionNode partialConditionNode =
                  m_taskSupergraph.getNodeById(nodeId, Supergraph.PartialConditionNode.class);
            subscribeForFragments(partialConditionNode.getPartialCondition());
         }
         for (NodeId nodeId : m_taskSupergraph.getFinalPartialConditionNodeIds())
         {
            final Supergraph.PartialConditionNode partialConditionNode =
                  m_taskSupergraph.getNodeById(nodeId, Supergraph.PartialConditionNode.class);
            subscribeForFragments(partialConditionNode.getPartialCondition());
         }

         // Status and allocatable subscriptions last until stop() or completion in
         // handleAllocationStateChange.
         m_workflowStatusQueryable.subscribeWorkflowStatus(m_workflowId, m_workflowStatusQueryableListener);
         m_taskAvailabilityQueryable.subscribeTaskAllocatables(m_taskAllocatableListener);
      }


      /**
       * Subscribes at most once per partial condition; repeat calls, such as from newly colored
       * nodes in handleFragment, do nothing.
       */
      private void subscribeForFragments(PartialCondition partialCondition)
      {
         if (!m_subscribedPartialConditions.contains(partialCondition))
         {
            m_logger.debug("WorkflowManagerImpl2: Subscribing to fragments for " + partialCondition + ".");

            m_subscribedPartialConditions.add(partialCondition);
            m_fragmentQueryable.subscribeFragmentsWithPartialCondition(partialCondition, m_fragmentQueryableListener);
         }
      }

      /**
       * Fragment subscriptions are skipped when solved because allocateSolution already removed
       * them; the other subscriptions are dropped here.
       */
      private void stop()
      {
         if (!m_bSolved)
         {
            unsubscribeForAllFragments();
         }
         unsubscribeForAllTaskAvailability();
         unsubscribeForAllTravelRoutes();
         m_workflowStatusQueryable.unsubscribeWorkflowStatus(m_workflowId, m_workflowStatusQueryableListener);
         m_taskAvailabilityQueryable.unsubscribeTaskAllocatables(m_taskAllocatableListener);
      }

      /**
       * m_subscribedPartialConditions is not cleared, so it still blocks resubscribing the same
       * conditions afterwards.
       */
      private void unsubscribeForAllFragments()
      {
         for (PartialCondition subscribedPartialCondition : m_subscribedPartialConditions)
         {
            m_fragmentQueryable.unsubscribeFragmentsWithPartialCondition(subscribedPartialCondition,
                                                                         m_fragmentQueryableListener);
         }
      }


      /**
       * Adds the fragment's tasks to the supergraph, which reports newly colored nodes and new
       * red-and-green nodes through the two output sets. Newly colored partial condition nodes
       * widen fragment collection to their conditions, and any new red-and-green node causes
       * availability subscription for all red-and-green tasks.
       */
      private void handleFragment(Fragment fragment)
      {
         m_threadChecker.requireIsCorrectThread();

         // After an answer is accepted the supergraph no longer changes, so late fragments are
         // dropped.
         if (m_bSolved)
         {
            return;
         }

         m_logger.debug("WorkflowManagerImpl2: Handling fragment " + fragment + ".");

         final Set<NodeId> newColoredNodeIds = new LinkedHashSet<NodeId>();
         final Set<NodeId> newRedAndGreedNodeIds = new LinkedHashSet<NodeId>();
         // Both sets collect results across all tasks of the fragment before anything is
         // subscribed.
         for (Task task : fragment.getTasks())
         {
            m_taskSupergraph.addTask(task, newColoredNodeIds, newRedAndGreedNodeIds);
         }

         for (NodeId newColoredNodeId : newColoredNodeIds)
         {
            final Supergraph.SupergraphNode supergraphNode =
                  m_taskSupergraph.getNodeById(newColoredNodeId, Supergraph.SupergraphNode.class);
            // Only partial condition nodes lead to fragment subscriptions; other colored node
            // types are skipped.
            if (supergraphNode instanceof Supergraph.PartialConditionNode)
            {
               Supergraph.PartialConditionNode partialConditionNode = (Supergraph.PartialConditionNode)supergraphNode;
               subscribeForFragments(partialConditionNode.getPartialCondition());
            }
         }

         if (!newRedAndGreedNodeIds.isEmpty())
         {
            // Walks the whole red-and-green task set, not just the new nodes;
            // subscribeForTaskAvailability skips tasks already subscribed.
            for (Task task : m_taskSupergraph.getRedAndGreenTasks())
            {
               subscribeForTaskAvailability(task);
            }
         }
      }

      /**
       * Subscribes at most once per task; updates arrive through m_taskAvailabilityListener into
       * updateTaskAvailability.
       */
      private void subscribeForTaskAvailability(Task task)
      {
         if (!m_subscribedTasks.contains(task))
         {
            m_logger.debug("WorkflowManagerImpl2: Subscribing to task availability for " + task.toCompactString() + ".");

            m_subscribedTasks.add(task);
            m_taskAvailabilityQueryable.subscribeTaskAvailability(task, m_taskAvailabilityListener);
         }
      }

      /**
       * Tasks stay in m_subscribedTasks after this.
       */
      private void unsubscribeForAllTaskAvailability()
      {
         for (Task task : m_subscribedTasks)
         {
            m_taskAvailabilityQueryable.unsubscribeTaskAvailability(task, m_taskAvailabilityListener);
         }
      }

      /**
       * Applies an availability delta, removals before additions, so an availability listed in
       * both old and new ends up present. Per-host counts are collected into a local delta and
       * applied afterwards by subscribeForTravelRoutes.
       */
      private void updateTaskAvailability(Set<TaskAvailability> oldTaskAvailabilities,
                                          Set<TaskAvailability> newTaskAvailabilities)
      {
         m_threadChecker.requireIsCorrectThread();

         // Once allocation has completed, availability no longer matters, so the delta is not even
         // recorded.
         if (m_bAllocated)
         {
            // TODO: Other checks can be added here.
            return;
         }

         m_logger.debug("WorkflowManagerImpl2: Task availability update: old:" + oldTaskAvailabilities +
                              " new:" + newTaskAvailabilities + ".");


         // Net change per host for this update only. Example: an availability on host H listed in
         // both old and new gives -1 then +1; the entry returns to zero and is removed, so H's
         // travel route subscription is left alone.
         final Map<HostId, Integer> hostIdToTaskAvailabilityChange = new LinkedHashMap<HostId, Integer>();

         // True when a service task gains its first or loses its last availability, i.e. the key
         // set of m_serviceTaskToTaskAvailabilitiesMap changed.
         boolean bKeyChange = false;
         if (null != oldTaskAvailabilities)
         {
            for (TaskAvailability oldTaskAvailability : oldTaskAvailabilities)
            {
               final Task serviceTask = oldTaskAvailability.getServiceTask();
               Set<TaskAvailability> taskAvailabilities = m_serviceTaskToTaskAvailabilitiesMap.get(serviceTask);
               if (null == taskAvailabilities)
               {
                  // We have not subscribed for this task availability
                  Assert.statementNeverExecuted();
               }
               else
               {
                  // The local delta may go negative; addHostCount stores any non-zero value.
                  addHostCount(hostIdToTaskAvailabilityChange, oldTaskAvailability.getHostId(), -1);

                  taskAvailabilities.remove(oldTaskAvailability);
                  // The key is dropped when its set empties, so stored sets are never empty and
                  // the key set means "offered by at least one host".
                  if (taskAvailabilities.isEmpty())
                  {
                     m_serviceTaskToTaskAvailabilitiesMap.remove(serviceTask);
                     bKeyChange = true;
                  }
               }
            }
         }

         if (null != newTaskAvailabilities)
         {
            for (TaskAvailability newTaskAvailability : newTaskAvailabilities)
            {
               final Task serviceTask = newTaskAvailability.getServiceTask();
               Set<TaskAvailability> taskAvailabilities = m_serviceTaskToTaskAvailabilitiesMap.get(serviceTask);
               // First availability for a service task creates its set and counts as a key change.
               if (null == taskAvailabilities)
               {
                  taskAvailabilities = new LinkedHashSet<TaskAvailability>();
                  m_serviceTaskToTaskAvailabilitiesMap.put(serviceTask, taskAvailabilities);
                  bKeyChange = true;
               }

               taskAvailabilities.add(newTaskAvailability);
               addHostCount(hostIdToTaskAvailabilityChange, newTaskAvailability.getHostId(), 1);
            }
         }

         // After solving, a key change only updates bookkeeping; m_bSolved blocks a new search.
         if (bKeyChange && !m_bSolved)
         {
            // The search input is built from the specification plus only the currently offered
            // service tasks, not from the fragment supergraph.
            SupergraphImpl serviceSupergraph = new SupergraphImpl(m_specification); // TODO: Deep-copy m_taskSupergraph.
            final Set<NodeId> newColoredNodeIds = new LinkedHashSet<NodeId>();
            final Set<NodeId> newRedAndGreedNodeIds = new LinkedHashSet<NodeId>();
            for (Task serviceTask : m_serviceTaskToTaskAvailabilitiesMap.keySet())
            {
               serviceSupergraph.addTask(serviceTask, newColoredNodeIds, newRedAndGreedNodeIds);
            }

            // An unsolvable set leaves any running search untouched.
            if (serviceSupergraph.isSolvable())
            {
               if (null == m_search)
               {
                  m_logger.debug("WorkflowManagerImpl2: State search initialized.");
               }
               else
               {
                  m_logger.debug("WorkflowManagerImpl2: State search restarted.");
               }
               // Replacing m_search and queuing one increment starts the search loop; the runnable
               // requeues itself until the search completes.
               m_search = m_searchFactory.createSearch(serviceSupergraph);
               m_executor.execute(m_searchIncrementRunnable);
            }
         }

         // Travel route subscriptions follow the updated host counts.
         subscribeForTravelRoutes(hostIdToTaskAvailabilityChange);

         // New availability can unblock pending allocations, so the allocation pass reruns; it
         // returns at once if no answer exists yet.
         handleAllocationStateChange();
      }


      /**
       * Adds nAmount to a host's count and drops the key at zero, so the map only holds non-zero
       * counts. Example: absent plus 1 gives 1 and ADD; 1 plus 1 gives 2 and NO_CHANGE; 2 minus 2
       * gives 0, key removed, REMOVE. Absent plus -1 gives -1, stored, and ADD.
       */
      private ChangeType addHostCount(Map<HostId, Integer> hostIdToCount, HostId hostId, int nAmount)
      {
         Require.neqNull(hostIdToCount, "hostIdToCount");
         Require.neqNull(hostId, "hostId");
         Require.neqZero(nAmount, "nAmount");

         Integer count = hostIdToCount.get(hostId);
         // An absent key counts as zero; the original null is kept to tell ADD from NO_CHANGE.
         int nCount = null == count ? 0 : count;

         nCount += nAmount;
         if (0 == nCount)
         {
            hostIdToCount.remove(hostId);
            return ChangeType.REMOVE;
         }
         else
         {
            hostIdToCount.put(hostId, nCount);
            return
                  null == count ? ChangeType.ADD : ChangeType.NO_CHANGE;
         }
      }

      /**
       * Folds the per-update deltas into m_hostIdToTaskAvailabilityCount. A host whose key appears
       * gets a new HostTravelRouteInfo, stored and subscribed; a host whose count returns to zero
       * has its info removed and unsubscribed, keeping the route cache map in step with hosts
       * holding a non-zero count.
       */
      private void subscribeForTravelRoutes(Map<HostId, Integer> hostIdToTaskAvailabilityChange)
      {
         for (Map.Entry<HostId, Integer> entry : hostIdToTaskAvailabilityChange.entrySet())
         {
            final HostId hostId = entry.getKey();
            // Delta values are never zero because addHostCount drops zero entries, which keeps its
            // neqZero check satisfied.
            final ChangeType changeType = addHostCount(m_hostIdToTaskAvailabilityCount, hostId, entry.getValue());

            if (ChangeType.ADD.equals(changeType))
            {
               final HostTravelRouteInfo hostTravelRouteInfo = new HostTravelRouteInfo();
               m_hostIdToHostTravelRouteInfoMap.put(hostId, hostTravelRouteInfo);
               m_travelRouteQueryable.subscribeTravelRoutes(hostId, hostTravelRouteInfo);
            }
            else if (ChangeType.REMOVE.equals(changeType))
            {
               // An info must exist for any host whose count reaches zero, since it was created
               // when the key first appeared.
               final HostTravelRouteInfo hostTravelRouteInfo = m_hostIdToHostTravelRouteInfoMap.remove(hostId);
               Assert.neqNull(hostTravelRouteInfo, "hostTravelRouteInfo");
               m_travelRouteQueryable.unsubscribeTravelRoutes(hostId, hostTravelRouteInfo);
            }
         }
      }

      /**
       * Leaves both maps filled; runs only when the workspace stops or completes.
       */
      private void unsubscribeForAllTravelRoutes()
      {
         for (Map.Entry<HostId, HostTravelRouteInfo> entry : m_hostIdToHostTravelRouteInfoMap.entrySet())
         {
            m_travelRouteQueryable.unsubscribeTravelRoutes(entry.getKey(), entry.getValue());
         }
      }


      /**
       * Runs one search increment per executor task and requeues itself while the result is
       * INCOMPLETE, spreading a long search over many executor tasks.
       */
      private final Runnable m_searchIncrementRunnable = new Runnable() {
         @Override
         public void run()
         {
            m_threadChecker.requireIsCorrectThread();

            // A null m_search means the search finished, so the chain ends.
            if (null == m_search)
            {
               return;
            }

            if (Search.Result.INCOMPLETE == m_search.search())
            {
               m_executor.execute(m_searchIncrementRunnable);
            }
            else
            {
               final Answer answer = m_search.getAnswer();
               // Cleared before allocation so later queued increments stop, and a search with no
               // answer simply ends; a later key change can start another.
               m_search = null;
               if (null != answer)
               {
                  allocateSolution(answer);
               }
            }
         }
      };

      /**
       * Commits to the answer: fragment subscriptions end, the helper is told allocation begins,
       * and each answer task node gets an AllocationInfo in NEEDS_PREREQUISITES state with an
       * instance id from the node id's text and data maps from buildSubscriptionMaps. The first
       * allocation pass then runs.
       */
      private void allocateSolution(Answer answer)
      {
         m_logger.debug("WorkflowManagerImpl2: Answer found. Entering allocation phase.");

         // Set first so the allocation pass at the end is not skipped and fragments arriving later
         // are ignored.
         m_bSolved = true;

         unsubscribeForAllFragments();

         m_answer = answer;
         m_workflowAllocationHelper.beginAllocation();

         // Shared across all task nodes so the Asserts in buildSubscriptionMaps see names from
         // every task; here the sets are only logged.
         final Set<ExecutionDataName> initialExecutionDataNames = new LinkedHashSet<ExecutionDataName>();
         final Set<ExecutionDataName> terminalExecutionDataNames = new LinkedHashSet<ExecutionDataName>();


         for (NodeId taskNodeId : answer.getTaskNodeIds())
         {
            final Map<ExecutionDataName, ParameterName> inputSubscriptionNameToParameterNameMap =
                  new LinkedHashMap<ExecutionDataName, ParameterName>();
            final Map<ExecutionDataName, ParameterName> outputSubscriptionNameToParameterNameMap =
                  new LinkedHashMap<ExecutionDataName, ParameterName>();

            buildSubscriptionMaps(answer, initialExecutionDataNames, terminalExecutionDataNames, taskNodeId,
                                  inputSubscriptionNameToParameterNameMap, outputSubscriptionNameToParameterNameMap);

            final AllocationInfo allocationInfo =
                  new AllocationInfo(answer.getTaskByNodeId(taskNodeId), taskNodeId,
                                     new TaskInstanceIdImpl(taskNodeId.toString()),
                                     inputSubscriptionNameToParameterNameMap,
                                     outputSubscriptionNameToParameterNameMap);
            // Both maps get the same object so state changes are visible through either key.
            m_taskInstanceIdToAllocationInfoMap.put(allocationInfo.getTaskInstanceId(), allocationInfo);
            m_nodeIdToAllocationInfoMap.put(allocationInfo.getNodeId(), allocationInfo);
         }
         m_logger.debug("WorkflowManagerImpl2: initialExecutionDataNames:" + initialExecutionDataNames);
         m_logger.debug("WorkflowManagerImpl2: terminalExecutionDataNames:" + terminalExecutionDataNames);

         handleAllocationStateChange();
      }

      /**
       * One allocation pass, skipped before an answer and after completion. A record that is
       * neither DONE nor REQUEST_SENT is actionable when every parent task of every precondition
       * is DONE. If all records are DONE the workspace completes; otherwise at most one actionable
       * record gets a request, because of the break after sending.
       */
      private void handleAllocationStateChange()
      {
         if (!m_bSolved || m_bAllocated)
         {
            return;
         }

         // Counts passes so a failure reply can tell whether any pass ran since its request was
         // sent.
         m_nAllocationStateCounter++;

         boolean bAllDone = true;
         List<AllocationInfo> actionableAllocationInfos = new LinkedList<AllocationInfo>();
         for (AllocationInfo allocationInfo : m_taskInstanceIdToAllocationInfoMap.values())
         {
            if (AllocationInfo.State.DONE.equals(allocationInfo.getState()))
            {
               continue;
            }

            bAllDone = false;

            // An outstanding request keeps the record pending but not actionable.
            if (AllocationInfo.State.REQUEST_SENT.equals(allocationInfo.getState()))
            {
               continue;
            }

            boolean bHasUnfinishedParent = false;
            // The start time is recomputed from scratch each pass; a task with no parent tasks
            // keeps a null start time.
            allocationInfo.setStartTime(null);
            final Set<NodeId> preconditionNodeIds = m_answer.getPreconditionNodeIdsForTask(allocationInfo.getNodeId());
            for (NodeId preconditionNodeId : preconditionNodeIds)
            {
               Set<NodeId> parentTaskNodeIds = m_answer.getParents(preconditionNodeId);
               for (NodeId parentTaskNodeId : parentTaskNodeIds)
               {
                  final AllocationInfo parentAllocationInfo = m_nodeIdToAllocationInfoMap.get(parentTaskNodeId);
                  // One unfinished parent is enough; both loops break out early and the record is
                  // not actionable this pass.
                  if (!AllocationInfo.State.DONE.equals(parentAllocationInfo.getState()))
                  {
                     bHasUnfinishedParent = true;
                     break;
                  }
                  // The first DONE parent's end time seeds the value and each further parent is
                  // merged through Time.max.
                  allocationInfo.setStartTime(null == allocationInfo.getStartTime() ?
                              parentAllocationInfo.getEndTime() :
                              allocationInfo.getStartTime().max(parentAllocationInfo.getEndTime()));
               }

               if (bHasUnfinishedParent)
               {
                  break;
               }
            }

            if (!bHasUnfinishedParent)
            {
               actionableAllocationInfos.add(allocationInfo);
            }
         }

         // Completion drops every remaining subscription, removes the workspace from the manager
         // so dispose skips it, and reports handleProblemCompleted to each manager listener.
         if (bAllDone)
         {
            m_logger.debug("WorkflowManagerImpl2: Allocation complete.");
            m_bAllocated = true;
            unsubscribeForAllTaskAvailability();
            unsubscribeForAllTravelRoutes();
            m_workflowStatusQueryable.unsubscribeWorkflowStatus(m_workflowId, m_workflowStatusQueryableListener);
            m_taskAvailabilityQueryable.unsubscribeTaskAllocatables(m_taskAllocatableListener);

            m_workspaces.remove(this);

            for (WorkflowManager.Listener listener : m_listeners)
            {
               listener.handleProblemCompleted(this);
            }
         }
         else
         {
            for (AllocationInfo allocationInfo : actionableAllocationInfos)
            {
               // Allocation works on the specialized task from the answer; availabilities are
               // found through service tasks that bind to it.
               final Task specializedServiceTask = allocationInfo.getTask();
               Set<TaskAvailability> taskAvailabilities = null;
               // If several service tasks bind to the specialized task, the last matching entry in
               // map order is used. Without any match the task is skipped for this pass.
               for (Map.Entry<Task, Set<TaskAvailability>> entry : m_serviceTaskToTaskAvailabilitiesMap.entrySet())
               {
                  if (null != entry.getKey().calculateBindingTo(specializedServiceTask))
                  {
                     taskAvailabilities = entry.getValue();
                  }
               }
               if (null == taskAvailabilities)
               {
                  continue;
               }

               // The helper chooses host, time period and location from the matching
               // availabilities, the computed start time and the per-host travel route caches; a
               // null result leaves the task pending for a later pass.
               final TaskConstraint taskConstraint =
                     m_workflowAllocationHelper.getConstraint(specializedServiceTask, allocationInfo.getStartTime(),
                                                              taskAvailabilities, m_hostIdToHostTravelRouteInfoMap);
               if (null == taskConstraint)
               {
                  // TODO: Indicate failure.
                  continue;
               }
               // A constraint naming a host with no known allocatable also leaves the task
               // pending.
               final Set<TaskAvailabilityQueryable.TaskAllocatable> taskAllocatables =
                     m_hostIdToTaskAllocatableMap.get(taskConstraint.getHostId());
               if (null == taskAllocatables)
               {
                  // TODO: Indicate failure.
                  continue;
               }
               // Stored sets are never empty because removeTaskAllocatable drops a host once its
               // set empties.
               Assert.eqFalse(taskAllocatables.isEmpty(), "taskAllocatables.isEmpty()");
               final TaskAvailabilityQueryable.TaskAllocatable taskAllocatable =
                     taskAllocatables.iterator().next();  // TODO: Needs improvement.
               final AllocatableTaskImpl allocatableTask =
                     new AllocatableTaskImpl(m_workflowId, allocationInfo.getTaskInstanceId(),
                                             allocationInfo.getTask(), taskConstraint.getTimePeriod(),
                                             taskConstraint.getLocation(), taskConstraint.getHostId(),
                                             allocationInfo.getInputSubscriptionNameToParameterNameMap(),
                                             allocationInfo.getOutputSubscriptionNameToParameterNameMap());
               m_logger.debug("WorkflowManagerImpl2: Sending allocation request " + allocatableTask.toCompactString() +
                                    ".");

               // Snapshot of the pass counter at send time, compared inside the reply.
               final int nSendStateCounter = m_nAllocationStateCounter;
               // Set before allocate so later passes skip the task while the request is
               // outstanding.
               allocationInfo.setState(AllocationInfo.State.REQUEST_SENT);
               taskAllocatable.allocate(allocatableTask,
                                        new ReplyListener<Nothing>()
                                        {
                                           @Override
                                           public void replyNotification(ReplyStatus replyStatus, Object replyDetail,
                                                                         Object extra)
                                           {
                                              m_logger.debug("WorkflowManagerImpl2: Allocation request completed " +
                                                                   "with status " + replyStatus.formatWithDetail(replyDetail) +
                                                                   " for " + allocatableTask.toCompactString() + ".");

                                              // A successful reply leaves the record in
                                              // REQUEST_SENT; it becomes DONE only through
                                              // updateWorkflowStatus.
                                              if (ReplyStatus.SUCCEEDED.equals(replyStatus))
                                              {
                                                 // TODO: Set state to DONE when we get service running message. Also check that that service instance id is as expected.
                                              }
                                              else
                                              {
                                                 // On failure the record becomes actionable again. A
                                                 // new pass runs only if other passes happened since
                                                 // the send; otherwise the retry waits for the next
                                                 // event that triggers a pass.
                                                 allocationInfo.setState(AllocationInfo.State.NEEDS_PREREQUISITES);
                                                 if (nSendStateCounter != m_nAllocationStateCounter)
                                                 {
                                                    handleAllocationStateChange();
                                                 }
                                              }
                                           }
                                        }, null);

               // Pick the first alloctable task for now.
               break;
            }

         }
      }

      /**
       * Names the data links of one task node as workflowId.conditionNodeId.consumerTaskNodeId.
       * Preconditions are numbered 0, 1, ... in answer order and become input parameters, except
       * initial conditions, which go to the shared initial set but still use up a number. Example:
       * preconditions A (initial) then B give no input for A and B mapped to parameter 1.
       */
      private void buildSubscriptionMaps(Answer answer, Set<ExecutionDataName> initialExecutionDataNames,
                                         Set<ExecutionDataName> terminalExecutionDataNames, NodeId taskNodeId,
                                         Map<ExecutionDataName, ParameterName> inputSubscriptionNameToParameterNameMap,
                                         Map<ExecutionDataName, ParameterName> outputSubscriptionNameToParameterNameMap)
      {
         int nPreconditionId = 0;
         for (NodeId conditionNodeId : answer.getPreconditionNodeIdsForTask(taskNodeId))
         {
            ExecutionDataName executionDataName =
                  new ExecutionDataNameImpl(m_workflowId + "." + conditionNodeId + "." + taskNodeId);
            ParameterName parameterName = new ParameterNameImpl(nPreconditionId);
            // The Asserts require every generated name to be new in the set or map it goes into.
            if (answer.isInitialConditionNodeId(conditionNodeId))
            {
               Assert.eqFalse(initialExecutionDataNames.contains(executionDataName),
                              "initialExecutionDataNames.contains(executionDataName)");
               initialExecutionDataNames.add(executionDataName);
            }
            else
            {
               Assert.eqFalse(inputSubscriptionNameToParameterNameMap.containsKey(executionDataName),
                              "inputSubscriptionNameToParameterNameMap.containsKey(executionDataName)");
               inputSubscriptionNameToParameterNameMap.put(executionDataName, parameterName);
            }
            nPreconditionId++;
         }
         int nPostconditionId = 0;
         // Each postcondition gets one parameter number shared by all its child links. Example:
         // postcondition C with children X and Y maps both workflowId.C.X and workflowId.C.Y to
         // parameter 0, and the next postcondition uses 1.
         for (NodeId conditionNodeId : answer.getPostconditionNodeIdsForTask(taskNodeId))
         {
            for (NodeId childTaskNodeId : answer.getChildTaskNodeIds(conditionNodeId))
            {
               ExecutionDataName executionDataName =
                     new ExecutionDataNameImpl(m_workflowId + "." + conditionNodeId + "." + childTaskNodeId);
               ParameterName parameterName = new ParameterNameImpl(nPostconditionId);
               Assert.eqFalse(outputSubscriptionNameToParameterNameMap.containsKey(executionDataName),
                              "outputSubscriptionNameToParameterNameMap.containsKey(executionDataName)");
               outputSubscriptionNameToParameterNameMap.put(executionDataName, parameterName);
            }
            // A final postcondition also yields a terminal name, using TERMINAL_PSEUDOTASK_ID as
            // the consumer; it still takes only the one parameter number.
            if (answer.isFinalConditionNodeId(conditionNodeId))
            {
               ExecutionDataName executionDataName =
                     new ExecutionDataNameImpl(m_workflowId + "." + conditionNodeId + "." + TERMINAL_PSEUDOTASK_ID);
               Assert.eqFalse(terminalExecutionDataNames.contains(executionDataName),
                              "terminalExecutionDataNames.contains(executionDataName)");
               terminalExecutionDataNames.add(executionDataName);
            }
            nPostconditionId++;
         }
      }

      /**
       * Kept in a field so the same instance is passed to both subscribe and unsubscribe; it
       * forwards status updates into this workspace.
       */
      private final WorkflowStatusQueryable.Listener m_workflowStatusQueryableListener =
            new WorkflowStatusQueryable.Listener()
            {
               @Override
               public void updateWorkflowStatus(HostId refreshHostId,
                                                Set<ServiceInvocationStatus> oldServiceInvocationStatuses,
                                                Set<ServiceInvocationStatus> newServiceInvocationStatuses)
               {
                  WorkspaceImpl2.this.updateWorkflowStatus(refreshHostId, oldServiceInvocationStatuses,
                                                           newServiceInvocationStatuses);
               }
            };

      /**
       * Maintains per-host invocation statuses and, for each newly reported status, marks the
       * matching allocation DONE with the end of its allocated time period, then reruns the
       * allocation pass.
       */
      private void updateWorkflowStatus(HostId refreshHostId,
                                        Set<ServiceInvocationStatus> oldServiceInvocationStatuses,
                                        Set<ServiceInvocationStatus> newServiceInvocationStatuses)
      {
         m_threadChecker.requireIsCorrectThread();

         if (m_bAllocated)
         {
            return;
         }

         m_logger.debug("WorkflowManagerImpl2: Workflow status update: refreshHostId:" + refreshHostId + " old:" +
                              oldServiceInvocationStatuses + " new:" + newServiceInvocationStatuses + ".");

         // A non-null refreshHostId drops that host's whole entry before the delta is applied, so
         // a refresh replaces the host's statuses instead of merging.
         if (null != refreshHostId)
         {
            m_hostIdToServiceInvocationStatusMap.remove(refreshHostId);
         }

         if (null != oldServiceInvocationStatuses)
         {
            for (ServiceInvocationStatus oldServiceInvocationStatus : oldServiceInvocationStatuses)
            {
               final HostId hostId = oldServiceInvocationStatus.getHostId();
               Set<ServiceInvocationStatus> serviceInvocationStatuses = m_hostIdToServiceInvocationStatusMap.get(hostId);
               if (null == serviceInvocationStatuses)
               {
                  // No statuses are recorded for this host
                  Assert.statementNeverExecuted();
               }
               else
               {
                  // Host entries are dropped once empty, as with the availability map.
                  serviceInvocationStatuses.remove(oldServiceInvocationStatus);
                  if (serviceInvocationStatuses.isEmpty())
                  {
                     m_hostIdToServiceInvocationStatusMap.remove(hostId);
                  }
               }
            }
         }

         if (null != newServiceInvocationStatuses)
         {
            for (ServiceInvocationStatus newServiceInvocationStatus : newServiceInvocationStatuses)
            {
               final HostId hostId = newServiceInvocationStatus.getHostId();
               Set<ServiceInvocationStatus> serviceInvocationStatuses = m_hostIdToServiceInvocationStatusMap.get(hostId);
               if (null == serviceInvocationStatuses)
               {
                  serviceInvocationStatuses = new LinkedHashSet<ServiceInvocationStatus>();
                  m_hostIdToServiceInvocationStatusMap.put(hostId, serviceInvocationStatuses);
               }

               serviceInvocationStatuses.add(newServiceInvocationStatus);

               // Lookup uses the task instance id that allocateSolution derived from the answer
               // node id; the Assert requires the status to belong to this workspace's
               // allocations.
               final AllocationInfo allocationInfo =
                     m_taskInstanceIdToAllocationInfoMap.get(newServiceInvocationStatus.getServiceAllocatableTask().getTaskInstanceId());
               Assert.neqNull(allocationInfo, "allocationInfo");
               // DONE plus the end time lets child tasks become actionable and take this end time
               // as their start.
               allocationInfo.setState(AllocationInfo.State.DONE);
               allocationInfo.setEndTime(newServiceInvocationStatus.getServiceAllocatableTask().getTimePeriod().getEndTime());
            }
         }

         handleAllocationStateChange();
      }

      /**
       * Kept in a field so the same instance serves subscribe and unsubscribe for every partial
       * condition.
       */
      private final FragmentQueryable.Listener m_fragmentQueryableListener =
            new FragmentQueryable.Listener()
            {
               @Override
               public void handleFragment(Fragment fragment)
               {
                  WorkspaceImpl2.this.handleFragment(fragment);
               }
            };

      /**
       * One shared instance for every task subscription, used again in
       * unsubscribeForAllTaskAvailability.
       */
      private final TaskAvailabilityQueryable.TaskAvailabilityListener m_taskAvailabilityListener =
            new TaskAvailabilityQueryable.TaskAvailabilityListener() {
               @Override
               public void updateTaskAvailability(Set<TaskAvailability> oldTaskAvailabilities,
                                                  Set<TaskAvailability> newTaskAvailabilities)
               {
                  WorkspaceImpl2.this.updateTaskAvailability(oldTaskAvailabilities, newTaskAvailabilities);
               }
            };

      /**
       * Kept in a field so start(), stop() and completion subscribe and unsubscribe the same
       * instance.
       */
      private final TaskAvailabilityQueryable.TaskAllocatableListener m_taskAllocatableListener =
            new TaskAvailabilityQueryable.TaskAllocatableListener() {
               @Override
               public void addTaskAllocatable(TaskAvailabilityQueryable.TaskAllocatable taskAllocatable,
                                              HostId hostId)
               {
                  WorkspaceImpl2.this.addTaskAllocatable(taskAllocatable, hostId);
               }

               @Override
               public void removeTaskAllocatable(TaskAvailabilityQueryable.TaskAllocatable taskAllocatable)
               {
                  WorkspaceImpl2.this.removeTaskAllocatable(taskAllocatable);
               }
            };

      /**
       * Records a new allocatable under its host in both indexes and reruns the allocation pass,
       * since a task whose constraint named this host may now be sendable. Registering the same
       * allocatable twice fails the Require check.
       */
      private void addTaskAllocatable(TaskAvailabilityQueryable.TaskAllocatable taskAllocatable,
                                      HostId hostId)
      {
         m_threadChecker.requireIsCorrectThread();
         Require.neqNull(taskAllocatable, "taskAllocatable");
         Require.neqNull(hostId, "hostId");
         Require.eqFalse(m_taskAllocatableToHostIdMap.containsKey(taskAllocatable),
                         "m_taskAllocatableToHostIdMap.containsKey(taskAllocatable)");

         m_taskAllocatableToHostIdMap.put(taskAllocatable, hostId);
         Set<TaskAvailabilityQueryable.TaskAllocatable> taskAllocatables = m_hostIdToTaskAllocatableMap.get(hostId);
         if (null == taskAllocatables)
         {
            taskAllocatables = new LinkedHashSet<TaskAvailabilityQueryable.TaskAllocatable>();
            m_hostIdToTaskAllocatableMap.put(hostId, taskAllocatables);
         }

         taskAllocatables.add(taskAllocatable);
         handleAllocationStateChange();
      }

      /**
       * Removes the allocatable from both indexes and drops the host entry when its set empties,
       * keeping stored sets non-empty as the allocation pass asserts. No allocation pass runs
       * here.
       */
      private void removeTaskAllocatable(TaskAvailabilityQueryable.TaskAllocatable taskAllocatable)
      {
         m_threadChecker.requireIsCorrectThread();
         Require.neqNull(taskAllocatable, "taskAllocatable");
         Require.eqTrue(m_taskAllocatableToHostIdMap.containsKey(taskAllocatable),
                        "m_taskAllocatableToHostIdMap.containsKey(taskAllocatable)");

         // The host comes from the allocatable-to-host map, so the caller only passes the
         // allocatable.
         final HostId hostId = m_taskAllocatableToHostIdMap.remove(taskAllocatable);
         Set<TaskAvailabilityQueryable.TaskAllocatable> taskAllocatables = m_hostIdToTaskAllocatableMap.get(hostId);
         Assert.neqNull(taskAllocatables, "taskAllocatables");
         taskAllocatables.remove(taskAllocatable);
         if (taskAllocatables.isEmpty())
         {
            m_hostIdToTaskAllocatableMap.remove(hostId);
         }
      }

      /**
       * Per-host travel route cache keyed by (start, end) location pair. It is both the
       * subscription listener that keeps the cache current and the lookup given to the allocation
       * helper via m_hostIdToHostTravelRouteInfoMap. Every lookup builds a new Tuple2, so it
       * depends on Tuple2 keys matching by their elements.
       */
      private class HostTravelRouteInfo implements TravelRouteQueryable.Listener,
                                                   TravelRouteDirectQueryable
      {
         private final Map<Tuple2<Location, Location>, TravelRoute> m_startLocationEndLocationToTravelRouteMap =
               new LinkedHashMap<Tuple2<Location, Location>, TravelRoute>();

         /**
          * Old routes are removed by location pair before new ones are added, so a route replaced
          * under the same pair ends up as the new one; among new routes, a later one for a pair
          * overwrites an earlier one. A pass then reruns because placements may depend on routes.
          */
         @Override
         public void updateTravelRoutes(Set<TravelRoute> oldTravelRoutes, Set<TravelRoute> newTravelRoutes)
         {
            if (null != oldTravelRoutes)
            {
               for (TravelRoute oldTravelRoute : oldTravelRoutes)
               {
                  m_startLocationEndLocationToTravelRouteMap.remove(new Tuple2(oldTravelRoute.getStartLocation(),
                                                                               oldTravelRoute.getEndLocation()));
               }
            }

            if (null != newTravelRoutes)
            {
               for (TravelRoute newTravelRoute : newTravelRoutes)
               {
                  m_startLocationEndLocationToTravelRouteMap.put(
                        new Tuple2<Location, Location>(newTravelRoute.getStartLocation(), newTravelRoute.getEndLocation()),
                        newTravelRoute);
               }
            }

            // TODO: Suboptimal. Check what is changing here.
            handleAllocationStateChange();
         }

         @Override
         public TravelRoute getTravelRoute(Location startLocation, Location endLocation)
         {
            // Returns null for a pair with no known route.
            return m_startLocationEndLocationToTravelRouteMap.get(new Tuple2<Location, Location>(startLocation,
                                                                                                  endLocation));
         }

         /**
          * Returns the live map, not a copy, so caller changes affect lookups.
          */
         public Map<Tuple2<Location, Location>, TravelRoute> getStartLocationEndLocationToTravelRouteMap()
         {
            return m_startLocationEndLocationToTravelRouteMap;
         }
      }

   }


   /**
    * Mutable allocation record for one answer task node. State moves to REQUEST_SENT when a
    * request is sent, back to NEEDS_PREREQUISITES on a failed reply, and to DONE when a status
    * update reports the task. The data maps are stored as given.
    */
   private static class AllocationInfo
   {
      private final Task m_task;
      private final NodeId m_nodeId;
      private final TaskInstanceId m_taskInstanceId;
      private final Map<ExecutionDataName, ParameterName> m_inputSubscriptionNameToParameterNameMap;
      private final Map<ExecutionDataName, ParameterName> m_outputSubscriptionNameToParameterNameMap;

      public static enum State
      {
         NEEDS_PREREQUISITES, REQUEST_SENT, DONE
      }
      /**
       * Each record starts waiting on its prerequisites.
       */
      private State m_state = State.NEEDS_PREREQUISITES;

      /**
       * Null until computed from parent end times; stays null for tasks with no parent task.
       */
      private Time m_startTime;
      /**
       * Null until a status update marks the task DONE; read by child tasks to compute their start
       * time.
       */
      private Time m_endTime;

      public AllocationInfo(Task task, NodeId nodeId, TaskInstanceId taskInstanceId,
                            Map<ExecutionDataName, ParameterName> inputSubscriptionNameToParameterNameMap,
                            Map<ExecutionDataName, ParameterName> outputSubscriptionNameToParameterNameMap)
      {
         m_task = task;
         m_nodeId = nodeId;
         m_taskInstanceId = taskInstanceId;
         m_inputSubscriptionNameToParameterNameMap = inputSubscriptionNameToParameterNameMap;
         m_outputSubscriptionNameToParameterNameMap = outputSubscriptionNameToParameterNameMap;
      }

      public Task getTask()
      {
         return m_task;
      }

      public NodeId getNodeId()
      {
         return m_nodeId;
      }

      public TaskInstanceId getTaskInstanceId()
      {
         return m_taskInstanceId;
      }

      public State getState()
      {
         return m_state;
      }

      public void setState(State state)
      {
         m_state = state;
      }

      public Map<ExecutionDataName, ParameterName> getInputSubscriptionNameToParameterNameMap()
      {
         return m_inputSubscriptionNameToParameterNameMap;
      }

      public Map<ExecutionDataName, ParameterName> getOutputSubscriptionNameToParameterNameMap()
      {
         return m_outputSubscriptionNameToParameterNameMap;
      }

      public Time getEndTime()
      {
         return m_endTime;
      }

      public void setEndTime(Time endTime)
      {
         m_endTime = endTime;
      }

      public Time getStartTime()
      {
         return m_startTime;
      }

      public void setStartTime(Time startTime)
      {
         m_startTime = startTime;
      }
   }
}
