package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskNode;

/**
 * Used to inquire about task feasibility, i.e. whether it is possible to execute a task
 * one or more times.
 */
public interface TaskFeasibilityQueryable {

	/**
	 * Notifies of a <j>TaskNode</j>'s feasibility.
	 */
	public interface Listener {
		/**
		 * Notifies a listener regarding a specific task feasibility.
		 */
		void handleTaskIsFeasible();
	}

	/**
	 * Subscribes to action that reports on the feasibility of {@code taskNode}. On calling
	 * {@code subscribeTaskFeasibility} with a specific {@code listener}, the <j>TaskStub</j> on that
	 * host will begin listening for {@code Task}s for that task.
	 *
	 * @param taskNode the <j>TaskNode</j> whose name is to be checked for viability.
	 * @param listener the <j>Listener</j> object to notify of the result of the query.
	 */
	void subscribeTaskFeasibility(TaskNode taskNode, Listener listener);

	/**
	 * Unsubscribes from action that reports on the feasibility of {@code taskNode}. On calling
	 * {@code unsubscribeTaskFeasibility} with a specific {@code listener}, the <j>TaskStub</j> on
	 * that host will stop listening for {@code Task}s for that task.
	 *
	 * @param taskNode the <j>TaskNode</j> whose name is to be checked for viability.
	 * @param listener the <j>Listener</j> object to notify of the result of the query.
	 * @throws java.lang.IllegalArgumentException if either of taskNode or listener are null.
	 * @throws java.lang.IllegalStateException if listener has not been added with
	 *         {@code subscribeTaskFeasibility} for {@code taskNode}.
	 */
	void unsubscribeTaskFeasibility(TaskNode taskNode, Listener listener);
}
