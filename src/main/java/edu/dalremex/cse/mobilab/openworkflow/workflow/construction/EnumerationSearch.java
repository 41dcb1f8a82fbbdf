/*
 * Searches for a workflow that links a supergraph's initial conditions to its specification's
 * postconditions by enumerating bindings of open input conditions to output conditions, using
 * iterative deepening. The constructor copies the supergraph's red and green tasks into a TaskPool
 * and builds one initial State. search() then repeatedly pops a State from an explicit stack and
 * calls State.next, which yields a bind state (one more input bound, possibly after importing a
 * pool task) and a skip state (the same state with that pairing consumed). Binding goes through
 * mergeConditions, which intersects the two conditions and propagates relation constraints over
 * variable nodes until nothing changes or a relation reports failure. A State with no open inputs
 * is pruned by convertToAnswer and returned as an Answer view.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.util.ListSet;
import edu.dalremex.cse.mobilab.openworkflow.util.Reference;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AttributeImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Relation;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskLocalVariableId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ValueSet;
import edu.dalremex.cse.mobilab.openworkflow.workflow.VariableId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds the search position between calls: the state stack, the current depth limit and any answer
 * found survive a search() that ran out of iterations, so calling search() again resumes where it
 * stopped.
 */
public class EnumerationSearch implements Search {

    public static final int DEFAULT_MAX_DEPTH = 200;
    public static final int DEFAULT_MAX_ITERATIONS = 1000;
    private static final boolean DEBUG_LOGGING = false;

    // IMMUTABLE STATE =========================================================

    private final Supergraph m_supergraph;
    /**
     * Highest depth limit a round may use; depth rises by one per successful bind along a path, so
     * this caps how many bindings a candidate workflow may contain.
     */
    private final int m_nMaxDepth;
    /**
     * Number of popped states a single call to search() may process before it returns INCOMPLETE.
     */
    private final int m_nMaxIterations;
    /**
     * Template for every round; search() clones it so that each round starts from the same unbound
     * inputs and untouched cursors.
     */
    private final State m_initialState;


    // REUSED STATE ============================================================

    private final List<State> m_stateStack = new ArrayList<State>();

    /**
     * Out-parameters of State.next, reused on every iteration instead of allocated per call; their
     * values are only read after next returns true.
     */
    private final Reference<State> m_bindStateRef = new Reference<State>();
    private final Reference<State> m_skipBindStateRef = new Reference<State>();

    // ========================================================================

    private int m_nCurrentDepthLimit;

    /**
     * NO_ANSWER for the current round until some bind state is cut off at the depth limit, which
     * sets it to INCOMPLETE; a round that ends still NO_ANSWER shows that deeper rounds cannot
     * reach anything new.
     */
    private Result m_result;

    /**
     * Set once an answer is found; from then on search() returns ANSWER at once without touching
     * the stack.
     */
    private Answer m_answer;

    private State m_lastDeepState;
    private int m_nTotalIterations;

    /**
     * Requires a non-null supergraph; the depth and iteration limits are stored as given, and the
     * pool and initial state are built here once for all rounds.
     */
    public EnumerationSearch(Supergraph supergraph, int nMaxDepth, int nMaxIterations) {

        Require.neqNull(supergraph, "supergraph");

        this.m_supergraph = supergraph;

        m_nMaxDepth = nMaxDepth;
        m_nMaxIterations = nMaxIterations;

        // Every red and green task goes into one shared pool; State.next imports a pool task into
        // a state the first time one of its postconditions is chosen as an output there.
        final TaskPool taskPool = new TaskPool();
        for (Task task : m_supergraph.getRedAndGreenTasks()) {
            taskPool.addTask(task);
        }
        // Initial conditions become the state's first outputs, able to satisfy any input without a
        // producing task.
        m_initialState = new State(taskPool);
        for (Condition condition : m_supergraph.getRedAndGreenInitialConditions()) {
            m_initialState.addInitialCondition(condition);
        }
        // Each specification postcondition becomes a final condition and an open input, so a state
        // counts as an answer only once none of these, nor any precondition added later, is left
        // open.
        for (Condition condition : m_supergraph.getSpecification().getPostconditions()) {
            m_initialState.addFinalCondition(condition);
        }
    }

    /**
     * Depth-limited depth-first search with iterative deepening: the limit starts at 1 and grows
     * by one each time the stack empties. Returns ANSWER when a bind state has no open inputs,
     * NO_ANSWER when the limit is already at m_nMaxDepth as a round ends or a round finished
     * without any cut-off, and INCOMPLETE when this call's iteration budget is spent, keeping the
     * stack and limit for the next call.
     */
    public Result search() {

        if (null != m_answer) return Result.ANSWER;

        // The budget counts iterations of this call only, so every call may process up to
        // m_nMaxIterations states.
        for (int nIteration = 0;
             nIteration < m_nMaxIterations;
             nIteration++) {

            // iterative deepening: restart from the initial state with a deeper limit
            if (m_stateStack.isEmpty()) {

                // With the limit already at the maximum the previous round was the deepest
                // allowed; this is also reached right after a round that ended NO_ANSWER, because
                // that case forces the limit to the maximum further below.
                if (m_nMaxDepth == m_nCurrentDepthLimit) {
                    return Result.NO_ANSWER;
                }
                // A clone is pushed because next() advances the popped state's input cursors in
                // place; the template itself is never searched.
                m_stateStack.add(m_initialState.clone());
                m_lastDeepState = m_initialState;
                // Example: with m_nMaxDepth 3 and every round cut off at its limit, the rounds use
                // limits 1, 2 and 3, and when the third round's stack empties the check above
                // returns NO_ANSWER.
                m_nCurrentDepthLimit++;
                m_result = Result.NO_ANSWER;
            }

            // Pops the newest entry; after a successful next() that is the skip state, so all
            // pairings of one state are enumerated before any of its bind states is expanded.
            final State state = m_stateStack.remove(m_stateStack.size() - 1);

            // A false result means the state has no untried pairing left, so it is simply dropped
            // from the stack.
            if (state.next(m_bindStateRef, m_skipBindStateRef)) {

                if (m_bindStateRef.getValue().isAnswer()) {
                    m_answer = m_bindStateRef.getValue().convertToAnswer(m_supergraph);
                    return Result.ANSWER;
                }
                else if (m_bindStateRef.getValue().m_nDepth == m_nCurrentDepthLimit) {
                    // The bind state is not kept, but this state's remaining alternatives are,
                    // since one of them may be an answer at this depth. Marking the round
                    // INCOMPLETE makes a later, deeper round reach the bind state again from the
                    // initial state.
                    m_result = Result.INCOMPLETE;
                    m_stateStack.add(m_skipBindStateRef.getValue());
                }
                else {
                    // Bind is pushed first and skip last so skip is popped next; below the depth
                    // limit both branches are kept.
                    m_stateStack.add(m_bindStateRef.getValue());
                    m_stateStack.add(m_skipBindStateRef.getValue());
                }
            }
            // An empty stack with no cut-off in this round means the whole space was exhausted
            // within the limit; setting the limit to the maximum makes the next iteration return
            // NO_ANSWER instead of starting a deeper round that would enumerate the same states
            // again.
            if (m_stateStack.isEmpty() && (Result.NO_ANSWER == m_result)) {
                m_nCurrentDepthLimit = m_nMaxDepth;
            }
            m_nTotalIterations++;
        }
        // Budget spent: the stack, depth limit and round result stay as they are for the next
        // call.
        return Result.INCOMPLETE;
    }

