/*
 * Issues NodeIds as shared objects numbered from zero. A static list, common to all generators,
 * caches one NodeIdImpl per number and grows on demand under a lock, so a number always maps to
 * the same instance. Each generator keeps its own counter, so getNextNodeId yields consecutive
 * ids. NodeIdImpl compares by number, and next() returns the following id through the same cache.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.ArrayList;
import java.util.List;

public class NodeIdGenerator implements Cloneable {

    private static final List<NodeId> ALL_NODE_IDS;

    static {
        ALL_NODE_IDS = new ArrayList<>(128);
    }

    private int m_nNextId;


    public static NodeId getNodeIdByNumber(final int n) {
        // The list is shared by every generator and every next() call, and ArrayList is not
        // thread-safe, so growth and lookup happen under its lock.
        synchronized (ALL_NODE_IDS) {
            // Fills in every missing number up to n; e.g. with size 3 and n = 5 it adds N3, N4 and
            // N5. A negative n skips the loop and makes get throw.
            while (ALL_NODE_IDS.size() <= n) {
                ALL_NODE_IDS.add(new NodeIdImpl(ALL_NODE_IDS.size()));
            }
            return ALL_NODE_IDS.get(n);
        }
    }

    /**
     * Use this for optimization to take advantage of the next() method.
     */
    public static NodeId getFirstNodeId() {
        return getNodeIdByNumber(0);
    }

    public NodeId getNextNodeId() {
        // Post-increment hands out the current number and then advances, so a new generator
        // returns N0, then N1, and so on.
        return getNodeIdByNumber(m_nNextId++);
    }

    @Override
    public NodeIdGenerator clone() {
        try {
            // A shallow copy is enough because the only instance state is the int counter; the
            // copy then draws ids independently from the same point.
            return (NodeIdGenerator) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw Assert.exceptionNeverCaught(e);
        }
    }

    private static class NodeIdImpl implements NodeId {

        private final int m_nId;

        public NodeIdImpl(final int nId) {
            m_nId = nId;
        }

        @Override
        public boolean equals(final Object that) {
            if (this == that) {
                return true;
            }
            if ((null == that) || (getClass() != that.getClass())) {
                return false;
            }
            final NodeIdImpl nodeId = (NodeIdImpl) that;
            if (m_nId != nodeId.m_nId) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Returning the number keeps hashCode consistent with equals, which also compares only
            // the number.
            return m_nId;
        }

        @Override
        public String toString() {
            return "N" + m_nId;
        }

        @Override
        public int compareTo(final NodeId nodeId) {
            Require.instanceOf(nodeId, "nodeId", NodeIdImpl.class);
            final int nRightNodeId = ((NodeIdImpl)nodeId).m_nId;
            if (m_nId < nRightNodeId) {
                return -1;
            } else if (m_nId > nRightNodeId) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public NodeId next() {
            return getNodeIdByNumber(m_nId + 1);
        }
    }
}
