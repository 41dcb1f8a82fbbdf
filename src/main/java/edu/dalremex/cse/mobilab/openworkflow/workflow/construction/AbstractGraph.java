/*
 * Holds a graph's nodes keyed by NodeId, plus a generator for new ids; subclasses fill the map.
 * getNodeById checks the stored node's type, toContentString prints nodes sorted by id, and clone
 * gives the copy its own generator and map while sharing the Node objects.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class AbstractGraph {
    
    protected NodeIdGenerator m_nodeIdGenerator;
    protected Map<NodeId, Node> m_nodeIdToNodeMap;
    
    public AbstractGraph() {
        m_nodeIdGenerator = new NodeIdGenerator();
        m_nodeIdToNodeMap = new LinkedHashMap<NodeId, Node>();
    }
    
    public <T extends Node> T getNodeById(final NodeId nodeId, final Class<T> nodeClass) {
        Require.neqNull(nodeId, "nodeId");
        Require.neqNull(nodeClass, "nodeClass");
        final Node node = m_nodeIdToNodeMap.get(nodeId);
        Require.instanceOf(node, "node", nodeClass);
        return (T) node;
    }
    
    protected String toContentString() {
        final NodeId[] nodeIds = m_nodeIdToNodeMap.keySet().toArray(new NodeId[m_nodeIdToNodeMap.keySet().size()]);
        // Sorting with NodeId's compareTo fixes the output order, so graphs with equal contents
        // print the same whatever order their nodes were added in.
        Arrays.sort(nodeIds);
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (final NodeId nodeId : nodeIds) {
            // A length above one means an entry already follows the opening brace, so a separator
            // goes before every entry but the first, e.g. {N0=..., N1=...}.
            if (stringBuilder.length() > 1) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(nodeId).append("=").append(m_nodeIdToNodeMap.get(nodeId));
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
    
    @Override
    protected AbstractGraph clone() {
        try {
            final AbstractGraph abstractGraph = (AbstractGraph) super.clone();
            // super.clone copies only references, so the generator and map are copied here;
            // otherwise adding a node or drawing an id in the copy would change the original.
            abstractGraph.m_nodeIdGenerator = m_nodeIdGenerator.clone();
            abstractGraph.m_nodeIdToNodeMap = (Map<NodeId, Node>) ((LinkedHashMap<NodeId, Node>) m_nodeIdToNodeMap).clone();
            return abstractGraph;
        } catch (final CloneNotSupportedException e) {
            throw Assert.exceptionNeverCaught(e);
        }
    }
    
}
