/*
 * Builds a planning graph over a workflow specification, one step at a time. Condition bins from a
 * shared condition partition become nodes, and so does each task. Edges run from a task's
 * precondition bins to the task, and from the task to its postcondition bins. The constructor
 * seeds the specification's preconditions as green at distance 0 and its postconditions as red at
 * distance 0. Each addTask call adds one task node and turns its conditions into bin nodes,
 * creating or merging nodes as the partition reports bin changes through a listener. It then runs
 * a worklist that lowers green distances forward from the seeds and red distances backward, and
 * the specification counts as solvable once every final node is green.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.util.Reference;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionBin;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionPartition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;
import edu.dalremex.cse.mobilab.openworkflow.workflow.PartialCondition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.PartialConditionImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Specification;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nodes live in the inherited node map keyed by NodeId, and the maps below let callers go from a
 * task or condition bin to its node. Condition bins are replaced as the partition merges them, so
 * node ids stay stable while the bin keys change.
 */
public class SupergraphImpl extends AbstractGraph implements Supergraph
{
    /**
     * Passed as bIsPreconditions to translateConditionsForTask to pick which link set on each bin
     * node receives the task.
     */
    private static final boolean PRECONDITIONS = true;
    private static final boolean POSTCONDITIONS = false;

    /**
     * Ids of the bin nodes for the specification's preconditions, the green distance-0 seeds.
     * Merges replace a dropped id with the surviving one, so the set stays in step with the node
     * map.
     */
    private final Set<NodeId> m_initialConditionBinNodeIds = new LinkedHashSet<>();
    /**
     * Ids of the bin nodes for the specification's postconditions, the red distance-0 seeds, each
     * of which isSolvable checks for green. It is kept current across merges the same way.
     */
    private final Set<NodeId> m_finalConditionBinNodeIds = new LinkedHashSet<>();
    /**
     * Maps each live condition bin to its node. A merge removes every absorbed bin and keys the
     * surviving node by the partition's new bin.
     */
    private final Map<ConditionBin, NodeId> m_conditionBinToNodeIdMap = new LinkedHashMap<>();
    /**
     * Each added task with its node, also used by addTask to ignore a task added twice.
     */
    private final Map<Task, NodeId> m_taskToNodeIdMap = new LinkedHashMap<>();
    private final Specification m_specification;
    /**
     * One partition is shared by the specification and every task, so conditions the partition
     * places together end up in one bin and one node, whichever side they come from.
     */
    private final ConditionPartition m_conditionPartition = new ConditionPartition();

    /**
     * Preconditions are translated first, then postconditions. Both calls pass no inspection set,
     * so no color propagation runs here, and no task nodes exist yet to propagate to.
     */
    public SupergraphImpl(Specification specification)
    {
        Require.neqNull(specification, "specification");
        m_specification = specification;

        { // -- TRANSLATE INITIAL PARTIAL CONDITIONS
            // The returned set holds one id per distinct node, so two preconditions sharing a bin
            // set green only once. This matters because setGreen on a node that is already green
            // needs a strictly smaller distance.
            Set<NodeId> preconditionNodeIds = translateConditions(specification.getPreconditions(), null);
            for (NodeId preconditionNodeId : preconditionNodeIds)
            {
                m_initialConditionBinNodeIds.add(preconditionNodeId);
                getNodeById(preconditionNodeId, ConditionBinNode.class).setGreen(0);
            }
        } // end block.

        { // -- TRANSLATE FINAL PARTIAL CONDITIONS
            // Postcondition translation can merge bins created for the preconditions. The merge
            // moves initial membership and color onto the surviving node, so the ids gathered in
            // the block above stay meaningful.
            Set<NodeId> postconditionNodeIds = translateConditions(specification.getPostconditions(), null);
            for (NodeId postconditionNodeId : postconditionNodeIds)
            {
                m_finalConditionBinNodeIds.add(postconditionNodeId);
                // Red distance 0 seeds the backward search. A node's red distance is later the hop
                // count to the nearest final node through its children.
                getNodeById(postconditionNodeId, ConditionBinNode.class).setRed(0);
            }
        } // end block.
    }

    /**
     * Returns the live set rather than a new one, so callers see later merges reflected in it.
     */
    public Set<NodeId> getInitialPartialConditionNodeIds()
    {
        return m_initialConditionBinNodeIds;
    }

    public Set<NodeId> getFinalPartialConditionNodeIds()
    {
        return m_finalConditionBinNodeIds;
    }

    public Specification getSpecification()
    {
        return m_specification;
    }

    /**
     * Checks every final bin node for green, and returns true when there are no final nodes. Green
     * spreads only through merges and addTask's propagation, so the result can turn from false to
     * true as tasks are added.
     */
    public boolean isSolvable()
    {
        for (NodeId finalConditionBinNodeId : m_finalConditionBinNodeIds)
        {
            // -- ENSURE EACH POSTCONDITION NODE HAS BEEN TOUCHED BY THE INITIALIZED NODES.
            if (false == getNodeById(finalConditionBinNodeId, ConditionBinNode.class).isGreen())
                return false;
        }
        return true;
    }

