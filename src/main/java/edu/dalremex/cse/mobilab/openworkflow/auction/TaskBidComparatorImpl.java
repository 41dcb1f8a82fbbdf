package edu.dalremex.cse.mobilab.openworkflow.auction;

import java.util.Iterator;
import java.util.SortedSet;

/**
*	To change the behavior of an Agent, its <code>TaskBidComparator</code> may be changed.
*	<p>
*	See Comparator for a discussion of 'natural ordering'.
*/
public class TaskBidComparatorImpl implements TaskBidComparator {
	
	/**
	*	Compare two <code>TaskBid</code>s according to the natural ordering.
	*	This implementation compares <code>getCapabilityFraction()</code> 
	*	(with the natural ordering for Double, ascending):
	*	the <code>TaskBid</code> with the greater capabilityFraction is greater.
	*	If equal, <code>HostId</code>s are compared in ascending lexicographic order
	*	of their string forms.
	*
	*	@param taskBid0 A TaskBid.
	*	@param taskBid1 A TaskBid.
	*	@return For:
	*		taskBid0 < taskBid1: a negative integer;
	*		taskBid0 = taskBid1: zero;
	*		taskBid0 > taskBid1: a positive integer.
	*/
	public int compare(TaskBid taskBid0, TaskBid taskBid1) {
		// Double.compare orders by fraction, with -0.0 before 0.0 and NaN after every number. For
		// example, 0.5 against 0.75 gives a negative result.
		int nRelation = Double.compare(taskBid0.getCapabilityFraction(), taskBid1.getCapabilityFraction());
		// Ties are broken by the HostId string form, so bids from different hosts with equal
		// fractions stay distinct in a TreeSet. Bids from one host with equal fractions compare as
		// zero even when task or deadline differ.
		if (0 == nRelation) nRelation = taskBid0.getHostId().toString().compareTo(taskBid1.getHostId().toString());
		return nRelation;
	}
	
	/**
	*	Select one of the <code>TaskBid</code>s from a <code>SortedSet</code> of 
	*	<code>TaskBid</code>s sorted in the natural ordering.
	*	This implementation selects the first <code>TaskBid</code> of the set.
	*
	*	@param taskBids Sorted <code>Set</code> of <code>TaskBid</code>s to be selected from.
	*	@return      The <code>TaskBid</code> selected, or <code>null</code> if <code>taskBids.isEmpty()</code>.
	*/
	public <TaskBidT extends TaskBid> TaskBidT selectBestBid(SortedSet<TaskBidT> taskBids) {
		// When the set is sorted by compare, the first element is the bid with the lowest
		// fraction. The result is null only for an empty set.
		TaskBidT zeroConflictTaskBid = this.selectFirstNonConflict(taskBids);
		if (null != zeroConflictTaskBid) return zeroConflictTaskBid;
		TaskBidT resultTaskBid = null;
		for (Iterator<TaskBidT> iterator = taskBids.iterator(); iterator.hasNext();) {
			TaskBidT taskBid = iterator.next();
			// No schedule conflicts are checked; every bid counts as conflict-free.
			boolean conflictScheduled = false;
			if (false == conflictScheduled) {
				resultTaskBid = taskBid;
				break;
			}
		}
		return resultTaskBid;
	}
						
	/**
	 * Iterates instead of calling first(), because first() throws NoSuchElementException on an
	 * empty set and this returns null.
	 */
	private <TaskBidT extends TaskBid> TaskBidT selectFirstNonConflict(SortedSet<TaskBidT> taskBids) {
		TaskBidT resultTaskBid = null;
		for (Iterator<TaskBidT> iterator = taskBids.iterator(); iterator.hasNext();) {
			TaskBidT taskBid = iterator.next();
			resultTaskBid = taskBid;
			break;
		}
		return resultTaskBid;
	}
}
