package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriod;

/**
 * Represents constraints on acceptable execution on a task.
 *
 */
public interface TaskConstraint {
	/**
	 * Answers the time period during which the task is required to execute.
	 * 
	 * @return the time period or <code>null</code> if no constraints
	 */
	TimePeriod getTimePeriod();

	/**
	 * Answers the location at which the task is required to execute.
	 * 
	 * @return the location or <code>null</code> if no location, i.e. it is
	 *         ubiquitous
	 */
	Location getLocation();

	/**
	 * Answers the host id of the host that is required to execute the task.
	 * 
	 * @return the host id or <code>null</code> if no constraint
	 */
	HostId getHostId();
}
