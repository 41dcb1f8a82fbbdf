/*
 * A task and task constraint that also gives its workflow id, task instance id, and input and
 * output name maps.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Map;

public interface AllocatableTask extends TaskConstraint, Task
{
    WorkflowId getWorkflowId();
    TaskInstanceId getTaskInstanceId();

    Map<ExecutionDataName, ParameterName> getInputSubscriptionNameToParameterNameMap();
    Map<ExecutionDataName, ParameterName> getOutputSubscriptionNameToParameterNameMap();
}
