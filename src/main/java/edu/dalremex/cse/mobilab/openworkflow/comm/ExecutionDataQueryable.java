package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.workflow.ExecutionDataName;

/**
 * Provides an interface for subscribing to notifications about execution data.
 */
public interface ExecutionDataQueryable {

	/**
	 * Reports data regarding execution data.
	 */
	public interface Listener {
		/**
		 * Notifies of a change in {@code executionData}.
		 *
		 * @param executionDataName the name of the datum being supplied.
		 * @param executionData the data that is being supplied, e.g. {@code null} when
		 *        {@code executionDataName} no longer exists.
		 */
		void handleData(ExecutionDataName executionDataName, Object executionData);
	}

	/**
	 * Subscribes to notifications of data matching {@code dataName}.
	 *
	 * @param dataName the name of the datum that is to have listener registered.
	 * @param listener the <j>Listener</j> object that will be notified of updates to
	 *        {@code executionData} for {@code dataName}.
	 * @throws IllegalArgumentException if {@code listener} is {@code null}.
	 */
	void subscribeData(ExecutionDataName dataName, Listener listener);

	/**
	 * Unsubscribes from notifications of updates matching {@code dataName}.
	 *
	 * @param dataName the name of the datum that is to have listener unregistered.
	 * @param listener the <j>Listener</j> object that was registered with a previous call to
	 *        {@code subscribeData}.
	 * @throws IllegalArgumentException unless {@code listener} is an existing listener for {@code dataName}.
	 */
	void unsubscribeData(ExecutionDataName dataName, Listener listener);

	/**
	 * Declares that the local instance makes its data with {@code dataName} available.
	 *
	 * @param dataName the name of the datum that will be available.
	 */
	void declareData(ExecutionDataName dataName);
}