    /**
     * Null until search() has returned ANSWER.
     */
    public Answer getAnswer() {

        return m_answer;
    }

    // ------------------------------------------------------------------------

    public static abstract class StateNode extends NodeImpl {

        /**
         * Rejects a null id before handing it to the base node class.
         */
        public StateNode(NodeId nodeId) {

            super(Require.neqNull(nodeId, "nodeId"));
        }

        /**
         * Field-by-field copy; subclasses replace their mutable id sets afterwards. The checked
         * exception is turned into an assertion failure rather than declared.
         */
        @Override
        protected StateNode clone() {

            try {
                return (StateNode) super.clone();
            }
            catch (CloneNotSupportedException e) {
                throw Assert.exceptionNeverCaught(e);
            }
        }
    }

    // ------------------------------------------------------------------------

    public static class TaskNode extends StateNode implements Cloneable {

        /**
         * The task as it was added to the pool; copies of this node in different states refer to
         * the same task object.
         */
        private final Task m_task;
        /**
         * Ids of the condition nodes this task consumes; edges run condition to task, so these are
         * the task's parents.
         */
        private Set<NodeId> m_preconditionNodeIds;
        /**
         * Ids of the condition nodes this task produces, which are its children.
         */
        private Set<NodeId> m_postconditionNodeIds;


        public TaskNode(NodeId nodeId,
                        Task task,
                        Set<NodeId> preconditionNodeIds,
                        Set<NodeId> postconditionNodeIds)
        {
            super(Require.neqNull(nodeId, "nodeId"));
            Require.neqNull(task, "task");
            Require.neqNull(preconditionNodeIds, "preconditionNodeIds");
            Require.neqNull(postconditionNodeIds, "postconditionNodeIds");

            this.m_task = task;
            this.m_preconditionNodeIds = preconditionNodeIds;
            this.m_postconditionNodeIds = postconditionNodeIds;
        }

        /**
         * Copies both id sets so that mergeConditions can rewire a cloned task node's
         * preconditions without changing the node it was copied from.
         */
        @Override
        public TaskNode clone() {

            TaskNode taskNode = (TaskNode) super.clone();
            taskNode.m_preconditionNodeIds = new LinkedHashSet<NodeId>(m_preconditionNodeIds);
            taskNode.m_postconditionNodeIds = new LinkedHashSet<NodeId>(m_postconditionNodeIds);
            return taskNode;
        }

        public Set<NodeId> getPreconditionNodeIds() {
            return m_preconditionNodeIds;
        }

        public Set<NodeId> getPostconditionNodeIds() {
            return m_postconditionNodeIds;
        }

        public Task getTask() {
            return m_task;
        }

        @Override
        public Junction getJunction() {
            return m_task.getJunction();
        }

        // --------------------------------------------------------------------

        @Override
        public void visitChildren(Node.Visitor nodeVisitor) {

            // Children are the postconditions, so a walk from a condition moves forward through
            // the tasks that consume it to what they produce.
            for (NodeId postconditionNodeId : m_postconditionNodeIds) {
                nodeVisitor.visit(postconditionNodeId);
            }
        }

        /**
         * Parents are the preconditions, the reverse direction of visitChildren.
         */
        @Override
        public void visitParents(Node.Visitor nodeVisitor) {

            for (NodeId preconditionNodeId : m_preconditionNodeIds) {
                nodeVisitor.visit(preconditionNodeId);
            }
        }

        // --------------------------------------------------------------------

        @Override
        public String toString() {

            // Compact form used by State.toString and as the DOT label in dumpDot.
            return "{T " + super.toString() +
                    " ct:" + m_task.getContract().toCompactString() +
                    " pre:" + m_preconditionNodeIds +
                    " post:" + m_postconditionNodeIds +
                    "}";
        }
    }

    // ------------------------------------------------------------------------

    public static class ConditionNode extends StateNode implements Cloneable {

        /**
         * Replaced when relation propagation narrows an attribute; mergeConditions clones the node
         * before doing so.
         */
        private Condition m_condition;
        /**
         * Tasks that consume this condition; after bindings merge several inputs into one output,
         * several tasks can share it.
         */
        private Set<NodeId> m_preconditionOfTaskNodeIds;
        /**
         * Task that produces this condition, or null when no task produces it, as for initial and
         * final conditions and for preconditions not yet bound.
         */
        private NodeId m_postconditionOfTaskNodeId;
        /**
         * Variable nodes that tie attributes of this condition to relations; mergeConditions walks
         * them to spread value changes.
         */
        private Set<NodeId> m_variableNodeIds;

        public ConditionNode(NodeId nodeId, Condition condition) {

            super(Require.neqNull(nodeId, "nodeId"));

            this.m_condition = condition;
            m_preconditionOfTaskNodeIds = new LinkedHashSet<NodeId>();
            m_variableNodeIds = new LinkedHashSet<NodeId>();
        }

        /**
         * Gives the clone its own consumer and variable sets, so edits to the clone's sets leave
         * the original's sets unchanged.
         */
        @Override
        public ConditionNode clone() {

            ConditionNode conditionNode = (ConditionNode) super.clone();
            conditionNode.m_preconditionOfTaskNodeIds = new LinkedHashSet<NodeId>(m_preconditionOfTaskNodeIds);
            conditionNode.m_postconditionOfTaskNodeId = m_postconditionOfTaskNodeId;
            conditionNode.m_variableNodeIds = new LinkedHashSet<NodeId>(m_variableNodeIds);
            return conditionNode;
        }

        public Condition getCondition() {
            return m_condition;
        }

        public void setCondition(Condition condition) {
            this.m_condition = condition;
        }

        public Set<NodeId> getPreconditionOfTaskNodeIds() {
            return m_preconditionOfTaskNodeIds;
        }

        public NodeId getPostconditionOfTaskNodeId() {
            return m_postconditionOfTaskNodeId;
        }

        public void setPostconditionOfTaskNodeId(NodeId taskNodeId) {
            this.m_postconditionOfTaskNodeId = taskNodeId;
        }

        public Set<NodeId> getVariableNodeIds() {
            return m_variableNodeIds;
        }

        // --------------------------------------------------------------------

        @Override
        public void visitChildren(Node.Visitor nodeVisitor) {

            // A condition's children are its consumer tasks; getAllChildNodeIds relies on this to
            // find every condition downstream of an input.
            for (NodeId preconditionOfTaskNodeId : m_preconditionOfTaskNodeIds) {
                nodeVisitor.visit(preconditionOfTaskNodeId);
            }
        }

        /**
         * At most one parent: the producing task, when there is one.
         */
        @Override
        public void visitParents(Node.Visitor nodeVisitor) {

            if (null != m_postconditionOfTaskNodeId) {
                nodeVisitor.visit(m_postconditionOfTaskNodeId);
            }
        }

        // --------------------------------------------------------------------

        @Override
        public String toString() {

            return "{C " + super.toString() +
                    " " + m_condition.toCompactString() +
                    (!m_preconditionOfTaskNodeIds.isEmpty() ? " preOf:" + m_preconditionOfTaskNodeIds : "") +
                    (null != m_postconditionOfTaskNodeId ? " postOf:" + m_postconditionOfTaskNodeId : "") +
                    (!m_variableNodeIds.isEmpty() ? " var:" + m_variableNodeIds : "") +
                    "}";
        }
    }

