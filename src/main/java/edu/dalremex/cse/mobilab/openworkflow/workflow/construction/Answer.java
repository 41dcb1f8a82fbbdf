/*
 * Read-only view of a search result over the supergraph. It exposes the chosen task node ids, each
 * task's pre- and postcondition nodes, and whether a condition node is initial or final. It also
 * maps node ids back to their Task or Condition, gives per-node distances, and gives parent and
 * child links.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.util.Set;

/**
 * This represents the solution of search method in Supergraph
 */

public interface Answer {
    
    public Set<NodeId> getTaskNodeIds();
    
    public boolean isInitialConditionNodeId(NodeId nodeId);
    
    public boolean isFinalConditionNodeId(NodeId nodeId);
    
    public Set<NodeId> getChildTaskNodeIds(NodeId taskNodeId);
    
    public Condition getConditionByNodeId(NodeId conditionNodeId);
    
    public Set<NodeId> getPreconditionNodeIdsForTask(NodeId taskNodeId);
    
    public Set<NodeId> getPostconditionNodeIdsForTask(NodeId taskNodeId);
    
    public Task getTaskByNodeId(NodeId nodeId);
    
    public int getDistanceByNodeId(NodeId nodeId);
    
    public Set<NodeId> getChildren(NodeId nodeId);
    
    public Set<NodeId> getParents(NodeId nodeId);
    
    public Set<NodeId> getInitialConditions();
    
}
