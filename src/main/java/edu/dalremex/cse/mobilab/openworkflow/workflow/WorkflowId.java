package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * Uniquely identifies a workflow.
 */
public interface WorkflowId
{
}
