/*
 * Base node with a fixed, non-null NodeId. Its junction is DISJUNCT unless a subclass overrides
 * getJunction. Printing a node prints only its id, so toContentString shows entries such as N3=N3.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;

public abstract class NodeImpl implements Node {
    
    protected final NodeId m_nodeId;
    
    public NodeImpl(final NodeId nodeId) {
        Require.neqNull(nodeId, "nodeId");
        m_nodeId = nodeId;
    }
    
    public NodeId getNodeId() {
        return m_nodeId;
    }
    
    public Junction getJunction() {
        return Junction.DISJUNCT;
    }
    
    @Override
    public String toString() {
        return m_nodeId.toString();
    }
    
}
