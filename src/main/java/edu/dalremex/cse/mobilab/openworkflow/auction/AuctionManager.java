/*
 * Declares the auctioneer side of task allocation: tasks passed to allocateTask are put up for
 * bids, and registered listeners hear when each task is added and when it is allocated.
 */
package edu.dalremex.cse.mobilab.openworkflow.auction;

import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

public interface AuctionManager extends Disposable
{
	public static interface Listener
	{
		public void taskAdded(AllocatableTask allocatableTask);
		public void taskAllocated(AllocatableTask allocatableTask);
	}
	
	//Calls AuctionQueryable.startSolicitingBids().
	//Notifies the listeners upon task allocation.
	public void allocateTask(AllocatableTask allocatableTask);

	public void addListener(Listener listener);
	public void removeListener(Listener listener);
}
