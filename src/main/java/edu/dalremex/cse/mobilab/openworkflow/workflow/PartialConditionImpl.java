/*
 * Reduces a Condition or a ConditionBin to a map from attribute name to Type and discards
 * everything else. Conditions with the same names and types therefore compare equal and can serve
 * as one hash key. The hash is computed once, at construction, and reused afterwards.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * Immutable and Serializable.
 */
public class PartialConditionImpl implements PartialCondition, Serializable {
	/**
	 * If a condition has two attributes with the same name, the later attribute's type replaces
	 * the earlier one.
	 */
	private final Map<String, Type> m_nameToTypeMap;
	private final int m_nHashCode;

	public PartialConditionImpl(Condition condition) {
		Require.neqNull(condition, "condition");
		m_nameToTypeMap = CollectionUtil.newSizedHashMap(condition.size());

		for (final Attribute attribute : condition) {
			m_nameToTypeMap.put(attribute.getName(), attribute.getType());
		}

		m_nHashCode = m_nameToTypeMap.hashCode();
	}

	public PartialConditionImpl(ConditionBin conditionBin) {
		Require.neqNull(conditionBin, "conditionBin");
		m_nameToTypeMap = CollectionUtil.newSizedHashMap(conditionBin.getNames().size());

		for (final String sName : conditionBin.getNames()) {
			m_nameToTypeMap.put(sName, conditionBin.getTypeForName(sName));
		}

		m_nHashCode = m_nameToTypeMap.hashCode();
	}

	@Override
	public boolean equals(final Object that) {
		if (this == that) {
			return true;
		}

		if (that == null || getClass() != that.getClass()) {
			return false;
		}

		final PartialConditionImpl partialCondition = (PartialConditionImpl) that;

		// Comparing the cached hashes gives a cheap early rejection before the full map
		// comparison.
		if (m_nHashCode != partialCondition.m_nHashCode) {
			return false;
		}

		if (!m_nameToTypeMap.equals(partialCondition.m_nameToTypeMap)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return m_nHashCode;
	}

	@Override
	public String toString() {
		return "{PartialCondition " + CollectionUtil.formatCollectionStringSorted(m_nameToTypeMap.entrySet()) + '}';
	}

	@Override
	public String toCompactString() {
		// Names are sorted so the output does not depend on hash map order, and types are left
		// out, so names b and a give {PCond a b}.
		final String[] names = m_nameToTypeMap.keySet().toArray(new String[m_nameToTypeMap.keySet().size()]);
		Arrays.sort(names);
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{PCond");

		for (final String sName : names) {
			stringBuilder.append(' ').append(sName);
		}

		stringBuilder.append('}');
		return stringBuilder.toString();
	}
}
