/*
 * Stores a specification as non-empty sets of preconditions and postconditions plus a possibly
 * empty set of relations, each copied and wrapped read-only at construction. Equality and the hash
 * code depend on all three sets, and toString formats each set sorted.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SpecificationImpl implements Specification, Serializable {
	private final Set<Condition> m_preconditions;
	private final Set<Condition> m_postconditions;
	private final Set<Relation<VariableId>> m_relations;

	public SpecificationImpl(
			Set<Condition> preconditions,
			Set<Condition> postconditions,
			Set<Relation<VariableId>> relations) {
		// An empty precondition or postcondition set is rejected, while an empty relation set,
		// such as NO_RELATIONS, is accepted.
		Require.neqNull(preconditions, "preconditions");
		Require.eqFalse(preconditions.isEmpty(), "preconditions.isEmpty()");
		Require.neqNull(postconditions, "postconditions");
		Require.eqFalse(postconditions.isEmpty(), "postconditions.isEmpty()");
		Require.neqNull(relations, "relations");
		// Copying into a LinkedHashSet keeps the caller's iteration order and detaches the stored
		// set from later changes to the caller's set; the unmodifiable wrapper makes the getters
		// return read-only views.
		m_preconditions =
				Collections.unmodifiableSet(new LinkedHashSet<>(preconditions));
		m_postconditions =
				Collections.unmodifiableSet(new LinkedHashSet<>(postconditions));
		m_relations =
				Collections.unmodifiableSet(new LinkedHashSet<>(relations));
	}

	@Override
	public Set<Condition> getPreconditions() {
		return m_preconditions;
	}

	@Override
	public Set<Condition> getPostconditions() {
		return m_postconditions;
	}

	@Override
	public Set<Relation<VariableId>> getRelations() {
		return m_relations;
	}

	@Override
	public boolean equals(final Object that) {
		if (this == that) {
			return true;
		}

		if (that == null || getClass() != that.getClass()) {
			return false;
		}

		final SpecificationImpl specification = (SpecificationImpl) that;
		// Set equality ignores iteration order, so the same conditions supplied in a different
		// order compare equal.
		if (!m_postconditions.equals(specification.m_postconditions)) {
			return false;
		}

		if (!m_preconditions.equals(specification.m_preconditions)) {
			return false;
		}

		if (!m_relations.equals(specification.m_relations)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = m_preconditions.hashCode();
		result = 31 * result + m_postconditions.hashCode();
		result = 31 * result + m_relations.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "{Specification pre:" +
				CollectionUtil.formatCollectionStringSorted(m_preconditions) +
				" post:" +
				CollectionUtil.formatCollectionStringSorted(m_postconditions) +
				" relations:" +
				CollectionUtil.formatCollectionStringSorted(m_relations) +
				'}';
	}
}
