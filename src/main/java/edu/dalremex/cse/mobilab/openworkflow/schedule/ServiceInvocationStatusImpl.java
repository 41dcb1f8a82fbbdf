/*
 * An immutable, serializable pairing of a host id and an allocatable task, both required non-null.
 * Equality and hash cover both fields, so two statuses match only when they name the same host and
 * the same task.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

import java.io.Serializable;

/**
 * For an instance to serialize, the runtime types of both fields must also be serializable.
 * Otherwise Java serialization throws NotSerializableException.
 */
public class ServiceInvocationStatusImpl implements ServiceInvocationStatus, Serializable {
    private final HostId m_hostId;
    private final AllocatableTask m_allocatableTask;

    public ServiceInvocationStatusImpl(HostId hostId, AllocatableTask allocatableTask) {
        Require.neqNull(hostId, "hostId");
        Require.neqNull(allocatableTask, "allocatableTask");
        m_hostId = hostId;
        m_allocatableTask = allocatableTask;
    }

    @Override
    public HostId getHostId() {
        return m_hostId;
    }

    @Override
    public AllocatableTask getServiceAllocatableTask() {
        return m_allocatableTask;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        ServiceInvocationStatusImpl serviceInvocationStatus = (ServiceInvocationStatusImpl) that;

        if (!m_allocatableTask.equals(serviceInvocationStatus.m_allocatableTask)) return false;
        if (!m_hostId.equals(serviceInvocationStatus.m_hostId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = m_hostId.hashCode();
        result = 31 * result + m_allocatableTask.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "{SvcInvStatus " + m_hostId + " " + m_allocatableTask + "}";
    }
}
