package edu.dalremex.cse.mobilab.openworkflow.comm;

/**
 * Interface to support the WorkflowStatusQueryable interface.
 */
public interface WorkflowStatusQueryableSupport
{
  /**
   * Gets the workflow status queryable.
   *
   * @return workflow status queryable
   */
  WorkflowStatusQueryable getWorkflowStatusQueryable();

  /**
   * Adds a workflow status queryable.
   *
   * @param workflowStatusQueryable workflow status queryable
   */
  void addWorkflowStatusQueryable(WorkflowStatusQueryable
    workflowStatusQueryable);

  /**
   * Removes a workflow status queryable.
   *
   * @param workflowStatusQueryable workflow status queryable
   */
  void removeWorkflowStatusQueryable(WorkflowStatusQueryable
    workflowStatusQueryable);
}
