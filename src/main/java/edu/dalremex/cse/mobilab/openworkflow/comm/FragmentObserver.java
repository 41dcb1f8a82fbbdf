/*
 * Mirrors workflow changes into the shared "OpenWorkflow" Lime tuple space. update only queues
 * work. run, on the agent's own thread, creates the tuple space and then runs queued tasks one at
 * a time until the shutdown marker arrives, so the tuple space, ID counter and map are only used
 * by that thread. Each added workflow writes one (ID, wrapper) tuple, plus one (condition wrapper,
 * ID) tuple for every precondition and postcondition of its task nodes. Removal takes those tuples
 * back using the ID recorded when the workflow was added.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.workflow.CompositeWorkflow;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConfigurationNode;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lights.adapters.Tuple;

import lime.LimeException;
import lime.LimeTupleSpace;
import lime.StationaryAgent;
import lime.TupleSpaceEngineException;

/**
 *	Observes all fragment changes and publishes fragment pre- and postconditions to the LimeTupleSpace.
 *  This simplifies the process of delivering fragments to a prescribed precondition.
 */
public class FragmentObserver extends StationaryAgent implements FragmentObservable.Observer, Disposable {

	private static final long serialVersionUID = 1L;
	private LimeTupleSpace m_limeTupleSpace;

	/**
	 * Incremented after each addition, so IDs run 0, 1, 2 and so on, and an ID is not reused after
	 * its workflow is removed.
	 */
	private long m_nextWorkflowID = 0;
	// record the workflowID for addition and removal.
	private Map<CompositeWorkflow, Long> m_workflowMap = new HashMap<CompositeWorkflow, Long>();


	/*
	 * Runnables and Observable interface
	 */

	// Work queue processed by the agent thread.
	private final BlockingQueue<Runnable> m_runnables = new LinkedBlockingQueue<Runnable>();

	// Shutdown runnable
	private static final Runnable SHUTDOWN = new Runnable() {
		public void run() {
			// The loop in run compares by identity and returns before calling this, so reaching it
			// is treated as an error.
			Assert.statementNeverExecuted();
		}
	};

	@Override
	public void update(final CompositeWorkflow oldWorkflow, final CompositeWorkflow newWorkflow) {
			// The change is deferred to the agent thread. When both arguments are null, the queued
			// task does nothing.
			m_runnables.add(
					new Runnable() {
						public void run() {
							if (oldWorkflow == null && newWorkflow != null) {
								addWorkflow(newWorkflow);
							} else if (oldWorkflow != null && newWorkflow == null) {
								removeWorkflow(oldWorkflow);
							} else if (oldWorkflow != null && newWorkflow != null) {
								// A replacement removes the old tuples and then adds the new
								// workflow under a fresh ID, so the old ID is not carried over.
								removeWorkflow(oldWorkflow);
								addWorkflow(newWorkflow);
							}
						}
					} );
	}

	@Override
	public void run() {
        try {
			// The tuple space is created before the first queued task runs. Updates queued earlier
			// simply wait in the queue until then.
			m_limeTupleSpace = new LimeTupleSpace("OpenWorkflow");
			m_limeTupleSpace.setShared(true);

			while (true) {

				Runnable runnable = null;

				try {
					runnable = m_runnables.take();
				} catch (InterruptedException e) {
					Assert.exceptionNeverCaught(e);
				}

				// This is identity and not equality, so only the SHUTDOWN instance itself stops
				// the loop.
				if (SHUTDOWN == runnable) {
					return;
				} else {
					runnable.run();
				}
			}

		} catch (LimeException le) {
			Assert.exceptionNeverCaught(le);
		}
	}

	/**
	 * Initiate shutdown.
	 */
	public void dispose() {
    // Shutdown is queued behind any pending updates, so those updates run before the loop returns.
    m_runnables.add(SHUTDOWN);
	}

	private void addWorkflow(CompositeWorkflow newWorkflow) {
		try {
			// Example: the first workflow added writes (0, wrapper), then its condition tuples
			// carrying 0, and the counter becomes 1.
			m_limeTupleSpace.out(
					new Tuple().addActual(m_nextWorkflowID).addActual(new CompositeWorkflowWrapper(newWorkflow)));


			// The map keeps the ID so removeWorkflow can rebuild matching tuples. The key relies
			// on CompositeWorkflow's equals and hashCode.
			m_workflowMap.put(newWorkflow, m_nextWorkflowID);

			// extract tuples from each of the workflow nodes. These include:
			// (configNodeWrapper, workflowID) for each precondition,
			// (configNodeWrapper, workflowID) for each postcondition
			for (TaskNode taskNode : newWorkflow.getTaskNodes()) {
				for (ConfigurationNode node : taskNode.getPreconditions()) {
					m_limeTupleSpace.out(new Tuple().addActual(new ConfigurationNodeWrapper(node)).addActual(m_nextWorkflowID));
				}

				for (ConfigurationNode node : taskNode.getPostconditions()) {
					m_limeTupleSpace.out(new Tuple().addActual(new ConfigurationNodeWrapper(node)).addActual(m_nextWorkflowID));
				}
			}

			// The counter advances only after every tuple is written, so all tuples of one
			// workflow share a single ID.
			++m_nextWorkflowID;

		} catch (TupleSpaceEngineException e) {
			Assert.exceptionNeverCaught(e);
		}

	}

	private void removeWorkflow(CompositeWorkflow oldWorkflow) {
		// first remove all tuples.
		try {
			// The ID comes from the entry made in addWorkflow. Each condition tuple is rebuilt
			// from oldWorkflow's current task nodes, and in takes one matching tuple for each.
			Long id = m_workflowMap.remove(oldWorkflow);
			for (TaskNode taskNode : oldWorkflow.getTaskNodes()) {
				for (ConfigurationNode node : taskNode.getPreconditions()) {
					m_limeTupleSpace.in(new Tuple().addActual(new ConfigurationNodeWrapper(node)).addActual(id));
				}

				for (ConfigurationNode node : taskNode.getPostconditions()) {
					m_limeTupleSpace.in(new Tuple().addActual(new ConfigurationNodeWrapper(node)).addActual(id));
				}
			}

			// now remove the workflow
			m_limeTupleSpace.in(new Tuple().addActual(id).addFormal(CompositeWorkflowWrapper.class));



		} catch (TupleSpaceEngineException e) {
			Assert.exceptionNeverCaught(e);
		}
	}


}
