package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.comm.FragmentQueryable;
import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

/*******************************************************************************
 *
 * The Fragment Manager is a collection point for knowledge (based on fragments)
 * of how to combine tasks to achieve goals. Listeners can subscribe to be told
 * about fragment updates.
 *
 ******************************************************************************/
public interface FragmentManager extends Disposable, FragmentQueryable {

	String FRAGMENTSTORE_NAME = "fragmentstore";

	/**
	 * These take FragmentManager.Listener, which is a different type from
	 * ConditionPartition.Listener.
	 */
	void subscribeFragments(Listener listener);
	void unsubscribeFragments(Listener listener);

	interface Listener {

		/**
		 * Implementers receive the old and new fragments together in a single call.
		 */
		void updateFragment(Fragment oldFragment, Fragment newFragment);
	}
}
