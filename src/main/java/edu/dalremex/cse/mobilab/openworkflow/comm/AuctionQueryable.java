package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.auction.TaskBid;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

/**
 * Provides notification of bids from Agents.
 */
public interface AuctionQueryable {
	
	/**
	 * Listeners register with AuctionQueryables via the AuctionQueryables's
	 * startSolicitingBids() method with a specified AllocatableTask to subscribe to
	 * TaskBids for the AllocatableTask.
	 */
	interface Listener {
		
		
		/**
		 * The Bidder passed here is how the listener confirms or rejects this particular bid.
		 */
		void handleBid(Bidder bidder, TaskBid taskBid);
		
		
		void updateBidDeadline(HostId hostId, Time deadlineTime);
	}
	
	
	interface Bidder {
		
		void confirmBid();
		
		
		void rejectBid();
	}
	
	
	void startSolicitingBids(AllocatableTask allocatableTask, Listener listener);
	
	
	/**
	 * Takes the same task and listener pair given to startSolicitingBids.
	 */
	void stopSolicitingBids(AllocatableTask allocatableTask, Listener listener);
	
}
