/*
 * Serializable, immutable record of one host's availability for a service task. The task, host and
 * initial location are mandatory, while the final location and the start and end times may be
 * null. equals and hashCode treat a null in those three fields as a value of its own, so two
 * records match only when both hold null or both hold equal objects.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.io.Serializable;

/**
 * A description of when a host can start and finish traveling to locations where he or she can decide to perform a service task instance.
 *
 */

public class TaskAvailabilityImpl implements TaskAvailability, Serializable {
    // The service task this availability applies to.
    private final Task m_serviceTask;

    /**
     * The host whose availability this record describes; it is compared in equals and included in
     * the hash.
     */
    private final HostId m_hostId;

    // The location where the service will leave from.
    private final Location m_initialLocation;

    // The location where the final instance scheduled service is to be performed.
    private final Location m_finalLocation;

    /**
     * The start and end times may each be null independently, and no ordering between them is
     * checked here.
     */
    private final Time m_startTime;

    private final Time m_endTime;

    public TaskAvailabilityImpl(Task serviceTask, HostId hostId, Location initialLocation, Location finalLocation, Time startTime, Time endTime) {
        Require.neqNull(serviceTask, "serviceTask");
        Require.neqNull(hostId, "hostId");
        Require.neqNull(initialLocation, "initialLocation");
        // finalLocation can be null.
        // startTime can be null.
        // endTime can be null.

        m_serviceTask = serviceTask;
        m_hostId = hostId;
        m_initialLocation = initialLocation;
        m_finalLocation = finalLocation;
        m_startTime = startTime;
        m_endTime = endTime;
    }

    public Task getServiceTask() {
        return m_serviceTask;
    }

    public HostId getHostId() {
        return m_hostId;
    }

    public Location getInitialLocation() {
        return m_initialLocation;
    }

    public Location getFinalLocation() {
        return m_finalLocation;
    }

    public Time getStartTime() {
        return m_startTime;
    }

    public Time getEndTime() {
        return m_endTime;
    }

    public boolean equals(Object that) {
        if (this == that) return true;
        // The getClass comparison, unlike the instanceof tests in the commitment classes, means a
        // subclass instance never equals a TaskAvailabilityImpl.
        if (that == null || getClass() != that.getClass()) return false;

        TaskAvailabilityImpl taskAvailability = (TaskAvailabilityImpl)that;

        // Null-safe comparison: when this end time is null the other must also be null; otherwise
        // m_endTime.equals decides.
        if (m_endTime != null ? !m_endTime.equals(taskAvailability.m_endTime) : taskAvailability.m_endTime != null) return false;
        if (m_finalLocation != null ? !m_finalLocation.equals(taskAvailability.m_finalLocation) : taskAvailability.m_finalLocation != null) return false;
        if (!m_hostId.equals(taskAvailability.m_hostId)) return false;
        if (!m_initialLocation.equals(taskAvailability.m_initialLocation)) return false;
        if (!m_serviceTask.equals(taskAvailability.m_serviceTask)) return false;
        if (m_startTime != null ? !m_startTime.equals(taskAvailability.m_startTime) : taskAvailability.m_startTime != null) return false;

        return true;
    }

    public int hashCode() {
        int result = m_serviceTask.hashCode();
        result = 31 * result + m_hostId.hashCode();
        result = 31 * result + m_initialLocation.hashCode();
        // A null optional field contributes 0 before the next multiply by 31, which keeps the hash
        // consistent with the null-aware equals.
        result = 31 * result + (m_finalLocation != null ? m_finalLocation.hashCode() : 0);
        result = 31 * result + (m_startTime != null ? m_startTime.hashCode() : 0);
        result = 31 * result + (m_endTime != null ? m_endTime.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "{TaskAvailability task:" + m_serviceTask + " host:" + m_hostId + " initial:" + m_initialLocation + " final:" + m_finalLocation + " start:" + m_startTime + " end:" + m_endTime + '}';
    }
}
