/*
 * Immutable value that pairs a TimePeriod with a Location as a schedule commitment; equality and
 * hashing combine both fields, so instances can serve as set members or map keys.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * A schedule commitment implementation.
 *
 */

public class SimpleCommitment implements ScheduleManager.Commitment {
    private final TimePeriod m_timePeriod;
    private final Location m_location;

    /**
     * equals, hashCode and toString dereference both fields without null checks, so they depend on
     * the Require checks made here.
     */
    public SimpleCommitment(TimePeriod timePeriod, Location location) {
        Require.neqNull(timePeriod, "timePeriod");
        Require.neqNull(location, "location");
        m_timePeriod = timePeriod;
        m_location = location;
    }

    public TimePeriod getTimePeriod() {
        return m_timePeriod;
    }

    public Location getLocation() {
        return m_location;
    }

    public boolean equals(Object that) {
        if (this == that) return true;
        // The instanceof test means a SimpleExternalCommitment or SimpleInternalCommitment with
        // the same period and location is never equal to this, since neither class extends this
        // one.
        if (!(that instanceof SimpleCommitment)) return false;

        SimpleCommitment simpleCommitment = (SimpleCommitment)that;
        if (!m_location.equals(simpleCommitment.m_location)) return false;
        if (!m_timePeriod.equals(simpleCommitment.m_timePeriod)) return false;

        return true;
    }

    public int hashCode() {
        int result = m_timePeriod.hashCode();
        result = 31 * result + m_location.hashCode();
        return result;
    }

    public String toString() {
        return "{Commitment " + m_timePeriod + " " + m_location + "}";
    }
}
