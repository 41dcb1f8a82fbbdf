/*
 * Holds a time period and a location, both checked for null at construction so that equals,
 * hashCode and compareTo can use them directly. Commitments sort by the start time of their
 * period.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

public class CommitmentImpl implements ScheduleManager.Commitment, Comparable<ScheduleManager.Commitment> {
    private final TimePeriod m_timePeriod;
    private final Location m_location;

    public CommitmentImpl(TimePeriod timePeriod, Location location) {
        Require.neqNull(timePeriod, "timePeriod");
        Require.neqNull(location, "location");

        m_timePeriod = timePeriod;
        m_location = location;
    }

    /**
     * Orders by start time only, so two commitments starting at the same time compare as 0
     * whatever their end times or locations.
     */
    @Override
    public int compareTo(ScheduleManager.Commitment rightCommitment) {
        // FUTURE WORK: If two have the same startTime, break tie with other properties
        return m_timePeriod.getStartTime().compareTo(rightCommitment.getTimePeriod().getStartTime());
    }

    @Override
    public TimePeriod getTimePeriod() {
        return m_timePeriod;
    }

    @Override
    public Location getLocation() {
        return m_location;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        // Also returns false for null and for any other Commitment implementation, even one with
        // equal fields.
        if (!(that instanceof CommitmentImpl)) return false;

        CommitmentImpl commitment = (CommitmentImpl) that;

        if (!m_location.equals(commitment.m_location)) return false;
        if (!m_timePeriod.equals(commitment.m_timePeriod)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal commitments get equal hashes.
        int result = m_timePeriod.hashCode();
        result = 31 * result + m_location.hashCode();
        return result;
    }
}
