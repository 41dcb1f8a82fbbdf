/*
 * Bundles a service descriptor, an allocatable task and a task binding into one immutable value,
 * all three required non-null. It stores no time or location of its own. Both are delegated to the
 * allocatable task, so they follow whatever that task reports. Equality and hash cover all three
 * fields. This lets it serve as a value key and makes ServiceCommitment equality depend on all
 * three.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

public class ServiceInvocationDescriptor {
    private final ServiceDescriptor m_serviceDescriptor;
    private final AllocatableTask m_allocatableTask;
    private final Task.Binding m_taskBinding;

    public ServiceInvocationDescriptor(ServiceDescriptor serviceDescriptor, AllocatableTask allocatableTask,
                                       Task.Binding taskBinding) {
        Require.neqNull(serviceDescriptor, "serviceDescriptor");
        Require.neqNull(allocatableTask, "allocatableTask");
        Require.neqNull(taskBinding, "taskBinding");

        m_serviceDescriptor = serviceDescriptor;
        m_allocatableTask = allocatableTask;
        m_taskBinding = taskBinding;
    }

    /**
     * Read from the task on each call, so the schedule sees the task's current period rather than
     * a copy.
     */
    public TimePeriod getTimePeriod() {
        return m_allocatableTask.getTimePeriod();
    }

    public Location getLocation() {
        return m_allocatableTask.getLocation();
    }

    public ServiceDescriptor getServiceDescriptor() {
        return m_serviceDescriptor;
    }

    public AllocatableTask getAllocatableTask() {
        return m_allocatableTask;
    }

    public Task.Binding getTaskBinding() {
        return m_taskBinding;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        ServiceInvocationDescriptor serviceInvocationDescriptor = (ServiceInvocationDescriptor) that;

        if (!m_allocatableTask.equals(serviceInvocationDescriptor.m_allocatableTask)) return false;
        if (!m_serviceDescriptor.equals(serviceInvocationDescriptor.m_serviceDescriptor)) return false;
        if (!m_taskBinding.equals(serviceInvocationDescriptor.m_taskBinding)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = m_serviceDescriptor.hashCode();
        result = 31 * result + m_allocatableTask.hashCode();
        result = 31 * result + m_taskBinding.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "{ServiceInvocationDescriptor " + m_serviceDescriptor + " " + m_allocatableTask + " "
            + m_taskBinding + "}";
    }
}
