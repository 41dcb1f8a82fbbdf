/*
 * Collects task nodes into an insertion-ordered set that callers fill through addTaskNode and read
 * through a read-only view.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * CompositeWorkflowBuilderImpl
 */
public class CompositeWorkflowBuilderImpl implements CompositeWorkflowBuilder, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashSet keeps add order and drops duplicates by equals and hashCode.
     */
    private final Set<TaskNode> m_taskNodes = new LinkedHashSet<TaskNode>();

    public boolean addTaskNode(TaskNode taskNode)
    {
        Require.neqNull(taskNode, "taskNode");
        // Returns false when an equal node is already present.
        return m_taskNodes.add(taskNode);
    }

    public Set<TaskNode> getTaskNodes()
    {
        // The view reflects later additions, but callers cannot modify the set through it.
        return Collections.unmodifiableSet(m_taskNodes);
    }

    //----- Object methods

    @Override
    public String toString()
    {
        return "{CompositeWorkflowBuilder " + m_taskNodes + "}";
    }
}
