package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

/**
 * Ids are ordered so that graphs can list their nodes in a stable order.
 */
public interface NodeId extends Comparable<NodeId> {
    
    /**
     * Return the next consecutive NodeId. If none exists, the returned value may be invalid.
     */
    public NodeId next();
    
}