    // ------------------------------------------------------------------------

    public static class VariableNode extends StateNode implements Cloneable {

        /**
         * Name of the attribute within its condition that this variable stands for.
         */
        private final String m_sAttributeName;
        /**
         * Relation that constrains this variable; fixed for the node's life.
         */
        private final NodeId m_relationNodeId;
        /**
         * Condition currently holding the attribute; mergeConditions moves it to the merged node
         * when the input condition it named is removed.
         */
        private NodeId m_conditionNodeId;


        public VariableNode(NodeId nodeId, NodeId relationNodeId, NodeId conditionNodeId, String sAttributeName) {

            super(Require.neqNull(nodeId, "nodeId"));

            Require.neqNull(relationNodeId, "relationNodeId");
            Require.neqNull(conditionNodeId, "conditionNodeId");
            Require.nonempty(sAttributeName, "sAttributeName");

            this.m_relationNodeId = relationNodeId;
            this.m_conditionNodeId = conditionNodeId;
            this.m_sAttributeName = sAttributeName;
        }

        /**
         * A shallow copy is enough here because the only field that changes is a reference that
         * setConditionNodeId replaces.
         */
        @Override
        public VariableNode clone() {

            return (VariableNode) super.clone();
        }

        public String getAttributeName() {
            return m_sAttributeName;
        }

        public NodeId getRelationNodeId() {
            return m_relationNodeId;
        }

        public NodeId getConditionNodeId() {
            return m_conditionNodeId;
        }

        public void setConditionNodeId(NodeId conditionNodeId) {
            this.m_conditionNodeId = conditionNodeId;
        }

        // --------------------------------------------------------------------

        @Override
        public void visitChildren(Node.Visitor nodeVisitor) {

            // The child is the condition holding the attribute and the parent is the relation;
            // getAllChildNodeIds never arrives here, since condition nodes do not list variables
            // as children.
            nodeVisitor.visit(m_conditionNodeId);
        }

        @Override
        public void visitParents(Node.Visitor nodeVisitor) {

            nodeVisitor.visit(m_relationNodeId);
        }

        // --------------------------------------------------------------------

        @Override
        public String toString() {

            return "{V " + super.toString() +
                    " r:" + m_relationNodeId +
                    " " + m_conditionNodeId + ":" + m_sAttributeName +
                    "}";
        }
    }

    // ------------------------------------------------------------------------

    public static class RelationNode extends StateNode {

        /**
         * Relation over StateVariableIds, each wrapping the id of one VariableNode in this state.
         */
        private final Relation<StateVariableId> m_relation;
        /**
         * Variable nodes created while this relation was translated, one per variable id the
         * translator was asked for.
         */
        private final Set<NodeId> m_variableNodeIds;

        public RelationNode(NodeId nodeId,
                            Relation<StateVariableId> relation,
                            Set<NodeId> variableNodeIds)
        {
            super(Require.neqNull(nodeId, "nodeId"));

            this.m_relation = relation;
            this.m_variableNodeIds = variableNodeIds;
        }

        public Relation<StateVariableId> getRelation() {
            return m_relation;
        }

        public Set<NodeId> getVariableNodeIds() {
            return m_variableNodeIds;
        }

        // --------------------------------------------------------------------

        @Override
        public void visitChildren(Node.Visitor nodeVisitor) {

            // Relation nodes lie outside the condition and task graph, so reaching them through a
            // traversal is treated as impossible.
            Assert.statementNeverExecuted();
        }

        @Override
        public void visitParents(Node.Visitor nodeVisitor) {

            Assert.statementNeverExecuted();
        }

        // --------------------------------------------------------------------

        @Override
        public String toString() {

            return "{R " + super.toString() +
                    " " + m_relation.toCompactString() +
                    "}";
        }
    }

    // ------------------------------------------------------------------------

    public static class StateVariableId implements VariableId {

        /**
         * Id of the VariableNode this variable stands for; mergeConditions looks the node up
         * through it.
         */
        private final NodeId m_variableNodeId;

        public StateVariableId(NodeId variableNodeId) {

            this.m_variableNodeId = variableNodeId;
        }

        /**
         * Orders by class name first, so ids of different VariableId types are never compared by
         * node id; within this class the variable node ids decide.
         */
        @Override
        public int compareTo(VariableId variableId) {

            Require.neqNull(variableId, "variableId", 1);

            final int nRelation = getClass().getName().compareTo(variableId.getClass().getName());
            if (0 != nRelation) return nRelation;

            StateVariableId stateVariableId = (StateVariableId) variableId;
            return m_variableNodeId.compareTo(stateVariableId.m_variableNodeId);
        }

        // --------------------------------------------------------------------

        @Override
        public String toString() {

            return m_variableNodeId.toString();
        }
    }

    // ------------------------------------------------------------------------

    public static class InputDetail implements Comparable<InputDetail> {

        /**
         * Id of the open input condition; the only field compareTo looks at.
         */
        public final NodeId m_inputId;
        /**
         * Cursor into the state's output condition ids: the next candidate is the smallest output
         * id at or above it.
         */
        public final NodeId m_stateOutputId;
        /**
         * Input ids closed together with this one when it is bound; empty unless the input is a
         * precondition of a disjunctive task.
         */
        public final Set<NodeId> m_disjunctiveNodeIds;
        /**
         * Cursor into the pool's output condition ids, used once no state output remains at or
         * above the state cursor.
         */
        public final NodeId m_taskOutputId;

        public InputDetail(NodeId inputId,
                           NodeId stateOutputId,
                           NodeId taskOutputId,
                           Set<NodeId> disjunctiveNodeIds)
        {
            this.m_inputId = inputId;
            this.m_taskOutputId = taskOutputId;
            this.m_stateOutputId = stateOutputId;
            this.m_disjunctiveNodeIds = disjunctiveNodeIds;
        }

        /**
         * Compares input ids only, so a sorted set holds at most one detail per input, and a
         * detail with advanced cursors replaces the old one by remove followed by add.
         */
        @Override
        public int compareTo(InputDetail inputDetail) {

            return m_inputId.compareTo(inputDetail.m_inputId);
        }

        // --------------------------------------------------------------------

        @Override
        public String toString() {

            return "{ID " +
                    m_inputId + ":" + m_stateOutputId +
                    "," + m_taskOutputId +
                    "}";
        }
    }

    // ------------------------------------------------------------------------

    public static class State extends AbstractGraph implements Cloneable {

        /**
         * Shared by every clone of a state; states only read from it and copy tasks out of it.
         */
        private final TaskPool m_taskPool;
        /**
         * Ids of the conditions added from the supergraph's initial conditions; convertToAnswer
         * removes those the answer leaves unused.
         */
        private final Set<NodeId> m_initialConditionNodeIds = new LinkedHashSet<NodeId>();
        /**
         * Ids of the specification postconditions; when one is merged away, mergeConditions puts
         * the surviving id in its place.
         */
        private Set<NodeId> m_finalConditionNodeIds = new LinkedHashSet<NodeId>();
        /**
         * Open inputs with their search cursors, in input id order; empty means the state is an
         * answer.
         */
        private SortedSet<InputDetail> m_inputDetails = new TreeSet<InputDetail>();
        /**
         * Conditions able to satisfy inputs: initial conditions and the postconditions of imported
         * tasks, sorted so cursors can resume with tailSet.
         */
        private SortedSet<NodeId> m_outputConditionNodeIds = new TreeSet<NodeId>();
        /**
         * Relations of all imported tasks, translated onto this state's variable nodes.
         */
        private Set<Relation<StateVariableId>> m_relations = new LinkedHashSet<Relation<StateVariableId>>();
        /**
         * Pool task ids already imported into this state; a pool task is imported at most once
         * along one path.
         */
        private Set<NodeId> m_usedTaskPoolTaskNodeIds = new LinkedHashSet<NodeId>();
        /**
         * Both counters rise by one per successful bind; search() compares m_nDepth with the
         * current depth limit.
         */
        private int m_nBinds;
        private int m_nDepth;

