package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable set of attributes keyed by name, with at least one attribute and no repeated names.
 * Iteration follows the order the attributes were supplied in.
 */
public class ConditionImpl implements Condition, Serializable {

	private final Map<String, Attribute> m_nameToAttributeMap;
	private final int m_nIntersectableHashCode;

	public ConditionImpl(Attribute... attributes) {

		this(Arrays.asList(Require.neqNull(attributes, "attributes")), true);
	}

	public ConditionImpl(Collection<Attribute> attributes) {

		this(attributes, true);
	}

	/**
	 * The flag only picks this overload over the public Collection one, and it is always true.
	 * Both public constructors funnel into this one body.
	 */
	@SuppressWarnings("UnusedParameters")
	private ConditionImpl(Collection<Attribute> attributes, boolean bInternal) {

		Assert.eqTrue(bInternal, "bInternal");

		Require.neqNull(attributes, "attributes", 1);
		Require.gtZero(attributes.size(), "attributes.size()", 1);

		Map<String, Attribute> nameToAttributeMap
				= CollectionUtil.newSizedLinkedHashMap(attributes.size());

		for (Attribute attribute : attributes) {

			// A repeated name is rejected rather than letting the later attribute silently replace
			// the earlier one.
			Require.requirement(
					!nameToAttributeMap.containsKey(attribute.getName()),
					"!nameToAttributeMap.containsKey(attribute.getName())",
					attribute.getName(), "attribute.getName()", 1);

			nameToAttributeMap.put(attribute.getName(), attribute);
		}

		m_nameToAttributeMap = Collections.unmodifiableMap(nameToAttributeMap);

		// This must stay after the map is assigned, because the calculation reads
		// m_nameToAttributeMap.
		m_nIntersectableHashCode = calculateIntersectableHashCode();
	}

	public int size() {

		return m_nameToAttributeMap.size();
	}

	public boolean contains(String sName) {

		Require.neqNull(sName, "sName");

		return m_nameToAttributeMap.containsKey(sName);
	}

	public Attribute get(String sName) {

		Require.neqNull(sName, "sName");

		return m_nameToAttributeMap.get(sName);
	}

	public Iterator<Attribute> iterator() {

		return m_nameToAttributeMap.values().iterator();
	}