    /**
     * Adds one task, links it to the bin nodes of its conditions and propagates colors. Ids of
     * nodes that turn green or red for the first time are added to newColoredNodeIds, and ids of
     * nodes that end up both green and red to newRedAndGreedNodeIds. Both sets are only added to,
     * so callers can pass sets that accumulate across calls.
     */
    public void addTask(Task task, Set<NodeId> newColoredNodeIds, Set<NodeId> newRedAndGreedNodeIds)
    {
        Require.neqNull(task, "task");
        Require.neqNull(newColoredNodeIds, "newColoredNodeIds");
        Require.neqNull(newRedAndGreedNodeIds, "newRedAndGreedNodeIds");
        // A task already present is ignored, and the output sets are left untouched.
        if (m_taskToNodeIdMap.containsKey(task))
            return;

        // Worklist for propagateColors. It is filled with the new task node, new bin nodes and the
        // nodes touched by merges during translation.
        Set<NodeId> colorInspectionNeedingNodeIds = new LinkedHashSet<>();

        // -- ADD NEW TASK.
        NodeId taskNodeId = m_nodeIdGenerator.getNextNodeId();
        // The node is put into the map before the condition sets are translated, so merges during
        // translation can look it up.
        colorInspectionNeedingNodeIds.add(taskNodeId);
        m_taskToNodeIdMap.put(task, taskNodeId);
        // The task node keeps its own sets, so later merges can rewrite its edges in place.
        TaskNode taskNode = new TaskNode(taskNodeId, task, new LinkedHashSet<NodeId>(), new LinkedHashSet<NodeId>());
        m_nodeIdToNodeMap.put(taskNodeId, taskNode);

        // Preconditions are translated and linked before postconditions. If postcondition
        // translation then merges one of these bin nodes away, the merge finds this task in the
        // dropped node's link set and rewrites the task's precondition ids.
        Set<NodeId> preconditionNodeIds = translateConditionsForTask(
                task.getPreconditions(),
                colorInspectionNeedingNodeIds,
                taskNodeId,
                PRECONDITIONS);
        taskNode.getPreconditionNodeIds().addAll(preconditionNodeIds);

        Set<NodeId> postconditionNodeIds = translateConditionsForTask(
                task.getPostconditions(),
                colorInspectionNeedingNodeIds,
                taskNodeId,
                POSTCONDITIONS);
        taskNode.getPostconditionNodeIds().addAll(postconditionNodeIds);

        // Runs only after both sides are linked, so the task's green check sees all of its parents
        // and its red check sees all of its children.
        propagateColors(colorInspectionNeedingNodeIds, newColoredNodeIds, newRedAndGreedNodeIds);
    }

    /**
     * Returns the node ids for the given conditions. It records the task on each bin node, as a
     * child for preconditions or as a parent for postconditions; the caller fills the task node's
     * own sets.
     */
    private Set<NodeId> translateConditionsForTask(
            Set<Condition> conditions,
            Set<NodeId> colorInspectionNeedingNodeIds,
            NodeId taskNodeId,
            boolean bIsPreconditions)
    {
        Require.neqNull(conditions, "conditions");
        Require.neqNull(colorInspectionNeedingNodeIds, "colorInspectionNeedingNodeIds");
        Require.neqNull(taskNodeId, "taskNodeId");

        Set<NodeId> conditionNodeIds = translateConditions(conditions, colorInspectionNeedingNodeIds);
        // -- LINK THE CONDITION WITH A PARAMETER TO THIS TASK.
        for (NodeId conditionNodeId : conditionNodeIds)
        {
            // The cast holds because translateConditions returns only ids taken from the
            // bin-to-node map.
            ConditionBinNode conditionBinNode = getNodeById(conditionNodeId, ConditionBinNode.class);
            (bIsPreconditions ? 
                conditionBinNode.getPreconditionOfTaskNodeIds() : 
                conditionBinNode.getPostconditionOfTaskNodeIds()).add(taskNodeId);
        }
        return conditionNodeIds;
    }