        // --------------------------------------------------------------------

        public State(TaskPool taskPool) {

            this.m_taskPool = taskPool;
        }

        /**
         * Gives the clone its own copies of the sets that next() and the bind steps edit. The
         * copies are shallow, and since InputDetail fields are final, clones can share the detail
         * objects.
         */
        @Override
        public State clone() {

            final State newState = (State) super.clone();
            newState.m_finalConditionNodeIds = (Set<NodeId>) ((LinkedHashSet<NodeId>) m_finalConditionNodeIds).clone();
            newState.m_inputDetails = (SortedSet<InputDetail>) ((TreeSet<InputDetail>) m_inputDetails).clone();
            newState.m_outputConditionNodeIds = (SortedSet<NodeId>) ((TreeSet<NodeId>) m_outputConditionNodeIds).clone();
            newState.m_relations = (Set<Relation<StateVariableId>>) ((LinkedHashSet<Relation<StateVariableId>>) m_relations).clone();
            newState.m_usedTaskPoolTaskNodeIds = (Set<NodeId>) ((LinkedHashSet<NodeId>) m_usedTaskPoolTaskNodeIds).clone();
           return newState;
        }

        // --------------------------------------------------------------------

        public void addInitialCondition(Condition condition) {

            // Initial conditions are outputs only: they are never inputs and have no producing
            // task.
            final NodeId nodeId = m_nodeIdGenerator.getNextNodeId();
            final ConditionNode conditionNode = new ConditionNode(nodeId, condition);
            m_nodeIdToNodeMap.put(nodeId, conditionNode);
            m_initialConditionNodeIds.add(nodeId);
            m_outputConditionNodeIds.add(nodeId);
        }

        // --------------------------------------------------------------------

        public void addFinalCondition(Condition condition) {

            final NodeId nodeId = m_nodeIdGenerator.getNextNodeId();
            final ConditionNode conditionNode = new ConditionNode(nodeId, condition);
            m_nodeIdToNodeMap.put(nodeId, conditionNode);
            m_finalConditionNodeIds.add(nodeId);
            // Final conditions are inputs only; with an empty disjunctive set, binding one closes
            // no other input.
            addNewInputNodeId(nodeId, Collections.<NodeId>emptySet());
        }

        // --------------------------------------------------------------------

        private void addNewInputNodeId(NodeId nodeId, Set<NodeId> disjunctiveNodeIds) {

            // Both cursors start at the generator's first id, so the first scans in next() run
            // over the state's and the pool's outputs from that id upward.
            final InputDetail inputDetail = new InputDetail(nodeId,
                                                            NodeIdGenerator.getFirstNodeId(),
                                                            NodeIdGenerator.getFirstNodeId(),
                                                            disjunctiveNodeIds);
            m_inputDetails.add(inputDetail);
        }

        // --------------------------------------------------------------------

        public boolean next(Reference<State> bindStateRef, Reference<State> skipBindStateRef) {

            // Finds the next untried pairing of an open input with an output and, if binding
            // succeeds, returns true with the new state in bindStateRef and this state, its cursor
            // moved past the pairing, in skipBindStateRef. Returns false once no input has a
            // candidate left. Pairings that would close a cycle, reuse an imported pool task, have
            // no intersection or fail propagation are consumed and skipped within the same call.
            Require.neqNull(bindStateRef, "bindStateRef");
            Require.neqNull(skipBindStateRef, "skipBindStateRef");

            boolean bNewTaskFromPool;
            InputDetail newInputDetail;
            do {
                InputDetail chosenInputDetail = null;
                bNewTaskFromPool = false;
                newInputDetail = null;
                NodeId outputNodeId = null;
                // Inputs are scanned in id order and the first one with any candidate left is
                // used; for that input the state's outputs are tried before the pool's.
                for (InputDetail inputDetail : m_inputDetails) {
                    chosenInputDetail = inputDetail;
                    // tailSet holds the ids at or above the cursor, so with outputs {2, 5, 9} and
                    // cursor 3 the candidate is 5, and the cursor moves to 5.next() so that
                    // pairing is not offered again.
                    SortedSet<NodeId> tailSet = m_outputConditionNodeIds.tailSet(inputDetail.m_stateOutputId);
                    if (!tailSet.isEmpty()) {
                        outputNodeId = tailSet.first();
                        newInputDetail = new InputDetail(inputDetail.m_inputId,
                                                         outputNodeId.next(),
                                                         inputDetail.m_taskOutputId,
                                                         inputDetail.m_disjunctiveNodeIds);
                        break;
                    }
                    // Only when the input has no state output left does it move on to pool
                    // outputs, tracked by a separate cursor because pool ids are looked up in the
                    // pool's own graph.
                    tailSet = m_taskPool.getOutputConditionNodeIds().tailSet(inputDetail.m_taskOutputId);
                    if (!tailSet.isEmpty()) {
                        outputNodeId = tailSet.first();
                        bNewTaskFromPool = true;
                        newInputDetail = new InputDetail(inputDetail.m_inputId,
                                                         inputDetail.m_stateOutputId,
                                                         outputNodeId.next(),
                                                         inputDetail.m_disjunctiveNodeIds);
                        break;
                    }
                }
                // No input has a candidate left, so this state is exhausted.
                if (null == newInputDetail) return false;

                // replace the detail for this input id with the advanced one
                m_inputDetails.remove(newInputDetail);
                // The remove above finds the old detail because the new one compares equal by
                // input id; the cursor advance is made on this state, which becomes the skip
                // state.
                m_inputDetails.add(newInputDetail);

                final Set<NodeId> allChildNodeIds;
                // A state output already downstream of the input would close a cycle through the
                // tasks between them, so the pairing is skipped; pool outputs are copied in with
                // fresh ids and need no such check.
                if (!bNewTaskFromPool &&
                    (allChildNodeIds = getAllChildNodeIds(chosenInputDetail.m_inputId)).contains(outputNodeId))
                {
                    continue;
                }

                NodeId taskPoolTaskNodeId = null;
                if (bNewTaskFromPool) {
                    final ConditionNode outputConditionNode = m_taskPool.getNodeById(outputNodeId, ConditionNode.class);
                    taskPoolTaskNodeId = outputConditionNode.getPostconditionOfTaskNodeId();
                    // Each pool task may enter a state once; after the first import its
                    // postconditions are already outputs of the state.
                    if (m_usedTaskPoolTaskNodeIds.contains(taskPoolTaskNodeId)) continue;
                }

                final ConditionNode inputConditionNode = getNodeById(chosenInputDetail.m_inputId, ConditionNode.class);

                ConditionNode outputConditionNode = (bNewTaskFromPool ? m_taskPool : this).getNodeById(outputNodeId, ConditionNode.class);

                // The bound condition is the intersection of output and input; null means they
                // cannot hold together and the pairing is skipped.
                final Condition intersectCondition = outputConditionNode.getCondition().intersect(inputConditionNode.getCondition());
                if (null == intersectCondition) continue;

                // The clone is taken after the cursor advance, so it carries the advanced detail
                // too, which is removed below once binding succeeds.
                State newState = this.clone();
                bindStateRef.setValue(newState);

                if (bNewTaskFromPool) {
                    // The pool task is copied into the new state with fresh ids, and the state's
                    // copy of the chosen postcondition is bound instead of the pool node.
                    outputConditionNode = newState.importTaskFromPool(outputConditionNode);
                    newState.m_usedTaskPoolTaskNodeIds.add(taskPoolTaskNodeId);
                }

                // When propagation fails the clone is left half-edited; it is not returned and the
                // loop tries the next pairing.
                if (newState.mergeConditions(outputConditionNode, inputConditionNode, intersectCondition)) {
                    newState.m_nBinds++;
                    newState.m_nDepth++;
                    // Removing by chosenInputDetail works through the input id comparison and
                    // drops the advanced detail the clone carries.
                    newState.m_inputDetails.remove(chosenInputDetail);
                    for (Iterator<InputDetail> itr = newState.m_inputDetails.iterator(); itr.hasNext(); ) {
                        InputDetail inputDetail = itr.next();
                        // For an input from a disjunctive task the sibling preconditions are
                        // closed as well, since one bound precondition is enough; for other inputs
                        // the set is empty and nothing else goes.
                        if (chosenInputDetail.m_disjunctiveNodeIds.contains(inputDetail.m_inputId)) {
                            itr.remove();
                        }
                    }
                    // This state, with its advanced cursor, is the alternative that goes on to try
                    // the remaining pairings.
                    skipBindStateRef.setValue(this);
                    return true;
                }

            } while (true);
        }

