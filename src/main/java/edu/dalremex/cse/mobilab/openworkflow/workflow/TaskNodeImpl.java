/*
 * Builds a task node whose state is checked once in the constructor and held in final fields
 * afterwards. The constructor uses Require to check that the label is nonempty, the junction is
 * non-null and both condition sets hold at least one node. The getters hand out the stored fields
 * directly. equals and hashCode both cover the same four fields.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class TaskNodeImpl implements TaskNode, Serializable {
	// version
	private static final long serialVersionUID = 1L;

	// state
	private final String m_sContractLabel;
	private final Junction m_junction;
	private final Set<ConfigurationNode> m_preconditionConfigurationNodes;
	private final Set<ConfigurationNode> m_postconditionConfigurationNodes;

	public TaskNodeImpl(final String sContractLabel,
			final Junction junction,
			Set<ConfigurationNode> preconditionConfigurationNodes,
			Set<ConfigurationNode> postconditionConfigurationNodes) {
		super();

		// parameters
		Require.nonempty(sContractLabel, "sContractLabel");
		Require.neqNull(junction, "junction");
		// A null set is replaced by an empty set, so the isEmpty checks below treat null and empty
		// the same way instead of dereferencing null.
		if (null == preconditionConfigurationNodes) {
			preconditionConfigurationNodes = Collections.emptySet();
		}
		if (null == postconditionConfigurationNodes) {
			postconditionConfigurationNodes = Collections.emptySet();
		}
		Require.eqFalse(preconditionConfigurationNodes.isEmpty(), "preconditionConfigurationNodes.isEmpty()");
		Require.eqFalse(postconditionConfigurationNodes.isEmpty(), "postconditionConfigurationNodes.isEmpty()");

		// state
		m_sContractLabel = sContractLabel;
		m_junction = junction;
		// Copying into a LinkedHashSet keeps the caller's iteration order and detaches the field
		// from later changes to the argument. The unmodifiable wrapper lets the getters return the
		// field without copying it.
		m_preconditionConfigurationNodes = Collections
				.unmodifiableSet(new LinkedHashSet<ConfigurationNode>(preconditionConfigurationNodes));
		m_postconditionConfigurationNodes = Collections
				.unmodifiableSet(new LinkedHashSet<ConfigurationNode>(postconditionConfigurationNodes));
	}

	@Override
	public boolean equals(final Object that) {
		if (this == that) {
			return true;
		}
		else if ((that == null)
				|| (this.getClass() != that.getClass())) {
			return false;
		}
		final TaskNodeImpl taskNode = (TaskNodeImpl) that;
		// Junctions are compared by reference, not with equals, so two nodes holding equal but
		// distinct junction objects are unequal.
		if (m_junction != taskNode.m_junction) {
			return false;
		}
		if (!m_postconditionConfigurationNodes.equals(taskNode.m_postconditionConfigurationNodes)) {
			return false;
		}
		if (!m_preconditionConfigurationNodes.equals(taskNode.m_preconditionConfigurationNodes)) {
			return false;
		}
		if (!m_sContractLabel.equals(taskNode.m_sContractLabel)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds the fields in a fixed order, multiplying the running value by 31 before each
		// addition, so each field's position affects the result.
		int result = m_sContractLabel.hashCode();
		result = 31 * result + m_junction.hashCode();
		result = 31 * result + m_preconditionConfigurationNodes.hashCode();
		result = 31 * result + m_postconditionConfigurationNodes.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "{TaskNode contractLabel:\"" + m_sContractLabel +
				"\" junction:" + m_junction +
				" precondition:" + m_preconditionConfigurationNodes +
				" postcondition:" + m_postconditionConfigurationNodes + "}";
	}

	@Override
	public String getContractLabel() {
		return m_sContractLabel;
	}

	@Override
	public Set<ConfigurationNode> getPreconditions() {
		// The returned set is the unmodifiable view built in the constructor, so callers cannot
		// change this node's preconditions through it.
		return m_preconditionConfigurationNodes;
	}

	@Override
	public Set<ConfigurationNode> getPostconditions() {
		return m_postconditionConfigurationNodes;
	}

	@Override
	public Junction getJunction() {
		return m_junction;
	}
}