    /**
     * Adds all conditions to the partition, letting the listener create or merge nodes as bins
     * change, then maps each condition to its current bin and node. colorInspectionNeedingNodeIds
     * may be null, as the constructor passes; nodes are then created and merged but nothing is
     * queued.
     */
    private Set<NodeId> translateConditions(
            Set<Condition> conditions,
            final Set<NodeId> colorInspectionNeedingNodeIds)
    {
        Require.neqNull(conditions, "conditions");
        
        // Created per call so the listener carries this call's inspection set into
        // handleConditionBinUpdate.
        ConditionPartition.Listener incrementalConditionPartitionListener
                = new ConditionPartition.Listener()
        {
            @Override
            public void updateBins(
                    List<ConditionBin> removedConditionBins,
                    ConditionBin newConditionBin)
            {
                handleConditionBinUpdate(
                        removedConditionBins,
                        newConditionBin,
                        colorInspectionNeedingNodeIds);
            }
        };
        
        // -- PROJECT EACH PARAMETER CONDITION TO A PARTIAL CONDITION.
        // All conditions are added first, so merges caused by later conditions are done before any
        // node is collected.
        for (Condition condition : conditions)
            m_conditionPartition.addAndGetBinForCondition(condition, incrementalConditionPartitionListener);
        // A linked set, so conditions in one bin yield one id, in the order their bins are first
        // seen.
        Set<NodeId> conditionNodeIds = new LinkedHashSet<>();
        for (Condition condition : conditions)
        {
            // The listener ran inside the adds above when bins changed. A bin seen for the first
            // time got its node from the listener, which is why the lookup below must succeed.
            ConditionBin conditionBin = m_conditionPartition.getBinForCondition(condition);

            // The bins looked up here are the partition's current ones, so a bin replaced by an
            // earlier merge is never used as a key.
            NodeId conditionBinNodeId = m_conditionBinToNodeIdMap.get(conditionBin);
            Assert.neqNull(conditionBinNodeId, "conditionBinNodeId");
            conditionNodeIds.add(conditionBinNodeId);
        }

        return conditionNodeIds;
    }

