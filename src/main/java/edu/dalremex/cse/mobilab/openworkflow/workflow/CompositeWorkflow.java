/*
 * Exposes the set of task nodes that make up a workflow.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Set;

/**
 * CompositeWorkflow
 */
public interface CompositeWorkflow
{
    Set<TaskNode> getTaskNodes();
}
