/*
 * Stores a time period, location and host id exactly as given, with no null checks. Per
 * TaskConstraint, a null value means no constraint on that aspect, so all three null restricts
 * nothing.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriod;

public class TaskConstraintImpl implements TaskConstraint {

	private final TimePeriod m_timePeriod;
	private final Location m_location;
	private final HostId m_hostId;

	public TaskConstraintImpl(TimePeriod timePeriod, Location location,
			HostId hostId) {
		this.m_timePeriod = timePeriod;
		this.m_location = location;
		this.m_hostId = hostId;
	}

	public TimePeriod getTimePeriod() {
		return this.m_timePeriod;
	}

	public Location getLocation() {
		return this.m_location;
	}

	public HostId getHostId() {
		return this.m_hostId;
	}

}