    /**
     * Keeps the node graph in line with a partition change. An empty removed list means a
     * brand-new bin and creates a fresh node. Otherwise the removed bins were combined into
     * newConditionBin, and their nodes are folded into the node of the first removed bin. Example:
     * bins A, B and C with nodes 4, 7 and 9 merged into D leave node 4 keyed by D, with nodes 7
     * and 9 gone and their edges, colors and seed membership moved to node 4.
     */
    private void handleConditionBinUpdate(
            List<ConditionBin> removedConditionBins,
            ConditionBin newConditionBin,
            Set<NodeId> colorInspectionNeedingNodeIds)
    {
        Require.neqNull(newConditionBin, "newConditionBin", 1);
        Require.neqNull(removedConditionBins, "removedConditionBins", 1);
        // A fresh node starts uncolored and unlinked. It is queued so propagation can settle it
        // once the caller links it to the task.
        if (removedConditionBins.isEmpty())
        {
            // -- THIS CONDITION MAPS TO A NEW PARTIAL CONDITION.
            NodeId conditionBinNodeId = m_nodeIdGenerator.getNextNodeId();
            ConditionBinNode conditionBinNode = new ConditionBinNode(conditionBinNodeId, newConditionBin);
            m_conditionBinToNodeIdMap.put(newConditionBin, conditionBinNodeId);
            m_nodeIdToNodeMap.put(conditionBinNodeId, conditionBinNode);
            if (null != colorInspectionNeedingNodeIds)
                colorInspectionNeedingNodeIds.add(conditionBinNodeId);
        }
        else // -- MERGE N CONDITION BIN NODES INTO THE NODE OF THE FIRST REMOVED BIN.
        {
            // Only the first removed bin's node survives, so tasks already linked to that id keep
            // their links.
            Iterator<ConditionBin> itr = removedConditionBins.iterator();
            NodeId nodeId = m_conditionBinToNodeIdMap.remove(itr.next());
            Assert.neqNull(nodeId, "nodeId");

            // -- REMAP THE NEW CONDITION TO THE CONDITION BIN NODE ID.
            m_conditionBinToNodeIdMap.put(newConditionBin, nodeId);

            // -- UPDATE THE CONDITION BIN NODE WITH THE NEW CONDITION BIN.
            ConditionBinNode conditionBinNode = getNodeById(nodeId, ConditionBinNode.class);
            // The node reads its bin when building its partial condition, so it must follow the
            // replacement.
            conditionBinNode.setConditionBin(newConditionBin);

            // With a single removed bin the bin is only re-keyed and the edges stay the same, so
            // no new inspection is needed. With more bins the node gains edges and possibly
            // shorter distances, so it is queued.
            if (itr.hasNext() && null != colorInspectionNeedingNodeIds)
                colorInspectionNeedingNodeIds.add(nodeId);
            // Each further bin's node is dropped and folded into the survivor.
            while (itr.hasNext())
            {
                // -- REMOVE NODE OF OBSOLETE NODEID.
                NodeId secondNodeId = m_conditionBinToNodeIdMap.remove(itr.next());
                Assert.neqNull(secondNodeId, "secondNodeId");

                // -- COLLECT STATISTICS FROM THE COLOR OF THE REMOVED NODE.
                ConditionBinNode secondConditionBinNode = (ConditionBinNode) m_nodeIdToNodeMap.remove(secondNodeId);
                Assert.neqNull(secondConditionBinNode, "secondConditionBinNode");
                // A dropped node that still waits for color inspection is no longer inspected.
                if (null != colorInspectionNeedingNodeIds)
                    colorInspectionNeedingNodeIds.remove(secondNodeId);
                // The merged node keeps the shorter distance of the two. For example, surviving
                // green 3 and removed green 1 give 1. The removed node's distance is taken only
                // when it is shorter or the surviving node has none, since setGreen and setRed
                // accept only a strictly smaller distance.
                if (secondConditionBinNode.isGreen() && (false == conditionBinNode.isGreen()
                        || secondConditionBinNode.getGreenDistance() < conditionBinNode.getGreenDistance()))
                    conditionBinNode.setGreen(secondConditionBinNode.getGreenDistance());
                if (secondConditionBinNode.isRed() && (false == conditionBinNode.isRed()
                        || secondConditionBinNode.getRedDistance() < conditionBinNode.getRedDistance()))
                    conditionBinNode.setRed(secondConditionBinNode.getRedDistance());

                // -- AN INITIAL OR FINAL NODE THAT IS DROPPED IS REPLACED BY THE SURVIVING NODE.
                if (m_initialConditionBinNodeIds.remove(secondNodeId))
                    m_initialConditionBinNodeIds.add(nodeId);
                // A node can be both initial and final, so the two sets are checked independently.
                if (m_finalConditionBinNodeIds.remove(secondNodeId))
                    m_finalConditionBinNodeIds.add(nodeId);

                // -- UPDATE THE TASKS' CONDITION NODE IDS TO THE NEW NODE.

                // -- UPDATE POST-CONDITIONS PARENT TASKS.
                for (NodeId parentTaskNodeId : secondConditionBinNode.getPostconditionOfTaskNodeIds())
                {
                    // This parent task produces the condition, so its postcondition set is
                    // rewritten from the dropped id to the surviving one. Being a set, it keeps
                    // one copy even if the task was linked to both nodes.
                    TaskNode parentTaskNode = getNodeById(parentTaskNodeId, TaskNode.class);
                    parentTaskNode.getPostconditionNodeIds().remove(secondNodeId);
                    parentTaskNode.getPostconditionNodeIds().add(nodeId);

                    // The link is mirrored on the surviving node. The producing task is queued
                    // because its red distance comes from its children, and this one may now be
                    // shorter.
                    conditionBinNode.getPostconditionOfTaskNodeIds().add(parentTaskNodeId);
                    if (null != colorInspectionNeedingNodeIds)
                        colorInspectionNeedingNodeIds.add(parentTaskNodeId);
                }

                // -- UPDATE PRE-CONDITIONS CHILD TASKS.
                for (NodeId childTaskNodeId : secondConditionBinNode.getPreconditionOfTaskNodeIds())
                {
                    // Same rewrite for tasks that use this condition as a precondition.
                    TaskNode childTaskNode = getNodeById(childTaskNodeId, TaskNode.class);
                    childTaskNode.getPreconditionNodeIds().remove(secondNodeId);
                    childTaskNode.getPreconditionNodeIds().add(nodeId);

                    conditionBinNode.getPreconditionOfTaskNodeIds().add(childTaskNodeId);
                    // The child task now has the surviving node as a parent, so its green distance
                    // may change and it is queued for another look.
                    if (null != colorInspectionNeedingNodeIds)
                        colorInspectionNeedingNodeIds.add(childTaskNodeId);
                }
            }
        }
    }

