package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.workflow.CompositeWorkflow;

/**
 * Publishes <j>Fragment</j> changes.
 */
public interface FragmentObservable {

	/**
	 * FragmentObserver reads null old as added, null new as removed, and both non-null as
	 * replaced.
	 */
	public interface Observer {
		void update(CompositeWorkflow oldFragment, CompositeWorkflow newFragment);
	}

	/**
	 * @param observer The object that is to be notified whenever any <j>Fragment</j> changes.
	 * @throws IllegalArgumentException unless {@code observer} is not {@code null}.
	 */
	void subscribe(Observer observer);

	/**
	 * Removes {@code observer} from the set of objects that will be notified whenever any
	 * <j>Fragment</j> changes.
	 *
	 * @param observer The object that is to stop receiving notifications
	 * @throws IllegalArgumentException unless {@code observer} is not {@code null}.
	 */
	void unsubscribe(Observer observer);
}
