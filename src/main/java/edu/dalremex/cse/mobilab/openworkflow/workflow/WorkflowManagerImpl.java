/*
 * Turns each added problem into a workspace that builds a supergraph from its specification,
 * subscribes to fragments for the graph's partial conditions and grows the graph as fragments
 * arrive. When a fragment adds red-and-green nodes and the graph is solvable, a fresh search is
 * created and stepped one increment at a time on the executor until it finishes. A found answer is
 * converted into allocatable tasks with subscription names and distance-based constraints, which
 * are handed to the auction manager, after which the workspace is dropped and manager listeners
 * are told the problem is complete. The outer listener and workspace sets are shared with the
 * inner workspaces, and entry points check the thread through the thread checker, so the executor
 * must run work on that same thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.auction.AuctionManager;
import edu.dalremex.cse.mobilab.openworkflow.comm.FragmentQueryable;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.Answer;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.NodeId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.Search;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.Supergraph;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.SupergraphImpl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class WorkflowManagerImpl implements WorkflowManager {
    /**
     * Stands in for the consuming task in execution data names built for final conditions, which
     * have no child task in the answer.
     */
    private static final String TERMINAL_PSEUDOTASK_ID = "TERMINAL";

    private final FragmentQueryable m_fragmentQueryable;
    private final AuctionManager m_auctionManager;
    private final Search.Factory m_searchFactory;
    private final Executor m_executor;
    private final ThreadChecker m_threadChecker;
    private final Logger m_logger;

    /**
     * Workspace-creation and completion listeners, notified in registration order.
     */
    private final Set<Listener> m_listeners = new LinkedHashSet<Listener>();
    /**
     * Holds only workspaces not yet solved; allocateSolution removes a workspace and dispose
     * clears the set.
     */
    private final Set<WorkspaceImpl> m_workspaces = new LinkedHashSet<WorkspaceImpl>();

    public WorkflowManagerImpl(
            FragmentQueryable fragmentQueryable,
            AuctionManager auctionManager,
            Search.Factory searchFactory,
            Executor executor,
            ThreadChecker threadChecker,
            Logger logger)
    {
        Require.neqNull(fragmentQueryable, "fragmentQueryable");
        Require.neqNull(auctionManager, "auctionManager");
        Require.neqNull(searchFactory, "searchFactory");
        Require.neqNull(executor, "executor");
        Require.neqNull(threadChecker, "threadChecker");
        Require.neqNull(logger, "logger");

        m_fragmentQueryable = fragmentQueryable;
        m_auctionManager = auctionManager;
        m_searchFactory = searchFactory;
        m_executor = executor;
        m_threadChecker = threadChecker;
        m_logger = logger;
    }

    //---------------------------------------------------------------------------
    // WorkflowManager implementation

    @Override
    public void dispose() {
        // Unsubscribes open workspaces and stops their searches.
        m_threadChecker.requireIsCorrectThread();
        // Nulling m_search makes any increment runnable still queued on the executor return at its
        // null check instead of stepping the search.
        for (WorkspaceImpl workspace : m_workspaces) {
            workspace.unsubscribeForFragments();
            workspace.m_search = null;
        }
        m_workspaces.clear();
    }

    @Override
    public void addListener(Listener listener) {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(listener, "listener");
        Require.eqFalse(m_listeners.contains(listener), "m_listeners.contains(listener)");

        m_listeners.add(listener);

        // A late listener is replayed handleWorkspaceCreated for every open workspace, so it sees
        // the same set as listeners registered earlier.
        for (WorkspaceImpl workspace : m_workspaces) {
            listener.handleWorkspaceCreated(workspace);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(listener, "listener");
        // Removing a listener that was never added fails the requirement rather than being
        // ignored.
        Require.eqTrue(m_listeners.contains(listener), "m_listeners.contains(listener)");

        m_listeners.remove(listener);
    }

    @Override
    public Workspace addProblem(
            Specification specification,
            WorkflowId workflowId,
            WorkflowAllocationHelper workflowAllocationHelper)
    {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(specification, "specification");
        Require.neqNull(workflowId, "workflowId");
        Require.neqNull(workflowAllocationHelper, "workflowAllocationHelper");

        m_logger.info("WorkflowManagerImpl: Problem " + workflowId + " added. " + specification);

        WorkspaceImpl workspace = new WorkspaceImpl(
                specification,
                workflowId,
                workflowAllocationHelper);

        // The workspace is registered and announced before start() subscribes it, so listeners
        // learn of it before any fragment for it is handled.
        m_workspaces.add(workspace);

        for (Listener listener : m_listeners) {
            listener.handleWorkspaceCreated(workspace);
        }

        workspace.start();

        return workspace;
    }

    public class WorkspaceImpl implements Workspace {
        private final Specification m_specification;
        private final WorkflowId m_workflowId;
        private final WorkflowAllocationHelper m_workflowAllocationHelper;

        /**
         * Registered through the workspace's own addListener; adding a duplicate or removing an
         * absent listener fails the requirement.
         */
        private final Set<Listener> m_workspaceListeners = new LinkedHashSet<Listener>();
        /**
         * Records every partial condition subscribed so far; it keeps subscribeForFragments from
         * subscribing twice and tells unsubscribeForFragments what to undo.
         */
        private final Set<PartialCondition> m_subscribedPartialConditions = new LinkedHashSet<PartialCondition>();
        /**
         * Null until start() runs; the fragment listener relies on it being set.
         */
        private Supergraph m_supergraph;
        /**
         * Set once an answer has been allocated; from then on fragment callbacks return at once.
         */
        private boolean m_bSolved;
        /**
         * Current search, or null when none is pending; a new one replaces it whenever a fragment
         * makes fresh progress, and it is nulled when the search finishes or the manager is
         * disposed.
         */
        private Search m_search;

        public WorkspaceImpl(
                Specification specification,
                WorkflowId workflowId,
                WorkflowAllocationHelper workflowAllocationHelper)
        {
            Require.neqNull(specification, "specification");
            Require.neqNull(workflowId, "workflowId");
            Require.neqNull(workflowAllocationHelper, "workflowAllocationHelper");

            m_specification = specification;
            m_workflowId = workflowId;
            m_workflowAllocationHelper = workflowAllocationHelper;
        }

        @Override
        public Specification getSpecification() {
            return m_specification;
        }

        @Override
        public WorkflowId getWorkflowId() {
            return m_workflowId;
        }

        @Override
        public void addListener(Listener listener) {
            m_threadChecker.requireIsCorrectThread();
            Require.neqNull(listener, "listener");
            Require.eqFalse(m_workspaceListeners.contains(listener), "m_workspaceListeners.contains(listener)");

            m_workspaceListeners.add(listener);
        }

        @Override
        public void removeListener(Listener listener) {
            m_threadChecker.requireIsCorrectThread();
            Require.neqNull(listener, "listener");
            Require.eqTrue(m_workspaceListeners.contains(listener), "m_workspaceListeners.contains(listener)");

            m_workspaceListeners.remove(listener);
        }

        /**
         * Returns null if start() has not been called.
         */
        public Supergraph getSupergraph() {
            return m_supergraph;
        }

        /**
         * Must run before fragments arrive, because the fragment listener works on m_supergraph; a
         * condition that is both initial and final is subscribed only once thanks to the check in
         * subscribeForFragments.
         */
        public void start() {
            m_supergraph = new SupergraphImpl(m_specification);

            for (NodeId nodeId : m_supergraph.getInitialPartialConditionNodeIds()) {
                Supergraph.PartialConditionNode partialConditionNode =
                        m_supergraph.getNodeById(nodeId, Supergraph.PartialConditionNode.class);

                subscribeForFragments(partialConditionNode.getPartialCondition());
            }

            for (NodeId nodeId : m_supergraph.getFinalPartialConditionNodeIds()) {
                Supergraph.PartialConditionNode partialConditionNode =
                        m_supergraph.getNodeById(nodeId, Supergraph.PartialConditionNode.class);

                subscribeForFragments(partialConditionNode.getPartialCondition());
            }
        }

        /**
         * Idempotent per partial condition: repeat calls for an already subscribed condition do
         * nothing.
         */
        private void subscribeForFragments(PartialCondition partialCondition) {
            if (!m_subscribedPartialConditions.contains(partialCondition)) {
                m_logger.debug("WorkflowManagerImpl: Subscribing to " + partialCondition + ".");

                m_subscribedPartialConditions.add(partialCondition);

                m_fragmentQueryable.subscribeFragmentsWithPartialCondition(
                        partialCondition,
                        m_fragmentQueryableListener);
            }
        }

        /**
         * One listener object serves every subscription of this workspace, so unsubscribing can
         * pass the very same instance.
         */
        private final FragmentQueryable.Listener m_fragmentQueryableListener =
                new FragmentQueryable.Listener () {
            @Override
            public void handleFragment(Fragment fragment) {
                m_threadChecker.requireIsCorrectThread();
                if (m_bSolved) { return; } // Ignore redundant messages after solution found.

                m_logger.debug("WorkflowManagerImpl: Handling fragment " + fragment + ".");

                // addTask fills both sets as out-parameters: nodes newly colored by the fragment
                // and nodes newly turned red-and-green.
                LinkedHashSet<NodeId> newColoredNodeIds = new LinkedHashSet<NodeId>();
                LinkedHashSet<NodeId> newRedAndGreedNodeIds = new LinkedHashSet<NodeId>();

                for (Task task : fragment.getTasks()) {
                    m_supergraph.addTask(task, newColoredNodeIds, newRedAndGreedNodeIds);
                }

                // Add subscriptions for any newly colored partial conditions.
                for (NodeId newColoredNodeId : newColoredNodeIds) {
                    Supergraph.SupergraphNode supergraphNode =
                            m_supergraph.getNodeById(newColoredNodeId, Supergraph.SupergraphNode.class);

                    // Only colored partial-condition nodes lead to new subscriptions; other node
                    // kinds are skipped.
                    if (supergraphNode instanceof Supergraph.PartialConditionNode) {
                        Supergraph.PartialConditionNode partialConditionNode = (Supergraph.PartialConditionNode) supergraphNode;
                        subscribeForFragments(partialConditionNode.getPartialCondition());
                    }
                }

                // Start the search asychronously.
                if (!newRedAndGreedNodeIds.isEmpty() && m_supergraph.isSolvable()) {
                    if (null == m_search) {
                        m_logger.debug("WorkflowManagerImpl: State search initialized.");
                    }
                    else {
                        m_logger.debug("WorkflowManagerImpl: State search restarted.");
                    }

                    // A fresh search discards the old one's progress; a step already queued reads
                    // m_search when it runs, so it advances the new search.
                    m_search = m_searchFactory.createSearch(m_supergraph);
                    m_executor.execute(m_searchIncrementRunnable);
                }
            }
        };

        /**
         * Each run performs one search increment; an INCOMPLETE result queues another run, so
         * fragment handling can interleave between steps on the same thread.
         */
        private final Runnable m_searchIncrementRunnable = new Runnable() {
            @Override
            public void run() {
                m_threadChecker.requireIsCorrectThread();
                // Null after the search finished or after dispose.
                if (null == m_search) { return; } // Masking redundant messages from search.

                if (Search.Result.INCOMPLETE == m_search.search()) {
                    // Reschedule the search for later.
                    m_executor.execute(m_searchIncrementRunnable);
                    return;
                }

                // A null answer means the search ended without a solution; the workspace stays
                // subscribed and a later fragment can start a new search.
                Answer answer = m_search.getAnswer();
                m_search = null; // No progress from here on until new task fragments arrive.

                if (null != answer) {
                    allocateSolution(answer);
                }
            }
        };

        /**
         * Marks the workspace solved, stops its subscriptions, ranks tasks by distance, builds
         * each task's input and output name-to-parameter maps, then allocates all tasks and
         * reports completion.
         */
        private void allocateSolution(Answer answer) {
            m_logger.debug("WorkflowManagerImpl: Answer found.");

            m_bSolved = true;
            unsubscribeForFragments();

            Map<NodeId, Integer> nodeIdToDistanceMap = setWalkingDistancesForAllNodes(answer);

            Set<ExecutionDataName> initialExecutionDataNames = new LinkedHashSet<ExecutionDataName>();
            Set<ExecutionDataName> terminalExecutionDataNames = new LinkedHashSet<ExecutionDataName>();
            // Called before any getConstraint call made for the tasks below.
            m_workflowAllocationHelper.beginAllocation();

            List<AllocatableTask> allocatableTasks = new LinkedList<AllocatableTask>();
            for (NodeId taskNodeId : answer.getTaskNodeIds()) {
                // Gather the answer info which the workflow components will need.
                Map<ExecutionDataName, ParameterName> inputSubscriptionNameToParameterNameMap =
                        new LinkedHashMap<ExecutionDataName, ParameterName>();

                // Counts every precondition, initial ones included, so a parameter index equals
                // the condition's position in the task's precondition list; with preconditions [c1
                // initial, c2], c2 maps to parameter 1.
                int nPreconditionId = 0;
                for (NodeId conditionNodeId : answer.getPreconditionNodeIdsForTask(taskNodeId)) {
                    // The name pairs a condition with its consuming task, so a producer's output
                    // name for that pair equals the consumer's input name; workflow w, condition
                    // 5, task 7 gives "w.5.7".
                    ExecutionDataName executionDataName = new ExecutionDataNameImpl(
                            m_workflowId + "." + conditionNodeId + "." + taskNodeId);
                    ParameterName parameterName = new ParameterNameImpl(nPreconditionId);

                    // Initial conditions become no input entry; their names are only gathered and
                    // logged.
                    if (answer.isInitialConditionNodeId(conditionNodeId)) {
                        Assert.eqFalse(initialExecutionDataNames.contains(executionDataName),
                                "initialExecutionDataNames.contains(executionDataName)");

                        initialExecutionDataNames.add(executionDataName);
                    }
                    else {
                        Assert.eqFalse(inputSubscriptionNameToParameterNameMap.containsKey(executionDataName),
                                "inputSubscriptionNameToParameterNameMap.containsKey(executionDataName)");

                        inputSubscriptionNameToParameterNameMap.put(executionDataName, parameterName);
                    }
                    nPreconditionId++;
                }

                Map<ExecutionDataName, ParameterName> outputSubscriptionNameToParameterNameMap =
                        new LinkedHashMap<ExecutionDataName, ParameterName>();

                int nPostconditionId = 0;
                for (NodeId conditionNodeId : answer.getPostconditionNodeIdsForTask(taskNodeId)) {
                    // A postcondition gets one output entry per child task consuming it, all
                    // sharing that postcondition's parameter index, so one output fans out to
                    // several consumers.
                    for (NodeId childTaskNodeId : answer.getChildTaskNodeIds(conditionNodeId)) {
                        ExecutionDataName executionDataName = new ExecutionDataNameImpl(
                                m_workflowId + "." + conditionNodeId + "." + childTaskNodeId);
                        ParameterName parameterName = new ParameterNameImpl(nPostconditionId);

                        Assert.eqFalse(outputSubscriptionNameToParameterNameMap.containsKey(executionDataName),
                                "outputSubscriptionNameToParameterNameMap.containsKey(executionDataName)");

                        outputSubscriptionNameToParameterNameMap.put(executionDataName, parameterName);
                    }

                    // A final condition additionally gets a terminal name, collected and logged
                    // like the initial names.
                    if (answer.isFinalConditionNodeId(conditionNodeId)) {
                        ExecutionDataName executionDataName = new ExecutionDataNameImpl(
                                m_workflowId + "." + conditionNodeId + "." + TERMINAL_PSEUDOTASK_ID);

                        Assert.eqFalse(terminalExecutionDataNames.contains(executionDataName),
                                "terminalExecutionDataNames.contains(executionDataName)");
                        terminalExecutionDataNames.add(executionDataName);
                    }
                    nPostconditionId++;
                }

                // Translate the distance to a time/location constraint.
                TaskConstraint taskConstraint =
                        m_workflowAllocationHelper.getConstraint(nodeIdToDistanceMap.get(taskNodeId));

                // Create the task for allocation.
                AllocatableTask allocatableTask =
                        new AllocatableTaskImpl(
                                m_workflowId,
                                new TaskInstanceIdImpl("" + "t_" + allocatableTasks.size()),
                                answer.getTaskByNodeId(taskNodeId),
                                taskConstraint.getTimePeriod(),
                                taskConstraint.getLocation(),
                                null,
                                inputSubscriptionNameToParameterNameMap,
                                outputSubscriptionNameToParameterNameMap);

                allocatableTasks.add(allocatableTask);
            }

            m_logger.debug("WorkflowManagerImpl: initialExecutionDataNames:" + initialExecutionDataNames);
            m_logger.debug("WorkflowManagerImpl: terminalExecutionDataNames:" + terminalExecutionDataNames);

            // Allocate tasks via the auction manager in a second pass.
            for (AllocatableTask allocatableTask : allocatableTasks) {
                m_auctionManager.allocateTask(allocatableTask);
            }

            // Notify listeners that the problem is completed.
            m_workspaces.remove(this);
            for (WorkflowManager.Listener listener : m_listeners) {
                listener.handleProblemCompleted(this);
            }
        }

        /**
         * Uses the same listener instance that was passed when each condition was subscribed.
         */
        private void unsubscribeForFragments() {
            for (PartialCondition subscribedPartialCondition : m_subscribedPartialConditions) {
                m_fragmentQueryable.unsubscribeFragmentsWithPartialCondition(
                        subscribedPartialCondition,
                        m_fragmentQueryableListener);
            }
        }
    }

    /**
     * Orders nodes topologically from the initial conditions and returns a compact rank for task
     * nodes only.
     */
    private Map<NodeId, Integer> setWalkingDistancesForAllNodes(Answer answer) {
        // Number the nodes in breadth-first order.
        Map<NodeId, Integer> nodeIdToDistanceMap = new LinkedHashMap<NodeId, Integer>();
        // A LinkedHashSet acts as a FIFO queue that collapses duplicates, so a node reached from
        // two parents is queued once while it is pending.
        Set<NodeId> queue = new LinkedHashSet<NodeId>();
        for (NodeId nodeId : answer.getInitialConditions()) { queue.add(nodeId); }
        int nDistance = 0;

        outer:
        while (!queue.isEmpty()) {
            Iterator<NodeId> iterator = queue.iterator();
            NodeId nodeId = iterator.next();
            iterator.remove();

            // Bypass nodes which do not yet have all their parents processed.
            for (NodeId id : answer.getParents(nodeId)) {
                if (!nodeIdToDistanceMap.containsKey(id)) {
                    queue.add(nodeId);
                    continue outer;
                }
            }

            // The counter is global, not a depth: initial conditions c1 and c2 get 0 and 1, and a
            // task whose parents are c1 and c2 then gets 2.
            nodeIdToDistanceMap.put(nodeId, nDistance++);

            for (NodeId id : answer.getChildren(nodeId)) {
                queue.add(id);
            }
        }

        // Re-order task nodes by distance, clearing gaps in the distance values.
        SortedMap<Integer, NodeId> distanceToNodeIdMap = new TreeMap<Integer, NodeId>();
        for (NodeId nodeId : answer.getTaskNodeIds()) {
            Integer distance = nodeIdToDistanceMap.get(nodeId);
            distanceToNodeIdMap.put(distance, nodeId);
        }

        // Re-number the nodes in order of distance.
        nodeIdToDistanceMap = new LinkedHashMap<NodeId, Integer>();
        nDistance = 0;
        for (NodeId nodeId : distanceToNodeIdMap.values()) {
            nodeIdToDistanceMap.put(nodeId, nDistance++);
        }

        return nodeIdToDistanceMap;
    }
}