    /**
     * Worklist loop. It takes any queued node, recomputes its green distance from its parents and
     * its red distance from its children, and when a distance drops, markGreen or markRed queues
     * the neighbors that depend on it. Distances start at zero or above and only ever drop by
     * whole steps, so the loop ends. Example: a conjunct task whose precondition nodes have green
     * 0 and 2 gets green 3, while as a disjunct it would get green 1.
     */
    private void propagateColors(
            Set<NodeId> inspectionNeedingNodeIds,
            Set<NodeId> newColoredNodeIds,
            Set<NodeId> newRedAndGreedNodeIds)
    {
        Require.neqNull(inspectionNeedingNodeIds, "inspectionNeedingNodeIds"); // NEW NODES (INSPECT AGAINST GRAPH).
        Require.neqNull(newColoredNodeIds, "newColoredNodeIds");
        Require.neqNull(newRedAndGreedNodeIds, "newRedAndGreedNodeIds");
        while (false == inspectionNeedingNodeIds.isEmpty())
        {
            Iterator<NodeId> nodeIdIterator = inspectionNeedingNodeIds.iterator();
            NodeId nodeId = nodeIdIterator.next();
            // The node is removed before it is inspected, so a later marking of a neighbor can
            // queue it again.
            nodeIdIterator.remove();

            SupergraphNode supergraphNode = getNodeById(nodeId, SupergraphNode.class);

            // -- 1. CHECK IF GRAPH NODE IS GREEN (FORWARD SEARCH) AS A DISJUNCT.
            //   -- 1.1. IF ANY PARENTS ARE GREEN.
            if (Junction.DISJUNCT == supergraphNode.getJunction())
            {
                // Holds the smallest green distance among the parents, and stays null when no
                // parent is green. A Reference is used because the anonymous visitor cannot assign
                // a local variable.
                final Reference<Integer> minGreenParentDistanceRef = new Reference<>();
                supergraphNode.visitParents(new Node.Visitor()
                {
                    @Override
                    public void visit(NodeId parentNodeId)
                    {
                        SupergraphNode parentSupergraphNode = getNodeById(parentNodeId, SupergraphNode.class);
                        // -- FIND GREEN PARENT OF SHORTEST DISTANCE.
                        if (parentSupergraphNode.isGreen()
                                && (null == minGreenParentDistanceRef.getValue()
                                || minGreenParentDistanceRef.getValue() > parentSupergraphNode.getGreenDistance()))
                        {
                            minGreenParentDistanceRef.setValue(parentSupergraphNode.getGreenDistance());
                        }
                    }
                });

                // Marks only when the new distance, one more than the nearest green parent, is
                // strictly smaller than any the node already has, matching the strict check in
                // markGreen.
                if (null != minGreenParentDistanceRef.getValue()
                        && (false == supergraphNode.isGreen()
                        || (supergraphNode.isGreen()
                        && supergraphNode.getGreenDistance() > minGreenParentDistanceRef.getValue() + 1)))
                {
                    markGreen(
                            supergraphNode,
                            minGreenParentDistanceRef.getValue() + 1,
                            inspectionNeedingNodeIds,
                            newColoredNodeIds,
                            newRedAndGreedNodeIds);
                }
            }

            // -- 1.2. IF ALL PARENTS ARE GREEN.
            if (Junction.CONJUNCT == supergraphNode.getJunction())
            {
                // The visitor stops looking once a non-green parent is found. A conjunct node with
                // no parents keeps a null maximum and is never marked green by this step.
                final Reference<Boolean> hasNonGreenParentRef = new Reference<>(false);
                final Reference<Integer> maxGreenParentDistanceRef = new Reference<>();
                supergraphNode.visitParents(new Node.Visitor()
                {
                    @Override
                    public void visit(NodeId parentNodeId)
                    {
                        if (hasNonGreenParentRef.getValue())
                            return;

                        SupergraphNode parentSupergraphNode = getNodeById(parentNodeId, SupergraphNode.class);
                        // -- DETERMINE IF NOT ALL PARENTS ARE GREEN.
                        if (false == parentSupergraphNode.isGreen())
                        {
                            hasNonGreenParentRef.setValue(true);
                            return;
                        }

                        // -- FIND LONGEST GREEN PARENT DISTANCE.
                        if (null == maxGreenParentDistanceRef.getValue()
                                || maxGreenParentDistanceRef.getValue() < parentSupergraphNode.getGreenDistance())
                        {
                            maxGreenParentDistanceRef.setValue(parentSupergraphNode.getGreenDistance());
                        }
                    }
                });
                // A conjunct takes the farthest parent plus one, because it needs every parent.
                if (false == hasNonGreenParentRef.getValue()
                        && null != maxGreenParentDistanceRef.getValue()
                        && (false == supergraphNode.isGreen()
                        || (supergraphNode.isGreen()
                        && supergraphNode.getGreenDistance() > maxGreenParentDistanceRef.getValue() + 1)))
                {
                    markGreen(
                            supergraphNode,
                            maxGreenParentDistanceRef.getValue() + 1,
                            inspectionNeedingNodeIds,
                            newColoredNodeIds,
                            newRedAndGreedNodeIds);
                }
            }

            // -- 2. CHECK IF GRAPH NODE IS RED (BACKWARDS SEARCH).
            //   -- 2.1. IF SHORTEST CHILD PATH (RED).
            {
                // Red is checked for every node regardless of junction: one red child is enough.
                final Reference<Integer> minRedChildDistanceRef = new Reference<>();
                supergraphNode.visitChildren(new Node.Visitor()
                {
                    @Override
                    public void visit(NodeId childNodeId)
                    {
                        SupergraphNode childSupergraphNode = getNodeById(childNodeId, SupergraphNode.class);

                        // -- FIND RED CHILD OF SHORTEST DISTANCE.
                        if (childSupergraphNode.isRed()
                                && (null == minRedChildDistanceRef.getValue()
                                || minRedChildDistanceRef.getValue() > childSupergraphNode.getRedDistance()))
                        {
                            minRedChildDistanceRef.setValue(childSupergraphNode.getRedDistance());
                        }
                    }
                });

                // The red distance is one more than the nearest red child, and is taken only if it
                // is strictly shorter.
                if (null != minRedChildDistanceRef.getValue()
                        && (false == supergraphNode.isRed()
                        || (supergraphNode.isRed()
                        && supergraphNode.getRedDistance() > minRedChildDistanceRef.getValue() + 1)))
                {
                    markRed(
                            supergraphNode,
                            minRedChildDistanceRef.getValue() + 1,
                            inspectionNeedingNodeIds,
                            newColoredNodeIds,
                            newRedAndGreedNodeIds);
                }
            }
        }
    }

