/*
 * Immutable, serializable interval between two Time values, with start checked not to be after end
 * at construction; its duration is computed on demand from the endpoints.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

/**
 * A time period.
 *
 */

public class TimePeriodImpl implements TimePeriod, Serializable {
    private final Time m_startTime;
    private final Time m_endTime;

    public TimePeriodImpl(Time startTime, Time endTime) {
        Require.neqNull(startTime, "startTime");
        Require.neqNull(endTime, "endTime");
        // The check goes through compareTo, so it compares numeric values even when the two Time
        // objects are of different classes.
        Require.leqZero(startTime.compareTo(endTime), "startTime.compareTo(endTime)");
        m_startTime = startTime;
        m_endTime = endTime;
    }

    public Time getStartTime() {
        return m_startTime;
    }

    public Time getEndTime() {
        return m_endTime;
    }

    public Duration getDuration() {
        // Example: a start of 1000 and an end of 4000 give end.minus(start), a Duration of 3000.
        return m_endTime.minus(m_startTime);
    }

    public boolean equals(Object that) {
        if (this == that) return true;
        // Because of the getClass comparison, both endpoints must also be equal under Time.equals,
        // which for TimeImpl requires the same class as well as the same value.
        if (that == null || getClass() != that.getClass()) return false;

        TimePeriodImpl timePeriod = (TimePeriodImpl)that;

        if (!m_endTime.equals(timePeriod.m_endTime)) return false;
        if (!m_startTime.equals(timePeriod.m_startTime)) return false;

        return true;
    }

    public int hashCode() {
        int result = m_startTime.hashCode();
        result = 31 * result + m_endTime.hashCode();
        return result;
    }

    public String toString() {
        return "{TimePeriod " + m_startTime + " to " + m_endTime + "}";
    }
}
