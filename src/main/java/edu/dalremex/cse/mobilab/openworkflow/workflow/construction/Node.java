/*
 * Contract for a graph node: a NodeId, a junction kind, and neighbour traversal that passes each
 * child's or parent's NodeId to a Visitor callback.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;

public interface Node {
    
    public NodeId getNodeId();
    
    public Junction getJunction();
    
    public void visitChildren(final Visitor visitor);
    
    public void visitParents(final Visitor visitor);
    
    public static interface Visitor {
        
        public void visit(NodeId nodeId);
        
    }
    
}