        // --------------------------------------------------------------------

        private Set<NodeId> getAllChildNodeIds(NodeId inputId) {

            // Breadth-first walk over visitChildren from the input: condition to consumer tasks to
            // their postconditions, and on. The result includes the input itself, and the set's
            // add doubles as the visited check, so shared descendants and cycles are queued once.
            final Queue<NodeId> visitNeedingNodeIds = new LinkedList<NodeId>();
            final Set<NodeId> allChildNodeIds = new LinkedHashSet<NodeId>();
            final Node.Visitor nodeVisitor = new Node.Visitor() {

                @Override
                public void visit(NodeId nodeId) {

                    if (allChildNodeIds.add(nodeId)) {
                        visitNeedingNodeIds.add(nodeId);
                    }
                }
            };

            // Seeding through the visitor adds the input to the result and to the queue in one
            // step.
            nodeVisitor.visit(inputId);
            while (!visitNeedingNodeIds.isEmpty()) {
                final NodeId nodeId = visitNeedingNodeIds.remove();
                getNodeById(nodeId, StateNode.class).visitChildren(nodeVisitor);
            }
            return allChildNodeIds;
        }

        // --------------------------------------------------------------------

        private ConditionNode importTaskFromPool(ConditionNode poolOutputConditionNode) {

            // Copies the pool task that produces poolOutputConditionNode into this state with ids
            // from the state's generator: postconditions become new outputs, preconditions new
            // open inputs, and each relation is rebuilt over new variable nodes. Returns the
            // state's copy of poolOutputConditionNode. Conditions are created first because
            // relation translation looks them up by position.
            Require.neqNull(poolOutputConditionNode, "poolOutputConditionNode");

            NodeId replacementOutputConditionNodeId = null;

            final TaskNode oldTaskNode = m_taskPool.getNodeById(poolOutputConditionNode.getPostconditionOfTaskNodeId(), TaskNode.class);
            final NodeId newTaskNodeId = m_nodeIdGenerator.getNextNodeId();

            // Postcondition ids are kept in a ListSet so they can be fetched by index when a
            // relation variable names a postcondition by its position.
            final ListSet<NodeId> postconditionNodeIds
                    = new ListSet.Adapter<NodeId>(new ArrayList<NodeId>(oldTaskNode.getPostconditionNodeIds().size()));
            for (NodeId oldNodeId : oldTaskNode.getPostconditionNodeIds()) {

                final ConditionNode oldConditionNode = m_taskPool.getNodeById(oldNodeId, ConditionNode.class);
                final NodeId newConditionNodeId = m_nodeIdGenerator.getNextNodeId();
                final ConditionNode newConditionNode = new ConditionNode(newConditionNodeId, oldConditionNode.getCondition());
                m_nodeIdToNodeMap.put(newConditionNodeId, newConditionNode);
                newConditionNode.setPostconditionOfTaskNodeId(newTaskNodeId);
                postconditionNodeIds.add(newConditionNodeId);
                m_outputConditionNodeIds.add(newConditionNodeId);

                // Marks which copy stands for the pool output being bound; exactly one
                // postcondition matches, since addTask made the pool output one of this task's
                // postconditions.
                if (oldNodeId.equals(poolOutputConditionNode.getNodeId())) {

                    replacementOutputConditionNodeId = newConditionNodeId;
                }
            }

            final ListSet<NodeId> preconditionNodeIds
                    = new ListSet.Adapter<NodeId>(new ArrayList<NodeId>(oldTaskNode.getPreconditionNodeIds().size()));
            // For a disjunctive task every new input shares this one live set, so details created
            // early still see siblings added later in the loop; other tasks share an empty set.
            final Set<NodeId> disjunctiveNodeIds =
                    Junction.DISJUNCT == oldTaskNode.getJunction() ? preconditionNodeIds : Collections.<NodeId>emptySet();
            for (NodeId oldNodeId : oldTaskNode.getPreconditionNodeIds()) {

                final ConditionNode oldConditionNode = m_taskPool.getNodeById(oldNodeId, ConditionNode.class);
                final NodeId newConditionNodeId = m_nodeIdGenerator.getNextNodeId();
                final ConditionNode newConditionNode = new ConditionNode(newConditionNodeId, oldConditionNode.getCondition());
                m_nodeIdToNodeMap.put(newConditionNodeId, newConditionNode);
                newConditionNode.getPreconditionOfTaskNodeIds().add(newTaskNodeId);
                preconditionNodeIds.add(newConditionNodeId);
                // Each copied precondition becomes an open input with fresh cursors.
                addNewInputNodeId(newConditionNodeId, disjunctiveNodeIds);
            }

            // Each task relation is translated from task-local variable ids to state variable ids,
            // with the translator creating one VariableNode per variable.
            for (Relation<TaskLocalVariableId> taskLocalVariableIdRelation : oldTaskNode.getTask().getRelations()) {

                // The relation node id is drawn before translation so each new variable node can
                // point to it.
                final NodeId relationNodeId = m_nodeIdGenerator.getNextNodeId();

                final Set<NodeId> variableNodeIds = new LinkedHashSet<NodeId>();

                final Relation<StateVariableId> stateVariableIdRelation = taskLocalVariableIdRelation.translate(
                        new Relation.VariableIdTranslator<TaskLocalVariableId, StateVariableId>() {

                    @Override
                    public StateVariableId translateVariableId(TaskLocalVariableId taskLocalVariableId) {

                        final NodeId variableNodeId = m_nodeIdGenerator.getNextNodeId();
                        variableNodeIds.add(variableNodeId);

                        final NodeId conditionNodeId;
                        if (taskLocalVariableId.getPosition() == TaskLocalVariableId.Position.PRECONDITION) {
                            // getConditionId is used as an index into the copies just made, which
                            // follow the iteration order of the pool task node's condition sets.
                            conditionNodeId = preconditionNodeIds.get(taskLocalVariableId.getConditionId());
                        }
                        else if (taskLocalVariableId.getPosition() == TaskLocalVariableId.Position.POSTCONDITION){
                            conditionNodeId = postconditionNodeIds.get(taskLocalVariableId.getConditionId());
                        }
                        else {
                            throw Assert.valueNeverOccurs(taskLocalVariableId.getPosition(), "taskLocalVariableId.getPosition()");
                        }

                        // Registering the variable on its condition lets mergeConditions reach the
                        // relation when that condition is merged or narrowed.
                        final ConditionNode conditionNode = getNodeById(conditionNodeId, ConditionNode.class);
                        conditionNode.getVariableNodeIds().add(variableNodeId);

                        final VariableNode variableNode =
                                new VariableNode(variableNodeId, relationNodeId, conditionNodeId, taskLocalVariableId.getAttributeName());
                        m_nodeIdToNodeMap.put(variableNodeId, variableNode);

                        return new StateVariableId(variableNodeId);
                    }
                });

                m_relations.add(stateVariableIdRelation);

                final RelationNode relationNode = new RelationNode(relationNodeId, stateVariableIdRelation, variableNodeIds);
                m_nodeIdToNodeMap.put(relationNodeId, relationNode);
            }

            // The task node is registered after every condition, variable and relation node it
            // refers to exists.
            final TaskNode newTaskNode =
                    new TaskNode(newTaskNodeId, oldTaskNode.getTask(), preconditionNodeIds, postconditionNodeIds);
            m_nodeIdToNodeMap.put(newTaskNodeId, newTaskNode);

            return getNodeById(replacementOutputConditionNodeId, ConditionNode.class);
        }

