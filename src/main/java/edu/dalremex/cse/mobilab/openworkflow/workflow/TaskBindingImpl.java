/*
 * Holds two fixed maps, one for preconditions and one for postconditions, each mapping a
 * subordinate task's condition id to the matching id in the dominant task. The constructor rejects
 * null maps, then copies each into its own read-only store. The getters return those stores for
 * callers to read, and Task.EMPTY_BINDING is built from two empty maps.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class TaskBindingImpl implements Task.Binding {
    private final Map<Integer, Integer> m_subordinantPreconditionIdToDominantPreconditionIdMap;
    private final Map<Integer, Integer> m_subordinantPostconditionIdToDominantPostconditionIdMap;

    public TaskBindingImpl(
            Map<Integer, Integer> subordinantPreconditionIdToDominantPreconditionIdMap,
            Map<Integer, Integer> subordinantPostconditionIdToDominantPostconditionIdMap) {
        super();
        Require.neqNull(subordinantPreconditionIdToDominantPreconditionIdMap, "subordinantPreconditionIdToDominantPreconditionIdMap");
        Require.neqNull(subordinantPostconditionIdToDominantPostconditionIdMap, "subordinantPostconditionIdToDominantPostconditionIdMap");
        // Copying into a TreeMap means later changes to the caller's map do not show here, and
        // iteration and toString run in ascending key order; for example, input {3=1, 0=2} prints
        // as {0=2, 3=1}.
        this.m_subordinantPreconditionIdToDominantPreconditionIdMap = Collections.unmodifiableMap(new TreeMap<>(subordinantPreconditionIdToDominantPreconditionIdMap));
        this.m_subordinantPostconditionIdToDominantPostconditionIdMap = Collections.unmodifiableMap(new TreeMap<>(subordinantPostconditionIdToDominantPostconditionIdMap));
    }

    @Override
    public Map<Integer,Integer> getSubordinantToDominantPreconditionMap() {
        // The returned map is the unmodifiable view, so any put or remove by a caller throws
        // UnsupportedOperationException.
        return m_subordinantPreconditionIdToDominantPreconditionIdMap;
    }

    @Override
    public Map<Integer,Integer> getSubordinantToDominantPostconditionMap() {
        return m_subordinantPostconditionIdToDominantPostconditionIdMap;
    }

    @Override
    public String toString() {
        return "{TaskBinding" + " pre:" + this.m_subordinantPreconditionIdToDominantPreconditionIdMap + " post:" + this.m_subordinantPostconditionIdToDominantPostconditionIdMap + "}";
    }
}
