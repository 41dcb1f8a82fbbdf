/*
 * Groups conditions into bins so that conditions whose attribute value sets overlap share a bin,
 * with each bin keeping a value set per attribute name. addAndGetBinForCondition turns a condition
 * into a candidate bin and compares it with the stored bins. If a stored bin already covers the
 * candidate, that bin is returned. Overlapping bins are removed and merged into the candidate
 * until a pass finds no more overlap, and the result is then stored and reported to an optional
 * Listener. getBinForCondition later finds the single bin that holds a condition.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.Reference;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConditionPartition {

	/**
	 * Told when a new bin enters the partition, along with the bins it absorbed, which may be
	 * none; it is not called when an existing bin already covered the condition.
	 */
	public interface Listener {

		void updateBins(
				List<ConditionBin> oldConditionBins,
				ConditionBin conditionBin);
	}

	/**
	 * Outcome of comparing a stored bin with a candidate: no overlap on some name, the stored bin
	 * covers every candidate value, or partial overlap that needs a merged bin.
	 */
	private enum CompareAndMergeResult {

		DISJOINT,
		SUPERSET,
		MERGE
	}

	private final Set<ConditionBinImpl> m_conditionBins
			= new LinkedHashSet<ConditionBinImpl>();
	/**
	 * Read-only live view of m_conditionBins handed to callers, so they see later additions and
	 * merges but cannot change the set.
	 */
	private final Set<? extends ConditionBin> m_finalConditionBins
			= Collections.unmodifiableSet(m_conditionBins);

	public ConditionPartition() {

		super();
	}

	public ConditionPartition(Collection<Condition> conditions) {

		super();

		Require.neqNull(conditions, "conditions");

		for (Condition condition : conditions) {

			// No listener is passed, so merges made while building from this collection are not
			// reported.
			addAndGetBinForCondition(condition, null);
		}
	}

	public ConditionBin addAndGetBinForCondition(
			Condition condition,
			Listener listener) {

		Require.neqNull(condition, "condition");

		List<ConditionBin> removedBins = new LinkedList<ConditionBin>();

		ConditionBinImpl newConditionBin = new ConditionBinImpl(condition);
		ConditionBinImpl resultConditionBin = null;

		// Out-parameter that compareAndMerge fills with the merged bin when it returns MERGE.
		Reference<ConditionBinImpl> mergedBinRef
				= new Reference<ConditionBinImpl>();

		boolean bChanged;

		// Each pass stops at the first bin that is not disjoint. After a merge the candidate has
		// grown and may now overlap bins that were disjoint from it before, so the scan starts
		// again.
		do {

			bChanged = false;

			for (ConditionBinImpl conditionBin : m_conditionBins) {

				CompareAndMergeResult compareAndMergeResult
						= conditionBin.compareAndMerge(newConditionBin,
						mergedBinRef);

				if (CompareAndMergeResult.DISJOINT == compareAndMergeResult) {

					continue;
				}

				if (CompareAndMergeResult.SUPERSET == compareAndMergeResult) {

					resultConditionBin = conditionBin;
					newConditionBin = null;
				}
				else {

					Assert.eq(compareAndMergeResult,
							"compareAndMergeResult",
							CompareAndMergeResult.MERGE);

					removedBins.add(conditionBin);
					// Removing inside the for-each works only because the break below leaves the
					// loop before the iterator advances again.
					m_conditionBins.remove(conditionBin);
					newConditionBin = mergedBinRef.getValue();

					bChanged = true;
				}

				break;
			}
		} while (bChanged);

		// Null means a stored bin covered the condition, so nothing is added and the listener is
		// not told.
		if (null != newConditionBin) {

			m_conditionBins.add(newConditionBin);

			if (null != listener) {

				listener.updateBins(removedBins, newConditionBin);
			}

			resultConditionBin = newConditionBin;
		}

		return resultConditionBin;
	}

	public Set<? extends ConditionBin> getConditionBins() {

		return m_finalConditionBins;
	}

	/**
	 * Exactly one bin must hold the condition; zero or several matches fail the requirement below.
	 */
	public ConditionBin getBinForCondition(Condition condition) {

		Require.neqNull(condition, "condition");

		List<ConditionBin> matchingConditionBins = new LinkedList<ConditionBin>();

		for (ConditionBin conditionBin : m_finalConditionBins) {

			if (conditionBin.holds(condition)) {

				matchingConditionBins.add(conditionBin);
			}
		}

		Require.eq(matchingConditionBins.size(), "matchingConditionBins.size()", 1);

		return matchingConditionBins.get(0);
	}

	@Override
	public String toString() {

		return "{Partition " + CollectionUtil.formatCollectionStringSorted(
				m_finalConditionBins) + "}";
	}

	private static class ConditionBinImpl implements ConditionBin {

		private final Map<String, MutableValueSet> m_nameToMutableValueSetMap;

		public ConditionBinImpl(Condition condition) {

			Require.neqNull(condition, "condition");

			m_nameToMutableValueSetMap = new LinkedHashMap<String, MutableValueSet>(
					condition.size());

			for (Attribute attribute : condition) {

				MutableValueSet mutableValueSet = new MutableValueSet(attribute.getValueSet());

				m_nameToMutableValueSetMap.put(attribute.getName(), mutableValueSet);
			}
		}

		/**
		 * Takes the map without copying it; only compareAndMerge builds bins this way.
		 */
		private ConditionBinImpl(Map<String, MutableValueSet> nameToMutableValueSetMap) {

			m_nameToMutableValueSetMap = nameToMutableValueSetMap;
		}

		/**
		 * True when the condition has exactly this bin's names and, for each name, containsAny
		 * reports a shared value.
		 */
		public boolean holds(Condition condition) {

			Require.neqNull(condition, "condition");

			if (condition.size() != m_nameToMutableValueSetMap.size()) {

				return false;
			}

			for (Attribute attribute : condition) {

				MutableValueSet mutableValueSet
						= m_nameToMutableValueSetMap.get(attribute.getName());

				if (null == mutableValueSet) {

					return false;
				}

				if (!mutableValueSet.containsAny(attribute.getValueSet())) {

					return false;
				}
			}

			return true;
		}

		public Set<String> getNames() {

			return Collections.unmodifiableSet(
					m_nameToMutableValueSetMap.keySet());
		}

		public Type getTypeForName(String sName) {

			Require.neqNull(sName, "sName");

			Require.eqTrue(m_nameToMutableValueSetMap.containsKey(sName),
					"m_nameToMutableValueSetMap.containsKey(sName)");

			return m_nameToMutableValueSetMap.get(sName).m_type;
		}

		public Set<Object> getValuesForName(String sName) {

			Require.neqNull(sName, "sName");

			Require.eqTrue(m_nameToMutableValueSetMap.containsKey(sName),
					"m_nameToMutableValueSetMap.containsKey(sName)");

			return Collections.unmodifiableSet(
					m_nameToMutableValueSetMap.get(sName).m_values);
		}

		@Override
		public boolean equals(Object that) {

			if (this == that) {

				return true;
			}

			if (that == null || getClass() != that.getClass()) {

				return false;
			}

			ConditionBinImpl conditionBin = (ConditionBinImpl) that;

			if (!m_nameToMutableValueSetMap.equals(
					conditionBin.m_nameToMutableValueSetMap)) {

				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {

			return m_nameToMutableValueSetMap.hashCode();
		}

		@Override
		public String toString() {

			// Names are sorted so the text does not depend on insertion order.
			String[] names = m_nameToMutableValueSetMap.keySet().toArray(
					new String[m_nameToMutableValueSetMap.keySet().size()]);

			Arrays.sort(names);

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("{Bin");

			for (String sName : names) {

				stringBuilder.append(" ").append(sName).append(":").append(
						m_nameToMutableValueSetMap.get(sName));
			}

			stringBuilder.append("}");

			return stringBuilder.toString();
		}

		/**
		 * Compares this stored bin with the candidate name by name. It returns DISJOINT for a
		 * different name count, a missing name, a type mismatch, or a name where none of the
		 * candidate's values is here. It returns SUPERSET when every candidate value is here;
		 * otherwise it builds a merged bin. Example: with this bin {a:{1,2}}, candidate {a:{2}}
		 * gives SUPERSET, {a:{2,3}} gives MERGE, and {a:{4}} gives DISJOINT.
		 */
		public CompareAndMergeResult compareAndMerge(
				ConditionBinImpl newConditionBin,
				Reference<ConditionBinImpl> mergedBinRef) {

			Require.neqNull(newConditionBin, "newConditionBin");
			Require.neqNull(mergedBinRef, "mergedBinRef");

			if (m_nameToMutableValueSetMap.size()
					!= newConditionBin.m_nameToMutableValueSetMap.size()) {

				return CompareAndMergeResult.DISJOINT;
			}

			boolean bSuperset = true;

			for (Map.Entry<String, MutableValueSet> entry : m_nameToMutableValueSetMap.entrySet()) {

				MutableValueSet mutableValueSet = newConditionBin.m_nameToMutableValueSetMap.get(
						entry.getKey());

				if (null == mutableValueSet) {

					return CompareAndMergeResult.DISJOINT;
				}

				if (!entry.getValue().m_type.equals(mutableValueSet.m_type)) {

					return CompareAndMergeResult.DISJOINT;
				}

				boolean bHasAny = false;

				// Once one shared value and one missing value have been seen, neither flag can
				// change, so the scan stops early.
				for (Object value : mutableValueSet.m_values) {

					if(entry.getValue().m_values.contains(value)) {

						bHasAny = true;
					}
					else {

						bSuperset = false;
					}

					if(bHasAny && !bSuperset) {

						break;
					}
				}

				// A candidate with an empty value set for a name never sets bHasAny, so it counts
				// as disjoint.
				if(!bHasAny) {

					return CompareAndMergeResult.DISJOINT;
				}
			}

			if (bSuperset) {

				return CompareAndMergeResult.SUPERSET;
			}

			// Every name is known to be present in the candidate here, because the first loop
			// returned DISJOINT otherwise.
			Map<String, MutableValueSet> newNameToMutableValueSetMap
					= new LinkedHashMap<String, MutableValueSet>(
					m_nameToMutableValueSetMap.size());

			for (Map.Entry<String, MutableValueSet> entry :
					m_nameToMutableValueSetMap.entrySet()) {

				MutableValueSet mutableValueSet = newConditionBin.m_nameToMutableValueSetMap.get(
						entry.getKey());

				Assert.neqNull(mutableValueSet, "mutableValueSet");

				// Each merged value set comes from the two-argument MutableValueSet constructor,
				// given the candidate's set and this bin's set.
				MutableValueSet newMutableValueSet
						= new MutableValueSet(
						mutableValueSet, entry.getValue());

				newNameToMutableValueSetMap.put(entry.getKey(), newMutableValueSet);
			}

			mergedBinRef.setValue(new ConditionBinImpl(newNameToMutableValueSetMap));

			return CompareAndMergeResult.MERGE;
		}
	}
}
