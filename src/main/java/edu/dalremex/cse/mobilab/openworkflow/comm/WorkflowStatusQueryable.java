package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationStatus;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowId;

import java.util.Set;

/**
 * Interface to support queries for workflow status.
 */
public interface WorkflowStatusQueryable
{
  /**
   * Interface for workflow status listeners.
   */
  interface Listener
  {
    /**
     * Updates workflow status (called on an implementation defined
     * thread).
     *
     * @param refreshHostId ID of the refreshed host (or {@code null})
     * @param oldServiceInvocationStatuses old service invocation statuses
     *  (or {@code null})
     * @param newServiceInvocationStatuses new service invocation statuses
     *  (or {@code null})
     */
    void updateWorkflowStatus(HostId refreshHostId,Set<ServiceInvocationStatus
      > oldServiceInvocationStatuses,Set<ServiceInvocationStatus>
      newServiceInvocationStatuses);
  }

  /**
   * Subscribes to workflow status.
   *
   * @param workflowId workflow ID
   * @param listener listener
   */
  void subscribeWorkflowStatus(WorkflowId workflowId,Listener listener);

  /**
   * Unsubscribes to workflow status.
   *
   * @param workflowId workflow ID
   * @param listener listener
   */
  void unsubscribeWorkflowStatus(WorkflowId workflowId,Listener listener);
}
