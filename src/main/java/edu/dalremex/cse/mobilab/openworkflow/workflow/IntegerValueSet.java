/*
 * Represents a set of long integers as sorted, disjoint closed ranges, stored flat in one array as
 * lower, upper, lower, upper, and tagged with a Type. Two private helpers let the public
 * constructors take either varargs or a list of Numbers, while one private constructor validates
 * the values and copies them. intersect and isDominatorOf walk both range arrays with two cursors
 * in a single merge-like pass, which depends on the ordering the constructor enforces. Both
 * require the other set to be an IntegerValueSet with an equal Type.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class IntegerValueSet implements ValueSet {
	private final Type m_type;
	/**
	 * Even length of at least 2; each lower bound is <= its upper bound, and each lower bound
	 * exceeds the previous upper bound by at least 2, so touching ranges such as 1:3 and 4:6 are
	 * rejected and must be given as 1:6.
	 */
	private final long[] m_regions;

	/**
	 * Feeds region values to the private constructor one at a time, in order, and reports how many
	 * there are.
	 */
	private interface ParameterHelper {
		int getSize();

		long next();
	}

	private static class LongArrayParameterHelper implements ParameterHelper {
		private final long[] m_values;

		private int m_nIndex;

		public LongArrayParameterHelper(long... values) {
			m_values = values;
		}

		@Override
		public int getSize() {
			return m_values.length;
		}

		@Override
		public long next() {
			// Returns the values in array order; the private constructor calls this exactly
			// getSize() times.
			return m_values[m_nIndex++];
		}
	}

	private static class NumberListParameterHelper implements ParameterHelper {
		private final List<? extends Number> m_values;
		private final Iterator<? extends Number> m_itr;

		public NumberListParameterHelper(List<? extends Number> values) {
			m_values = values;
			m_itr = m_values.iterator();
		}

		@Override
		public int getSize() {
			return m_values.size();
		}

		@Override
		public long next() {
			// Each Number is converted with longValue, so a Double of 2.7, for example, becomes 2.
			return m_itr.next().longValue();
		}
	}

	/**
	 * The number of long parameters must be divisible by 2 and must contain alternating lower and upper bounds of ranges. Therefore, to get a
	 * ValueSet that excludes integers greater than 4 (modulo 2<sup>64</sup>) and including integers less than or equal to 4,
	 * {@link java.lang.Long#MIN_VALUE} and 4 should be the parameters of this constructor.
	 */
	public IntegerValueSet(Type type, long... regions) {
		this(Require.neqNull(type, "type"), new LongArrayParameterHelper(Require.neqNull(regions, "regions")));
	}

	/**
	 * Same rules as the varargs form; the list is read in iterator order.
	 */
	public IntegerValueSet(Type type, List<? extends Number> regions) {
		this(Require.neqNull(type, "type"), new NumberListParameterHelper(Require.neqNull(regions, "regions")));
	}

	private IntegerValueSet(Type type, ParameterHelper parameterHelper) {
		Require.neqNull(type, "type");
		Require.neqNull(parameterHelper, "parameterHelper");
		// Needs at least one pair and an even count; three values, for example, fail the second
		// check.
		Require.gtZero(parameterHelper.getSize(), "parameterHelper.getSize()", 1);
		Require.requirement(0 == (parameterHelper.getSize() % 2), "0==parameterHelper.getSize()%2");

		m_type = type;

		m_regions = new long[parameterHelper.getSize()];

		// Each pass consumes one lower and one upper bound, because nIndex is advanced once inside
		// the body and once more by the loop header.
		for (int nIndex = 0; nIndex < m_regions.length; nIndex++) {
			m_regions[nIndex] = parameterHelper.next();

			if (nIndex > 0) {
				// For every pair after the first, the lower bound must exceed the previous upper
				// bound plus one; with a previous upper of 5, a lower of 7 passes and 6 fails.
				Require.gt(m_regions[nIndex], "m_regions[nIndex]", m_regions[nIndex - 1] + 1, "m_regions[nIndex-1]+1");
			}

			nIndex++;
			m_regions[nIndex] = parameterHelper.next();
			// A single-value range such as 4:4 is allowed.
			Require.geq(m_regions[nIndex], "m_regions[nIndex]", m_regions[nIndex - 1], "m_regions[nIndex-1]");
		}
	}

	@Override
	public Type getType() {
		return m_type;
	}

	@Override
	public String toString() {
		return "{IntegerValueSet type:" + m_type + " " + toCompactString() + '}';
	}

	/**
	 * Prints the pairs as lower:upper, so regions 1, 5, 10, 20 give [1:5, 10:20].
	 */
	@Override
	public String toCompactString() {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append('[');

		for (int nIndex = 0; nIndex < m_regions.length;) {
			if (nIndex > 0) {
				stringBuilder.append(", ");
			}

			stringBuilder.append(m_regions[nIndex++]);
			stringBuilder.append(':');
			stringBuilder.append(m_regions[nIndex++]);
		}

		stringBuilder.append(']');
		return stringBuilder.toString();
	}

	@Override
	public boolean equals(final Object that) {
		if (this == that) {
			return true;
		}

		if (that == null || getClass() != that.getClass()) {
			return false;
		}

		final IntegerValueSet integerValueSet = (IntegerValueSet) that;

		if (!m_type.equals(integerValueSet.m_type)) {
			return false;
		}

		// Arrays.equals is order-sensitive, but the constructor forces one ascending, gapped
		// layout, so equal sets of integers have equal arrays.
		if (!Arrays.equals(m_regions, integerValueSet.m_regions)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = m_type.hashCode();
		result = 31 * result + Arrays.hashCode(m_regions);
		return result;
	}

	/**
	 * Returns the ranges common to both sets, or null when they share no value. Example: left
	 * [1:5, 10:20] and right [3:12]. Left starts at 1 < 3 and ends at 5, inside 3:12, so 3:5 is
	 * added and left advances. Right now starts first, and 20 > 12, so 10:12 is added and right
	 * advances, giving [3:5, 10:12].
	 */
	@Override
	public ValueSet intersect(final ValueSet valueSet) {
		Require.neqNull(valueSet, "valueSet");
		Require.equals(m_type, "m_type", valueSet.getType(), "valueSet.getType()");
		Require.instanceOf(valueSet, "valueSet", IntegerValueSet.class);
		final long[] rightRegions = ((IntegerValueSet) valueSet).m_regions;
		final List<Long> intersectionValues = new LinkedList<>();
		int nLeftIndex = 0;
		int nRightIndex = 0;

		while (nLeftIndex < m_regions.length && nRightIndex < rightRegions.length) {
			if (m_regions[nLeftIndex] < rightRegions[nRightIndex]) {
				// left starts before right

				if (m_regions[nLeftIndex + 1] < rightRegions[nRightIndex]) {
					// left ends before right starts; advance left
					nLeftIndex += 2;
				} else if (m_regions[nLeftIndex + 1] <= rightRegions[nRightIndex + 1]) {
					// left ends within right; advance left
					intersectionValues.add(rightRegions[nRightIndex]);
					intersectionValues.add(m_regions[nLeftIndex + 1]);
					nLeftIndex += 2;
				} else {
					// left extends beyond right end; advance right
					intersectionValues.add(rightRegions[nRightIndex]);
					intersectionValues.add(rightRegions[nRightIndex + 1]);
					nRightIndex += 2;
				}
			} else {
				// right starts before or at left

				if (m_regions[nLeftIndex] > rightRegions[nRightIndex + 1]) {
					// right ends before left starts; advance right
					nRightIndex += 2;
				} else {
					// right ends at or after left start

					if (m_regions[nLeftIndex + 1] > rightRegions[nRightIndex + 1]) {
						// right ends within left; advance right
						intersectionValues.add(m_regions[nLeftIndex]);
						intersectionValues.add(rightRegions[nRightIndex + 1]);
						nRightIndex += 2;
					} else {
						// right extends to left end or beyond; advance left
						intersectionValues.add(m_regions[nLeftIndex]);
						intersectionValues.add(m_regions[nLeftIndex + 1]);
						nLeftIndex += 2;
					}
				}
			}
		}

		// The collected bounds go through the list constructor, so they are validated like any
		// other input.
		return intersectionValues.isEmpty() ? null : new IntegerValueSet(m_type, intersectionValues);
	}

	/**
	 * True when every range of the argument lies inside a single range of this set. With left
	 * [0:10] and right [2:3, 5:8], both right ranges fit inside 0:10 and the right cursor reaches
	 * the end. With left [0:4] and right [2:6], 4 < 6, so the result is false.
	 */
	@Override
	public boolean isDominatorOf(ValueSet valueSet) {
		Require.neqNull(valueSet, "valueSet");
		Require.equals(m_type, "m_type", valueSet.getType(), "valueSet.getType()");
		Require.instanceOf(valueSet, "valueSet", IntegerValueSet.class);
		final long[] rightRegions = ((IntegerValueSet) valueSet).m_regions;
		int nLeftIndex = 0;
		int nRightIndex = 0;

		while (nLeftIndex < m_regions.length && nRightIndex < rightRegions.length) {
			// The left ranges already skipped ended before this right range starts, so a right
			// range that begins before the current left range cannot be covered by any left range.
			if (m_regions[nLeftIndex] > rightRegions[nRightIndex]) {
				return false;
			}

			// left starts before or at right

			if (m_regions[nLeftIndex + 1] < rightRegions[nRightIndex]) {
				// This left range ends before the current right range starts, and later right
				// ranges start later still, so it can be dropped.
				nLeftIndex += 2;
			} else if (m_regions[nLeftIndex + 1] < rightRegions[nRightIndex + 1]) {
				// The right range runs past this left range's end and, because of the required
				// gap, cannot continue into the next left range.
				return false;
			} else {
				nRightIndex += 2;
			}
		}

		// Dominates only if every right range was matched; right ranges left over mean the left
		// ranges ran out first.
		return nRightIndex == rightRegions.length;
	}
}
