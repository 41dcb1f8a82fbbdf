package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/* Equality relations are a specialization of relations that reflect a relationship
 * in which all related entities take on the same value.
 */
public class EqualsRelation<VariableIdT extends VariableId>
		implements Relation<VariableIdT>, Serializable {

	/**
	 * The TreeSet requires the ids to be mutually comparable. Ids that compare as equal count as
	 * duplicates, and iteration is in sorted order.
	 */
	private final Set<VariableIdT> m_variableIdTs = new TreeSet<VariableIdT>();

	@SuppressWarnings("unchecked")
	public EqualsRelation(VariableIdT... variableIdTs) {

		this(true, Arrays.asList(Require.neqNull(variableIdTs, "variableIdTs")));
	}

	public EqualsRelation(Collection<VariableIdT> variableIdTs) {

		this(true, Require.neqNull(variableIdTs, "variableIdTs"));
	}

	@SuppressWarnings("UnusedParameters")
	private EqualsRelation(boolean bInternal, Collection<VariableIdT> variableIdTs) {

		Require.eqTrue(bInternal, "bInternal");

		Require.neqNull(variableIdTs, "variableIdTs");
		// A relation needs more than one id.
		Require.gt(variableIdTs.size(), "variableIdTs.size()", 1, 1);

		for (VariableIdT variableIdT : variableIdTs) {

			Require.neqNull(variableIdT, "variableIdT", 1);
			// A duplicate id is rejected rather than silently dropped.
			Require.eqFalse(m_variableIdTs.contains(variableIdT),
					"m_variableIdTs.contains(variableIdT)", 1);

			m_variableIdTs.add(variableIdT);
		}
	}

	public Set<VariableIdT> getVariableIds() {

		return Collections.unmodifiableSet(m_variableIdTs);
	}

	@Override
	public boolean equals(Object that) {

		if (this == that) {

			return true;
		}

		if (that == null || getClass() != that.getClass()) {

			return false;
		}

		EqualsRelation<?> equalsRelation = (EqualsRelation<?>) that;

		if (!m_variableIdTs.equals(equalsRelation.m_variableIdTs)) {

			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {

		return m_variableIdTs.hashCode();
	}

	@Override
	public String toString() {

		return "{EqualsRelation " + m_variableIdTs + "}";
	}

	public String toCompactString() {

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("{Equals");

		for (VariableIdT variableIdT : m_variableIdTs) {

			stringBuilder.append(" ").append(variableIdT);
		}

		stringBuilder.append("}");

		return stringBuilder.toString();
	}

	public <VariableIdU extends VariableId> Relation<VariableIdU> translate(
			VariableIdTranslator<VariableIdT, VariableIdU> variableIdTranslator) {

		List<VariableIdU> variableIdUs = new ArrayList<VariableIdU>(
				m_variableIdTs.size());

		for (VariableIdT variableIdT : m_variableIdTs) {

			variableIdUs.add(variableIdTranslator.translateVariableId(variableIdT));
		}

		// If the translator maps two ids to the same id, the constructor rejects the result.
		return new EqualsRelation<VariableIdU>(variableIdUs);
	}

	/*******************************************************************************
	 *
	 * Calculates any changes to the supplied map that are required to make the
	 * relation hold.
	 *
	 * For an equality relation, if the value sets intersect, then the intersection
	 * must be applied to all value sets. However if the intersection is empty then
	 * the relation cannot be satisfied.
	 *
	 * @param variableIdToCurrentValueSetMap the current set of variables and their
	 * corresponding value sets
	 * @return a map of variable IDs and their new value sets that, if applied
	 * to the current set of variables and value sets, will make the relation
	 * hold; that is, if the relation would hold without any changes being made,
	 * then the result map's {@code isEmpty()} should return {@code true}; {@code
	 * null} is returned if the constraint cannot be satisfied. Implementations
	 * must return a new map to prevent issues with null versus empty semantics
	 * if this method were to return the passed map.
	 *
	 ******************************************************************************/
	public Map<VariableIdT, ValueSet> calculateChanges(
			Map<VariableIdT, ValueSet> variableIdToCurrentValueSetMap) {

		Require.neqNull(variableIdToCurrentValueSetMap,
				"variableIdToCurrentValueSetMap");

		// The map's keys must be exactly this relation's ids, no more and no fewer.
		Require.equals(variableIdToCurrentValueSetMap.keySet(),
				"variableIdToCurrentValueSetMap.keySet()",
				m_variableIdTs,
				"m_variableIdTs");

		ValueSet intersectValueSet = null;
		boolean bChangeMade = false;

		for (ValueSet valueSet : variableIdToCurrentValueSetMap.values()) {

			// The first value set seeds the running intersection.
			if (null == intersectValueSet) {

				intersectValueSet = valueSet;
				continue;
			}

			Require.equals(
					intersectValueSet.getType(), "intersectValueSet.getType()",
					valueSet.getType(), "valueSet.getType()");

			ValueSet newIntersectValueSet = intersectValueSet.intersect(valueSet);

			if (null == newIntersectValueSet) {

				return null;
			}

			// Example with {1,2} and {1,2,3}: the intersection {1,2} equals the first set but not
			// the second, so a change is flagged. Two equal sets flag nothing.
			if (newIntersectValueSet.equals(intersectValueSet) &&
					newIntersectValueSet.equals(valueSet)) {

				// No change made
			}
			else {

				intersectValueSet = newIntersectValueSet;
				bChangeMade = true;
			}
		}

		Map<VariableIdT, ValueSet> variableIdToNewValueSetMap
				= new LinkedHashMap<VariableIdT, ValueSet>( );

		// No change yields an empty map, an unsatisfiable relation yields null, and only variables
		// whose set differs are listed.
		if (bChangeMade) {

			for (Map.Entry<VariableIdT, ValueSet> entry : variableIdToCurrentValueSetMap.entrySet()) {

				if (!intersectValueSet.equals(entry.getValue())) {

					variableIdToNewValueSetMap.put(entry.getKey(), intersectValueSet);
				}
			}
		}

		return variableIdToNewValueSetMap;
	}
}
