package edu.dalremex.cse.mobilab.openworkflow.auction;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

/**
 * A worker's bid on one task. The deadline it reports can be moved later through
 * updateBidDeadline.
 */
public interface TaskBid
{
	public AllocatableTask getTask();
	
	//Returns the fraction of the worker's capability taken by this task
	//relative to the other tasks assigned concurrently to the same worker.
	public double getCapabilityFraction();

	//Returns the latest time this bid will remain open.
	public Time getDeadline();

	public HostId getHostId();
}