    /**
     * Sets or lowers the red distance and queues every parent, because a parent's red distance is
     * derived from its children. Only the first red marking records the node in newColoredNodeIds,
     * and in newRedAndGreedNodeIds if it was already green.
     */
    private void markRed(
            SupergraphNode supergraphNode,
            int nDistance,
            Set<NodeId> inspectionNeedingNodeIds,
            Set<NodeId> newColoredNodeIds,
            Set<NodeId> newRedAndGreedNodeIds)
    {
        Require.neqNull(supergraphNode, "supergraphNode");
        Require.neqNull(inspectionNeedingNodeIds, "inspectionNeedingNodeIds");
        Require.neqNull(newColoredNodeIds, "newColoredNodeIds");
        Require.neqNull(newRedAndGreedNodeIds, "newRedAndGreedNodeIds");
        if (false == supergraphNode.isRed())
        {
            // -- NEWLY COLORED NODE.
            supergraphNode.setRed(nDistance);
            newColoredNodeIds.add(supergraphNode.getNodeId());
            if (supergraphNode.isGreen())
                newRedAndGreedNodeIds.add(supergraphNode.getNodeId());
        }
        else
        {
            // Lowering requires a strictly smaller distance, which the check in propagateColors
            // already guarantees.
            Require.lt(nDistance, "nDistance", supergraphNode.getRedDistance(), "supergraphNode.getRedDistance()");
            supergraphNode.setRed(nDistance);
        }

        // -- RUN PARENTS THROUGH COLOR INSPECTION.
        supergraphNode.visitParents(new Node.Visitor() {
            @Override
            public void visit(NodeId parentNodeId)
            {
                inspectionNeedingNodeIds.add(parentNodeId);
            }
        });
    }

    /**
     * Forward counterpart of markRed: it sets or lowers green and queues every child, because a
     * child's green distance depends on its parents.
     */
    private void markGreen(
            SupergraphNode supergraphNode,
            int nDistance,
            Set<NodeId> inspectionNeedingNodeIds,
            Set<NodeId> newColoredNodeIds,
            Set<NodeId> newRedAndGreedNodeIds)
    {
        Require.neqNull(supergraphNode, "supergraphNode");
        Require.neqNull(inspectionNeedingNodeIds, "inspectionNeedingNodeIds");
        Require.neqNull(newColoredNodeIds, "newColoredNodeIds");
        Require.neqNull(newRedAndGreedNodeIds, "newRedAndGreedNodeIds");
        if (false == supergraphNode.isGreen())
        {
            supergraphNode.setGreen(nDistance);
            newColoredNodeIds.add(supergraphNode.getNodeId());
            if (supergraphNode.isRed())
                newRedAndGreedNodeIds.add(supergraphNode.getNodeId());
        }
        else
        {
            Require.lt(nDistance, "nDistance", supergraphNode.getGreenDistance(), "supergraphNode.getGreenDistance()");
            supergraphNode.setGreen(nDistance);
        }
        // Children are queued even when only the distance dropped, because their distances are
        // derived from this one.
        supergraphNode.visitChildren(new Node.Visitor() {
            @Override
            public void visit(NodeId childNodeId)
            {
                inspectionNeedingNodeIds.add(childNodeId);
            }
        });
    }

    public String toString()
    {
        return "{Supergraph " + toContentString() + "}";
    }

    /**
     * Returns the specification preconditions whose bin node is both green and red. The lookup
     * reuses addAndGetBinForCondition; each of these conditions was added in the constructor, so
     * no bins should change, and the listener asserts that it never runs.
     */
    public Set<Condition> getRedAndGreenInitialConditions()
    {
        Set<Condition> conditions = new LinkedHashSet<>();
        for (Condition condition : m_specification.getPreconditions())
        {
            ConditionBin conditionBin = m_conditionPartition.addAndGetBinForCondition(condition, new ConditionPartition.Listener()
            {
                public void updateBins(
                    List<ConditionBin> removedConditionBins,
                    ConditionBin newConditionBin)
                {
                    Assert.statementNeverExecuted();
                }
            });
            // The bin is the partition's current one, so it is keyed in the bin map.
            NodeId nodeId = m_conditionBinToNodeIdMap.get(conditionBin);
            ConditionBinNode conditionBinNode = getNodeById(nodeId, ConditionBinNode.class);

            if (conditionBinNode.isGreen() && conditionBinNode.isRed())
                conditions.add(condition);
        }

        return conditions;
    }