        // --------------------------------------------------------------------

        public boolean mergeConditions(ConditionNode outputConditionNode,
                                       ConditionNode inputConditionNode,
                                       Condition intersectCondition)
        {
            // Binds the input to the output: the output's id survives holding intersectCondition,
            // the input node is removed, and its consumers, variables and final status move to
            // that id. Then relation constraints are propagated until no value set changes.
            // Returns false if a relation yields no result, leaving this state partly edited.
            final NodeId inputConditionNodeId = inputConditionNode.getNodeId();

            // Reusing the output's id keeps the producer's postcondition set and
            // m_outputConditionNodeIds valid without rewiring.
            final NodeId intersectConditionNodeId = outputConditionNode.getNodeId();
            final ConditionNode intersectConditionNode = new ConditionNode(intersectConditionNodeId, intersectCondition);
            m_nodeIdToNodeMap.put(intersectConditionNodeId, intersectConditionNode);
            // The merged node keeps the output's producer and consumers, so earlier bindings to
            // the same output remain in place.
            intersectConditionNode.setPostconditionOfTaskNodeId(outputConditionNode.getPostconditionOfTaskNodeId());
            intersectConditionNode.getPreconditionOfTaskNodeIds().addAll(outputConditionNode.getPreconditionOfTaskNodeIds());

            // Inputs are final conditions or task preconditions, which are expected to have no
            // producer.
            Assert.eqNull(inputConditionNode.getPostconditionOfTaskNodeId(), "inputConditionNode.getPostconditionOfTaskNodeId()");
            for (NodeId taskNodeId : inputConditionNode.getPreconditionOfTaskNodeIds()) {

                // Each consumer task is cloned before its precondition set is edited, and the
                // clone takes its place in the map.
                final TaskNode taskNode = getNodeById(taskNodeId, TaskNode.class).clone();
                m_nodeIdToNodeMap.put(taskNodeId, taskNode);
                taskNode.getPreconditionNodeIds().remove(inputConditionNodeId);
                taskNode.getPreconditionNodeIds().add(intersectConditionNodeId);

                intersectConditionNode.getPreconditionOfTaskNodeIds().add(taskNodeId);
            }
            // The input node is dropped only after every consumer points to the merged id.
            m_nodeIdToNodeMap.remove(inputConditionNodeId);

            // A final input keeps its role under the merged id, which convertToAnswer and the
            // Answer read.
            if (m_finalConditionNodeIds.contains(inputConditionNodeId)) {

                m_finalConditionNodeIds.remove(inputConditionNodeId);
                m_finalConditionNodeIds.add(intersectConditionNodeId);
            }

            // The output's variables already name this id as their condition; only the input's
            // variables need repointing below.
            intersectConditionNode.getVariableNodeIds().addAll(outputConditionNode.getVariableNodeIds());
            intersectConditionNode.getVariableNodeIds().addAll(inputConditionNode.getVariableNodeIds());

            for (NodeId variableNodeId : inputConditionNode.getVariableNodeIds()) {

                final VariableNode variableNode = getNodeById(variableNodeId, VariableNode.class).clone();
                m_nodeIdToNodeMap.put(variableNodeId, variableNode);
                variableNode.setConditionNodeId(intersectConditionNodeId);
            }

            // Worklist of variables whose condition may have changed, seeded with every variable
            // on the merged node.
            final Queue<NodeId> inspectionNeedingVariableNodeIds =
                    new LinkedList<NodeId>(intersectConditionNode.getVariableNodeIds());
            while (!inspectionNeedingVariableNodeIds.isEmpty()) {

                final NodeId variableNodeId = inspectionNeedingVariableNodeIds.remove();
                final VariableNode variableNode = getNodeById(variableNodeId, VariableNode.class);
                final RelationNode relationNode = getNodeById(variableNode.getRelationNodeId(), RelationNode.class);
                final Relation<StateVariableId> relation = relationNode.getRelation();

                final Map<StateVariableId, ValueSet> stateVariableIdToCurrentValueSetMap = new LinkedHashMap<StateVariableId, ValueSet>();

                // Collects the current value set of each variable in the relation, read through
                // its current condition node and attribute name.
                for (StateVariableId stateVariableId : relationNode.getRelation().getVariableIds()) {
                    final VariableNode currentVariableNode = getNodeById(stateVariableId.m_variableNodeId, VariableNode.class);
                    final NodeId currentConditionNodeId = currentVariableNode.getConditionNodeId();
                    final ConditionNode currentConditionNode = getNodeById(currentConditionNodeId, ConditionNode.class);
                    final ValueSet currentValueSet = currentConditionNode.getCondition().
                            get(currentVariableNode.getAttributeName()).
                            getValueSet();
                    stateVariableIdToCurrentValueSetMap.put(stateVariableId, currentValueSet);
                }

                // The returned map holds only the variables whose value sets must change; a null
                // result makes the merge fail.
                final Map<StateVariableId, ValueSet> stateVariableIdToNewValueSetMap =
                        relation.calculateChanges(stateVariableIdToCurrentValueSetMap);

                if (null == stateVariableIdToNewValueSetMap) return false;

                for (Map.Entry<StateVariableId, ValueSet> entry : stateVariableIdToNewValueSetMap.entrySet()) {

                    final VariableNode currentVariableNode = getNodeById(entry.getKey().m_variableNodeId, VariableNode.class);
                    final NodeId currentConditionNodeId = currentVariableNode.getConditionNodeId();
                    ConditionNode currentConditionNode = getNodeById(currentConditionNodeId, ConditionNode.class);
                    final ValueSet currentValueSet = currentConditionNode.getCondition().
                            get(currentVariableNode.getAttributeName()).
                            getValueSet();
                    // An entry equal to the current set is treated as an assertion failure, since
                    // it would re-queue variables without any progress.
                    Assert.notEquals(currentValueSet, "currentValueSet", entry.getValue(), "entry.getValue()");

                    // The condition node is cloned before its condition is replaced, and the clone
                    // put in the map.
                    currentConditionNode = currentConditionNode.clone();
                    m_nodeIdToNodeMap.put(currentConditionNodeId, currentConditionNode);
                    currentConditionNode.setCondition(currentConditionNode.getCondition().replaceAttribute(
                            new AttributeImpl(currentVariableNode.getAttributeName(), entry.getValue())));

                    // Every variable on the changed condition is re-queued, including those of
                    // other relations, so a change spreads until no relation reports more.
                    inspectionNeedingVariableNodeIds.addAll(currentConditionNode.getVariableNodeIds());
                }
            }
            return true;
        }

