/*
 * Holds a growable set of arbitrary values of one Type, filled from ValueSetImpl instances or from
 * other MutableValueSet objects. Every merge and comparison requires the same Type. A ValueSet
 * argument must be a ValueSetImpl, whose values() supply the elements.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.LinkedHashSet;
import java.util.Set;

public class MutableValueSet {
	public final Type m_type;
	/**
	 * Public and mutable, so callers can change the contents directly; equals and hashCode follow
	 * those changes, and an instance used as a hash key must not be altered.
	 */
	public final Set<Object> m_values;

	public MutableValueSet(ValueSet valueSet) {
		Require.neqNull(valueSet, "valueSet");
		m_type = valueSet.getType();
		m_values = new LinkedHashSet<>();
		merge(valueSet);
	}

	/**
	 * The values go into a new set, so later merges on either object do not affect the other.
	 */
	public MutableValueSet(MutableValueSet mutableValueSet) {
		Require.neqNull(mutableValueSet, "mutableValueSet");
		m_type = mutableValueSet.m_type;
		m_values = new LinkedHashSet<>(mutableValueSet.m_values);
	}

	/**
	 * Union of the two sets; the capacity is the sum of both sizes, and a value present in both is
	 * kept once.
	 */
	public MutableValueSet(MutableValueSet mutableValueSet1, MutableValueSet mutableValueSet2) {
		Require.neqNull(mutableValueSet1, "mutableValueSet1");
		Require.neqNull(mutableValueSet2, "mutableValueSet2");
		Require.equals(mutableValueSet1.m_type, "mutableValueSet1.m_type", mutableValueSet2.m_type, "mutableValueSet2.m_type");
		m_type = mutableValueSet1.m_type;
		m_values = CollectionUtil.newSizedLinkedHashSet(mutableValueSet1.m_values.size() + mutableValueSet2.m_values.size());
		m_values.addAll(mutableValueSet1.m_values);
		m_values.addAll(mutableValueSet2.m_values);
	}

	/**
	 * Stops at the first value shared with the argument; an argument with no values gives false.
	 */
	public boolean containsAny(ValueSet valueSet) {
		Require.neqNull(valueSet, "valueSet");
		Require.equals(valueSet.getType(), "valueSet.getType()", m_type, "m_type");
		Require.instanceOf(valueSet, "valueSet", ValueSetImpl.class);

		for (final Object value : ((ValueSetImpl) valueSet).values()) {
			if (m_values.contains(value)) {
				return true;
			}
		}

		return false;
	}

	public void merge(MutableValueSet mutableValueSet) {
		Require.neqNull(mutableValueSet, "mutableValueSet");
		Require.equals(mutableValueSet.m_type, "mutableValueSet.m_type", m_type, "m_type");
		m_values.addAll(mutableValueSet.m_values);
	}

	public void merge(ValueSet valueSet) {
		Require.neqNull(valueSet, "valueSet");
		Require.equals(valueSet.getType(), "valueSet.getType()", m_type, "m_type");
		Require.instanceOf(valueSet, "valueSet", ValueSetImpl.class);
		m_values.addAll(((ValueSetImpl) valueSet).values());
	}

	@Override
	public boolean equals(final Object that) {
		if (this == that) {
			return true;
		}

		if (that == null || getClass() != that.getClass()) {
			return false;
		}

		final MutableValueSet mutableValueSet = (MutableValueSet) that;

		if (!m_type.equals(mutableValueSet.m_type)) {
			return false;
		}

		if (!m_values.equals(mutableValueSet.m_values)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = m_type.hashCode();
		result = 31 * result + m_values.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return CollectionUtil.formatCollectionStringSorted(m_values);
	}
}
