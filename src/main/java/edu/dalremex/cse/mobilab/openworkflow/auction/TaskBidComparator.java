package edu.dalremex.cse.mobilab.openworkflow.auction;

import java.util.Comparator;
import java.util.SortedSet;

/**
*	To change the behavior of an Agent, provide an alternative implementation of this interface.
*/
public interface TaskBidComparator extends Comparator<TaskBid> {
	
	/**
	*	Compare two <code>TaskBid</code>s according to the natural ordering.
	*	Note: If the ordering is inconsistent with equals, the result will be a 
	*	sorted set which violates the general contract for a SortedSet implementation. 
	*	Additionally, for some sorted sets like TreeSet, equality will be defined
	*	by compare rather than equals.
	*
	*	@param taskBid0 A <code>TaskBid</code>.
	*	@param taskBid1 A <code>TaskBid</code>.
	*	@return For:
	*		taskBid0 < taskBid1: a negative integer;
	*		taskBid0 = taskBid1: zero;
	*		taskBid0 > taskBid1: a positive integer.
	*/
	int compare(TaskBid taskBid0, TaskBid taskBid1);
	
	/**
	*	Select one of the <code>TaskBid</code>s from a <code>SortedSet</code> of 
	*	<code>TaskBid</code>s sorted in the natural ordering.
	*
	*	@param taskBids A <code>SortedSet</code> of <code>TaskBid</code>s to be selected from.
	*	@return      The <code>TaskBid</code> selected, or <code>null</code> if <code>taskBids.isEmpty()</code>.
	*/
	<TaskBidT extends TaskBid> TaskBidT selectBestBid(SortedSet<TaskBidT> taskBids);
}