        // --------------------------------------------------------------------

        public boolean isAnswer() {

            // A state is an answer when each input has been bound or closed as a disjunctive
            // sibling.
            return m_inputDetails.isEmpty();
        }

        // --------------------------------------------------------------------

        public Answer convertToAnswer(final Supergraph supergraph) {

            // Prunes this state in place and wraps it in an Answer whose methods read the state's
            // node map and condition sets directly. Pruning drops non-final postconditions that
            // nothing consumes, unbound disjunctive preconditions, and unused initial conditions
            // from the initial set.
            final List<NodeId> unusedNodeIds = new LinkedList<NodeId>();
            for (Node node : m_nodeIdToNodeMap.values()) {

                if (node instanceof ConditionNode) {

                    final ConditionNode conditionNode = (ConditionNode) node;
                    final NodeId conditionNodeId = conditionNode.getNodeId();

                    // Neither consumed nor final: either an unused initial condition or an unused
                    // task postcondition.
                    if (conditionNode.getPreconditionOfTaskNodeIds().isEmpty() &&
                        !m_finalConditionNodeIds.contains(conditionNodeId))
                    {
                        final NodeId taskNodeId = conditionNode.getPostconditionOfTaskNodeId();
                        // An unused initial condition leaves the initial set but stays in the node
                        // map; continue skips the next check, which would otherwise take it for a
                        // stray precondition now that it is no longer initial.
                        if (null == taskNodeId) {
                            m_initialConditionNodeIds.remove(node.getNodeId());
                            continue;
                        }
                        else {
                            // An unused postcondition is unlinked from its task, which must keep
                            // at least one postcondition.
                            final TaskNode taskNode = getNodeById(taskNodeId, TaskNode.class);
                            taskNode.getPostconditionNodeIds().remove(conditionNodeId);
                            Assert.geq(taskNode.getPostconditionNodeIds().size(), "taskNode.getPostconditionNodeIds().size()", 1);
                            unusedNodeIds.add(conditionNodeId);
                        }
                    }

                    // No producer and not initial: a precondition left unbound because a
                    // disjunctive sibling was bound. It must have exactly one consumer, and that
                    // task must keep at least one precondition.
                    if ((conditionNode.getPostconditionOfTaskNodeId() == null) &&
                        !m_initialConditionNodeIds.contains(conditionNodeId))
                    {
                        final Set<NodeId> preconditionOfTaskNodeIds = conditionNode.getPreconditionOfTaskNodeIds();
                        Assert.eq(preconditionOfTaskNodeIds.size(), "preconditionOfTaskNodeIds.size()", 1);
                        for (NodeId preconditionOfTaskNodeId : preconditionOfTaskNodeIds ) {
                            final TaskNode taskNode = getNodeById(preconditionOfTaskNodeId, TaskNode.class);
                            taskNode.getPreconditionNodeIds().remove(conditionNodeId);
                            Assert.geq(taskNode.getPreconditionNodeIds().size(), "taskNode.getPreconditionNodeIds().size()", 1);
                        }
                        unusedNodeIds.add(conditionNodeId);
                    }
                }
            }

            // Removal waits until the loop ends so the map is not changed while its values are
            // being iterated.
            m_nodeIdToNodeMap.keySet().removeAll(unusedNodeIds);

            // The Answer keeps no copies, so every query reflects the pruned state.
            return new Answer() {

                @Override
                public String toString() {

                    return State.this.toString();
                }

                @Override
                public Set<NodeId> getTaskNodeIds() {

                    final Set<NodeId> taskNodeIds = new LinkedHashSet<NodeId>();
                    for (Node node : m_nodeIdToNodeMap.values()) {

                        if (node instanceof TaskNode) taskNodeIds.add(node.getNodeId());
                    }
                    return taskNodeIds;
                }

                @Override
                public boolean isInitialConditionNodeId(NodeId conditionNodeId) {

                    Require.neqNull(conditionNodeId, "conditionNodeId");

                    return m_initialConditionNodeIds.contains(conditionNodeId);
                }

                @Override
                public boolean isFinalConditionNodeId(NodeId conditionNodeId) {

                    Require.neqNull(conditionNodeId, "conditionNodeId");

                    return m_finalConditionNodeIds.contains(conditionNodeId);
                }

                @Override
                public Set<NodeId> getChildTaskNodeIds(NodeId conditionNodeId) {

                    Require.neqNull(conditionNodeId, "conditionNodeId");

                    return getNodeById(conditionNodeId, ConditionNode.class).getPreconditionOfTaskNodeIds();
                }

                @Override
                public Condition getConditionByNodeId(NodeId conditionNodeId) {

                    Require.neqNull(conditionNodeId, "conditionNodeId");

                    return getNodeById(conditionNodeId, ConditionNode.class).getCondition();
                }

                @Override
                public Set<NodeId> getPreconditionNodeIdsForTask(NodeId taskNodeId) {

                    Require.neqNull(taskNodeId, "taskNodeId");

                    return getNodeById(taskNodeId, TaskNode.class).getPreconditionNodeIds();
                }


                @Override
                public Set<NodeId> getPostconditionNodeIdsForTask(NodeId taskNodeId) {

                    Require.neqNull(taskNodeId, "taskNodeId");

                    return getNodeById(taskNodeId, TaskNode.class).getPostconditionNodeIds();
                }

                @Override
                public Task getTaskByNodeId(NodeId taskNodeId) {

                    // Rebuilds a Task from the node's contract and relations but with its
                    // conditions as narrowed in this state.
                    final TaskNode taskNode = getNodeById(taskNodeId, TaskNode.class);

                    final Set<Condition> preconditions = new LinkedHashSet<Condition>();
                    for (NodeId nodeId : taskNode.getPreconditionNodeIds()) {

                        preconditions.add(getNodeById(nodeId, ConditionNode.class).getCondition());
                    }
                    final Set<Condition> postconditions = new LinkedHashSet<Condition>();
                    for (NodeId nodeId : taskNode.getPostconditionNodeIds()) {

                        postconditions.add(getNodeById(nodeId, ConditionNode.class).getCondition());
                    }

                    return new TaskImpl(taskNode.getTask().getContract(),
                                        preconditions,
                                        postconditions,
                                        taskNode.getTask().getRelations());
                }

                @Override
                public int getDistanceByNodeId(NodeId taskNodeId) {

                    Require.neqNull(taskNodeId, "taskNodeId");

                    // The distance comes from the supergraph, keyed by the task object the node
                    // still refers to.
                    return supergraph.getGreenDistanceByTask(getNodeById(taskNodeId, TaskNode.class).getTask());
                }

                @Override
                public Set<NodeId> getChildren(NodeId nodeId) {

                    // Conditions lead to their consumer tasks and tasks to their postconditions;
                    // any other node must be a task.
                    final Node node = m_nodeIdToNodeMap.get(nodeId);
                    if (node instanceof ConditionNode) {
                        final ConditionNode conditionNode = (ConditionNode) node;
                        return conditionNode.getPreconditionOfTaskNodeIds();
                    }
                    Assert.instanceOf(node, "node", TaskNode.class);
                    final TaskNode taskNode = (TaskNode) node;
                    return taskNode.getPostconditionNodeIds();
                }

                @Override
                public Set<NodeId> getParents(NodeId nodeId) {

                    // Reverse of getChildren: a condition's parent is its producing task, if any,
                    // and a task's parents are its preconditions.
                    final Node node = m_nodeIdToNodeMap.get(nodeId);
                    if (node instanceof ConditionNode) {
                        final ConditionNode conditionNode = (ConditionNode) node;
                        final NodeId preconditionNodeId = conditionNode.getPostconditionOfTaskNodeId();
                        if (null == preconditionNodeId) {
                            return Collections.emptySet();
                        }
                        return Collections.singleton(preconditionNodeId);
                    }
                    Assert.instanceOf(node, "node", TaskNode.class);
                    final TaskNode taskNode = (TaskNode) node;
                    return taskNode.getPreconditionNodeIds();
                }

                @Override
                public Set<NodeId> getInitialConditions() {

                    // Returns the live set, already pruned of unused initial conditions.
                    return m_initialConditionNodeIds;
                }
            };
        }