    /**
     * Collects, in insertion order, the tasks whose nodes are both green and red.
     */
    public Set<Task> getRedAndGreenTasks()
    {
        Set<Task> tasks = new LinkedHashSet<>();
        for (Map.Entry<Task, NodeId> entry : m_taskToNodeIdMap.entrySet())
        {
            TaskNode taskNode = getNodeById(entry.getValue(), TaskNode.class);
            if (taskNode.isGreen() && taskNode.isRed())
                tasks.add(entry.getKey());
        }
        return tasks;
    }

    /**
     * The task must have been added and its node must be green, because getGreenDistance requires
     * green.
     */
    public int getGreenDistanceByTask(Task task)
    {
        NodeId taskNodeId = m_taskToNodeIdMap.get(task);
        return getNodeById(taskNodeId, TaskNode.class).getGreenDistance();
    }

    /**
     * Produces the toString text, a separator line and a DOT digraph. Each node statement uses the
     * node id as its name and the node's toString as its label.
     */
    public String dumpDot()
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(this).append("\n");
        stringBuilder.append("-----\n");

        stringBuilder.append("digraph G {\n");

        // Bin nodes are drawn as ellipses and task nodes as boxes; each shape statement applies to
        // the node lines that follow it.
        stringBuilder.append("node [shape=ellipse];\n");
        for (Map.Entry<NodeId, Node> nodeIdNodeEntry : m_nodeIdToNodeMap.entrySet())
        {
            if (nodeIdNodeEntry.getValue() instanceof ConditionBinNode)
            {
                ConditionBinNode conditionBinNode = (ConditionBinNode) nodeIdNodeEntry.getValue();
                stringBuilder.append(nodeIdNodeEntry.getKey()).append(" [label=\"")
                        .append(conditionBinNode).append("\"];\n");
            }
        }

        stringBuilder.append("node [shape=box];\n");
        for (Map.Entry<NodeId, Node> nodeIdNodeEntry : m_nodeIdToNodeMap.entrySet())
        {
            if (nodeIdNodeEntry.getValue() instanceof TaskNode)
            {
                TaskNode taskNode = (TaskNode) nodeIdNodeEntry.getValue();
                stringBuilder.append(nodeIdNodeEntry.getKey()).append(" [label=\"")
                        .append(taskNode).append("\"];\n");
            }
        }

        // Edges are emitted only from task nodes, since every edge joins a task and a bin:
        // precondition bin to task, and task to postcondition bin.
        for (Map.Entry<NodeId, Node> nodeIdNodeEntry : m_nodeIdToNodeMap.entrySet())
        {
            // -- ADD EDGES.
            if (nodeIdNodeEntry.getValue() instanceof TaskNode)
            {
                TaskNode taskNode = (TaskNode) nodeIdNodeEntry.getValue();

                for (NodeId nodeId : taskNode.getPreconditionNodeIds())
                {
                    stringBuilder.append(nodeId)
                            .append(" -> ").append(nodeIdNodeEntry.getKey()).append(";\n");
                }
                for (NodeId nodeId : taskNode.getPostconditionNodeIds())
                {
                    stringBuilder.append(nodeIdNodeEntry.getKey())
                            .append(" -> ").append(nodeId).append(";\n");
                }
            }
        }

        stringBuilder.append("}\n");

