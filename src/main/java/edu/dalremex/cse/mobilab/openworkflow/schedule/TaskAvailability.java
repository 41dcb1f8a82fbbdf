package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

/**
 * A description of when a host can start and finish traveling to locations where he or she can decide to perform a service task instance.
 *
 */

public interface TaskAvailability {
    Task getServiceTask();

    HostId getHostId();

    Location getInitialLocation();

    /**
     * The final location, start time and end time may be null, because TaskAvailabilityImpl
     * accepts null for each of them.
     */
    Location getFinalLocation();

    Time getStartTime();

    Time getEndTime();
}
