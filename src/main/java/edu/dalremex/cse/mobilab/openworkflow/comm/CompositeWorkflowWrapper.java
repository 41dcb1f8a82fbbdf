/*
 * Holds one CompositeWorkflow behind a Serializable type so it can be stored as a field of a
 * tuple. FragmentObserver writes it under a workflow ID, and FragmentQueryableAgent reads it back.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.CompositeWorkflow;

import java.io.Serializable;

/**
 * wraps CompositeWorkflow so that it is serializable.
 */
public class CompositeWorkflowWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	private final CompositeWorkflow m_compositeWorkflow;
	public CompositeWorkflowWrapper(CompositeWorkflow compositeWorkflow) {
		// A null argument is rejected here, so getCompositeWorkflow never returns null.
		Require.neqNull(compositeWorkflow, "compositeWorkflow");
		m_compositeWorkflow = compositeWorkflow;
	}

	public CompositeWorkflow getCompositeWorkflow()
	{
		return m_compositeWorkflow;

	}


}