        return stringBuilder.toString();
    }

    /**
     * Color state shared by both node kinds. Green and red each have a flag and a distance. A
     * distance is valid only while its flag is set, and once set it can only be replaced by a
     * strictly smaller value.
     */
    public static abstract class SupergraphNode extends NodeImpl implements Supergraph.SupergraphNode
    {
        private boolean m_bIsGreen;
        private int m_nGreenDistance;
        private boolean m_bIsRed;
        private int m_nRedDistance;

        public SupergraphNode(NodeId nodeId)
        {
            super(Require.neqNull(nodeId, "nodeId"));
        }

        public boolean isGreen()
        {
            return m_bIsGreen;
        }

        /**
         * The first call may set any distance; later calls must pass a strictly smaller one.
         */
        public void setGreen(int nGreenDistance)
        {
            if (m_bIsGreen)
                Require.lt(nGreenDistance, "nGreenDistance", m_nGreenDistance, "m_nGreenDistance");
            m_bIsGreen = true;
            m_nGreenDistance = nGreenDistance;
        }

        /**
         * Fails unless the node is green, so callers check isGreen first.
         */
        public int getGreenDistance()
        {
            Require.eqTrue(m_bIsGreen, "m_bIsGreen");
            return m_nGreenDistance;
        }

        public boolean isRed()
        {
            return m_bIsRed;
        }

        public void setRed(int nRedDistance)
        {
            if (m_bIsRed)
                Require.lt(nRedDistance, "nRedDistance", m_nRedDistance, "m_nRedDistance");
            m_bIsRed = true;
            m_nRedDistance = nRedDistance;
        }

        public int getRedDistance()
        {
            Require.eqTrue(m_bIsRed, "m_bIsRed");
            return m_nRedDistance;
        }

        /**
         * Appends the G: and R: distances only for the colors the node has, for example G:2 R:0.
         */
        public String toString()
        {
            return super.toString()
                    
                    + (m_bIsGreen ? " G:" + m_nGreenDistance : "")
                    + (m_bIsRed ? " R:" + m_nRedDistance : "");
        }
    }

    /**
     * Bin node whose parents are the tasks that list it as a postcondition and whose children are
     * the tasks that list it as a precondition. translateConditionsForTask fills both sets, and
     * merges rewrite them.
     */
    public static class ConditionBinNode extends SupergraphNode implements PartialConditionNode
    {
        private ConditionBin m_conditionBin;
        private final Set<NodeId> m_preconditionOfTaskNodeId = new LinkedHashSet<>();
        private final Set<NodeId> m_postconditionOfTaskNodeId = new LinkedHashSet<>();

        public ConditionBinNode(NodeId nodeId, ConditionBin conditionBin)
        {
            super(Require.neqNull(nodeId, "nodeId"));
            Require.neqNull(conditionBin, "conditionBin");
            m_conditionBin = conditionBin;
        }

        public void setConditionBin(ConditionBin conditionBin)
        {
            m_conditionBin = conditionBin;
        }

        /**
         * Builds a new wrapper around the current bin on every call.
         */
        public PartialCondition getPartialCondition()
        {
            return new PartialConditionImpl(m_conditionBin);
        }

        public Set<NodeId> getPreconditionOfTaskNodeIds()
        {
            return m_preconditionOfTaskNodeId;
        }

        public Set<NodeId> getPostconditionOfTaskNodeIds()
        {
            return m_postconditionOfTaskNodeId;
        }

        /**
         * Children are the tasks that need this condition, so green flows from a bin to those
         * tasks.
         */
        public void visitChildren(Node.Visitor nodeVisitor)
        {
            for (NodeId nodeId : m_preconditionOfTaskNodeId)
                nodeVisitor.visit(nodeId);
        }

        /**
         * Parents are the tasks that produce this condition, so red flows from a bin back to them.
         */
        public void visitParents(Node.Visitor nodeVisitor)
        {
            for (NodeId nodeId : m_postconditionOfTaskNodeId)
                nodeVisitor.visit(nodeId);
        }

        public String toString()
        {
            return "{CB " + super.toString() + " " + m_conditionBin + " preOf:" + m_preconditionOfTaskNodeId + " postOf:" + m_postconditionOfTaskNodeId + "}";
        }
    }

    /**
     * Task node whose parents are its precondition bin nodes and whose children are its
     * postcondition bin nodes. Its junction comes from the task.
     */
    public static class TaskNode extends SupergraphNode
    {
        private final Task m_task;
        private final Set<NodeId> m_preconditionNodeIds;
        private final Set<NodeId> m_postconditionNodeIds;

        public TaskNode(
                NodeId nodeId,
                Task task,
                Set<NodeId> preconditionNodeIds,
                Set<NodeId> postconditionNodeIds)
        {
            super(Require.neqNull(nodeId, "nodeId"));
            Require.neqNull(task, "task");
            Require.neqNull(preconditionNodeIds, "preconditionNodeIds");
            Require.neqNull(postconditionNodeIds, "postconditionNodeIds");
            m_task = task;
            // The given sets are stored as they are, so addTask and merges change the node's edges
            // by changing these sets.
            m_preconditionNodeIds = preconditionNodeIds;
            m_postconditionNodeIds = postconditionNodeIds;
        }

        public Task getTask()
        {
            return m_task;
        }

        public Set<NodeId> getPreconditionNodeIds()
        {
            return m_preconditionNodeIds;
        }

        public Set<NodeId> getPostconditionNodeIds()
        {
            return m_postconditionNodeIds;
        }

        public void visitChildren(Node.Visitor nodeVisitor)
        {
            for (NodeId postconditionNodeId : m_postconditionNodeIds)
                nodeVisitor.visit(postconditionNodeId);
        }

        public void visitParents(Node.Visitor nodeVisitor)
        {
            for (NodeId preconditionNodeId : m_preconditionNodeIds)
                nodeVisitor.visit(preconditionNodeId);
        }

        /**
         * Used by propagateColors to decide whether any or all of the precondition nodes must be
         * green.
         */
        public Junction getJunction()
        {
            return m_task.getJunction();
        }

        public String toString()
        {
            return "{T " + super.toString() + " t:" + m_task.getContract().toCompactString() + " pre:" + m_preconditionNodeIds + " post:" + m_postconditionNodeIds + "}";
        }
    }
}