        // --------------------------------------------------------------------

        @Override
        public String toString() {

            return "{State " + toContentString() + "}";
        }

        // --------------------------------------------------------------------

        public String dumpDot() {

            // Writes the state's text form and its open inputs, then a Graphviz digraph with
            // conditions as ellipses, tasks as boxes and edges from preconditions to tasks to
            // postconditions; variable and relation nodes are left out.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this).append("\n");
            stringBuilder.append("  unmatched InputDetails: ").append(m_inputDetails).append("\n");
            stringBuilder.append("-----\n");
            stringBuilder.append("digraph G {\n");
            stringBuilder.append("node [shape=ellipse];\n");
            for (Map.Entry<NodeId, Node> nodeIdNodeEntry : m_nodeIdToNodeMap.entrySet()) {

                if (nodeIdNodeEntry.getValue() instanceof ConditionNode) {

                    final ConditionNode conditionNode = (ConditionNode) nodeIdNodeEntry.getValue();
                    stringBuilder.append(nodeIdNodeEntry.getKey()).
                            append(" [label=\"").
                            append(conditionNode).
                            append("\"];\n");
                }
            }
            // All conditions are written before any task, because a DOT node default applies to
            // the node statements that follow it.
            stringBuilder.append("node [shape=box];\n");
            for (Map.Entry<NodeId, Node> nodeIdNodeEntry : m_nodeIdToNodeMap.entrySet()) {

                if (nodeIdNodeEntry.getValue() instanceof TaskNode) {

                    final TaskNode taskNode = (TaskNode) nodeIdNodeEntry.getValue();
                    stringBuilder.append(nodeIdNodeEntry.getKey()).
                            append(" [label=\"").
                            append(taskNode).
                            append("\"];\n");
                }
            }
            // Edges come in a third pass, after every node has been declared with its shape.
            for (Map.Entry<NodeId, Node> nodeIdNodeEntry : m_nodeIdToNodeMap.entrySet()) {

                if (nodeIdNodeEntry.getValue() instanceof TaskNode) {

                    final TaskNode taskNode = (TaskNode) nodeIdNodeEntry.getValue();
                    for (NodeId nodeId : taskNode.getPreconditionNodeIds()) {
                        stringBuilder.append(nodeId).
                                append(" -> ").
                                append(nodeIdNodeEntry.getKey()).append(";\n");
                    }
                    for (NodeId nodeId : taskNode.getPostconditionNodeIds()) {
                        stringBuilder.append(nodeIdNodeEntry.getKey()).
                                append(" -> ").
                                append(nodeId).
                                append(";\n");
                    }
                }
            }
            stringBuilder.append("}\n");
            return stringBuilder.toString();

        }
    }

    // ------------------------------------------------------------------------

    public static class TaskPool extends AbstractGraph  {

        /**
         * Ids of every pool postcondition, sorted so next() can resume from a task cursor with
         * tailSet.
         */
        private final SortedSet<NodeId> m_outputConditionNodeIds = new TreeSet<NodeId>();

        public TaskPool() {}

        /**
         * Adds a task with its own new condition nodes, none shared with other tasks:
         * preconditions list it as a consumer, postconditions name it as producer and become pool
         * outputs.
         */
        public void addTask(Task task) {

            // The task id is drawn first so the condition nodes can refer to it before the
            // TaskNode exists.
            final NodeId taskNodeId = m_nodeIdGenerator.getNextNodeId();

            final Set<NodeId> preconditionNodeIds = translateConditions(task.getPreconditions());
            for (NodeId preconditionNodeId : preconditionNodeIds) {
                getNodeById(preconditionNodeId, ConditionNode.class).getPreconditionOfTaskNodeIds().add(taskNodeId);
            }

            final Set<NodeId> postconditionNodeIds = translateConditions(task.getPostconditions());
            for (NodeId postconditionNodeId : postconditionNodeIds) {
                getNodeById(postconditionNodeId, ConditionNode.class).setPostconditionOfTaskNodeId(taskNodeId);
            }
            getOutputConditionNodeIds().addAll(postconditionNodeIds);

            TaskNode taskNode =
                    new TaskNode(taskNodeId, task, preconditionNodeIds, postconditionNodeIds);
            m_nodeIdToNodeMap.put(taskNodeId, taskNode);
        }

        /**
         * Creates one ConditionNode per condition and returns their ids in the set's iteration
         * order; the returned set becomes one of the task node's edge sets.
         */
        private Set<NodeId> translateConditions(Set<Condition> conditions) {

            Set<NodeId> preconditionNodeIds = new LinkedHashSet<NodeId>();
            for (Condition condition : conditions) {
                final NodeId conditionNodeId = m_nodeIdGenerator.getNextNodeId();
                preconditionNodeIds.add(conditionNodeId);
                final ConditionNode conditionNode = new ConditionNode(conditionNodeId, condition);
                m_nodeIdToNodeMap.put(conditionNodeId, conditionNode);
            }
            return preconditionNodeIds;
        }

        public SortedSet<NodeId> getOutputConditionNodeIds() {
            return m_outputConditionNodeIds;
        }

        // --------------------------------------------------------------------

        @Override
        public String toString() {

            return "{TaskPool " + toContentString() + "}";
        }
    }

}