	@Override
	public boolean equals(Object that) {

		if (this == that) {

			return true;
		}

		if (that == null || getClass() != that.getClass()) {

			return false;
		}

		ConditionImpl condition = (ConditionImpl) that;

		// This is a cheap pre-check. Different intersectable hashes mean different names or types,
		// so the maps cannot be equal. Equal hashes still need the full map comparison below.
		if (m_nIntersectableHashCode != condition.m_nIntersectableHashCode) {

			return false;
		}

		if (!m_nameToAttributeMap.equals(condition.m_nameToAttributeMap)) {

			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {

		return m_nameToAttributeMap.hashCode();
	}

	@Override
	public String toString() {

		return "{Condition "
				+ CollectionUtil.formatCollectionStringSorted(
				m_nameToAttributeMap.values()) + "}";
	}

	public String toCompactString() {

		String[] attributes = new String[m_nameToAttributeMap.size()];

		int nIndex = 0;

		for (Attribute attribute : m_nameToAttributeMap.values()) {

			attributes[nIndex++] = attribute.toCompactString();
		}

		// Sorting makes the output independent of the order the attributes were supplied in.
		Arrays.sort(attributes);

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("{Cond");

		for (String attribute : attributes) {

			stringBuilder.append(" ").append(attribute);
		}

		stringBuilder.append("}");

		return stringBuilder.toString();
	}

	/*******************************************************************************
	 *
	 * Intersect this condition with another condition.
	 *
	 * @param condition the condition to intersect
	 * @return the intersection of the two conditions, or {@code null} if
	 * the conditions are not intersectable or if their intersection is empty
	 * (i.e. values specified by the conditions are disjoint)
	 *
	 ******************************************************************************/
	public Condition intersect(Condition condition) {

		Require.neqNull(condition, "condition");

		if (condition.getIntersectableHashCode() != getIntersectableHashCode()) {

			return null;
		}

		// Equal size plus every name found below means both conditions have exactly the same
		// names.
		if (condition.size() != size()) {

			return null;
		}

		List<Attribute> intersectionAttributes = new ArrayList<Attribute>(size());

		for (Attribute attribute : this) {

			Attribute otherAttribute = condition.get(attribute.getName());

			if (null == otherAttribute) {

				return null;
			}

			Attribute intersectionAttribute
					= attribute.intersect(otherAttribute);

			// One empty attribute intersection makes the whole condition intersection empty.
			if (null == intersectionAttribute) {

				return null;
			}

			intersectionAttributes.add(intersectionAttribute);
		}

		return new ConditionImpl(intersectionAttributes);
	}

	/*******************************************************************************
	 *
	 * Replace the attribute of this condition with the same name as {@code
	 * newAttribute}. If {@code newAttribute} is not in this condition, it will be
	 * added to this condition; otherwise the named attribute is replaced by
	 * {@code newAttribute}.
	 *
	 * @param newAttribute the attribute to put in place of the one with its name
	 * @return a condition same as this one but with the specified attribute
	 * replaced or added; unlike other ops on this class, never returns null
	 *
	 ******************************************************************************/
	public Condition replaceAttribute(Attribute newAttribute) {

		Require.neqNull(newAttribute, "newAttribute");

		// The new attribute goes in first, so it leads iteration order. Dropping the old attribute
		// of the same name keeps names unique for the constructor check. The size grows by one
		// only when the name was absent.
		Set<Attribute> attributes = new LinkedHashSet<Attribute>();

		attributes.add(newAttribute);

		for (Attribute oldAttribute : this) {

			if (!oldAttribute.getName().equals(newAttribute.getName())) {

				attributes.add(oldAttribute);
			}
		}

		return new ConditionImpl(attributes);
	}

	/*******************************************************************************
	 *
	 * Tests whether this condition is a dominator of the specified condition ({@code
	 * condition}). (A condition D is a dominator of condition S if the attributes
	 * of D describe situations that include all of the situations described by the
	 * attributes of S.)
	 *
	 * @param condition the condition to test for being a dominator
	 * @return true iff this condition is a dominator of the specified condition
	 *
	 ******************************************************************************/
	public boolean isDominatorOf(Condition condition) {

		Require.neqNull(condition, "condition");

		if (condition.getIntersectableHashCode() != getIntersectableHashCode()) {

			return false;
		}

		if (condition.size() != size()) {

			return false;
		}

		// Dominance must hold for every attribute; a single failure is enough to return false.
		for (Attribute attribute : this) {

			Attribute otherAttribute = condition.get(attribute.getName());

			if (null == otherAttribute) {

				return false;
			}

			if (!attribute.isDominatorOf(otherAttribute)) {

				return false;
			}
		}

		return true;
	}

	/*******************************************************************************
	 *
	 * In order to be intersectable, conditions must have matching names and types,
	 * i.e. they are the same domain. This function returns a hash code for a
	 * condition that may help to speed things up a bit by reducing the time spent
	 * screening for conditions that are definitely disjoint.
	 *
	 * <b> Conditions with the same name and type intersectable hash code are not
	 * necessarily intersectable. </b> Their actual values must also match for them
	 * to be intersectable.
	 *
	 * <b>Implementations of this function that return a fixed constant value are
	 * always correct. </b> Only return anything but a fixed constant if you have a
	 * real reason for doing so.
	 *
	 * It is acceptable for different classes/types to return the same intersectable
	 * hash code.
	 *
	 * @return the same hash code for this condition and any of its intersectable
	 * partners but is usually different than any of its non-intersectable partners.
	 *
	 ******************************************************************************/
	public int getIntersectableHashCode() {

		return m_nIntersectableHashCode;
	}

	/**
	 * Names are sorted so the hash does not depend on insertion order. For a single name "x" whose
	 * type hashes to t, the result is 31*120 + t = 3720 + t. Int overflow simply wraps.
	 */
	private int calculateIntersectableHashCode() {

		String[] names = m_nameToAttributeMap.keySet().toArray(
				new String[m_nameToAttributeMap.keySet().size()]);

		Arrays.sort(names);

		int nHashCode = 0;

		for (String sName : names) {

			nHashCode = 31 * nHashCode + sName.hashCode();
			nHashCode = 31 * nHashCode
					+ m_nameToAttributeMap.get(sName).getType().hashCode();
		}

		return nHashCode;
	}
}
