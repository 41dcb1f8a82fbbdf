package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Set;

/*******************************************************************************
 *
 * <pre>
 * A Fragment is a set of one or more connected tasks.
 *   </pre>
 *
 ******************************************************************************/

public interface Fragment {
	
	/**
	 * FragmentImpl returns a non-empty, unmodifiable set with no duplicate tasks.
	 */
	Set<Task> getTasks();
}
