/*
 * Reports which host a service invocation's allocatable task belongs to, exposing the host id and
 * that task.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

public interface ServiceInvocationStatus {
    HostId getHostId();
    AllocatableTask getServiceAllocatableTask();
}
