package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.PartialCondition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Specification;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.util.Set;

/**
 * Supergraph composed of Partial Condition Nodes (part of the Specification) and any tasks in the library that are 
 * reachable from the initial conditions.
 */
public interface Supergraph {
    /**
     * @param nodeId a valid NodeId existing in the Supergraph
     * @return the node with given nodeID
     */
    public <T extends Node> T getNodeById(final NodeId nodeId, final Class<T> nodeClass);
    
    /**
     * Both sets hold ids of partial condition nodes, which can be resolved with getNodeById as
     * PartialConditionNode.
     */
    public Set<NodeId> getInitialPartialConditionNodeIds();
    
    public Set<NodeId> getFinalPartialConditionNodeIds();
    
    /**
     * @return the specification object
     */
    public Specification getSpecification();
    
    /**
     * Trivially checks for a valid link from initial conditions to final conditions
     * @return true if there exists a valid link
     */
    public boolean isSolvable();
    
    /**
     * Add this task to the supergraph
     */
    public void addTask(final Task task, final Set<NodeId> preconditionNodeIds, final Set<NodeId> postconditionNodeIds);
    
    public Set<Condition> getRedAndGreenInitialConditions();
    
    public Set<Task> getRedAndGreenTasks();
    
    public int getGreenDistanceByTask(final Task task);
    
    public String dumpDot();
    
    /**
     * Every supergraph node carries a green and a red distance. SimulatedAnnealingSearch weights
     * parents by green distance and stops a backward walk at green distance zero.
     */
    public static interface SupergraphNode extends Node {
        
        public int getGreenDistance();
        
        public int getRedDistance();
        
    }
    
    /**
     * These nodes carry the partial conditions taken from the specification.
     */
    public static interface PartialConditionNode extends SupergraphNode {
        
        public PartialCondition getPartialCondition();
        
    }
    
}
