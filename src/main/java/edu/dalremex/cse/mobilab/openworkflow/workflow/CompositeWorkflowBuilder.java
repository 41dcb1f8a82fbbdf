/*
 * Adds to the workflow view a way to insert task nodes.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * CompositeWorkflowBuilder
 */
public interface CompositeWorkflowBuilder extends CompositeWorkflow
{
    boolean addTaskNode(TaskNode taskNode);
}
