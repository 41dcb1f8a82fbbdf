/*
 * Immutable, serializable millisecond time value; its arithmetic builds new TimeImpl, DurationImpl
 * or TimePeriodImpl objects rather than changing this one.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

/**
 * An immutable time implemented as a long representing milliseconds measured from the UNIX Epoch.
 *
 */

public class TimeImpl implements Time, Serializable {
    private final long m_nTime;

    public TimeImpl(long nTime) {
        m_nTime = nTime;
    }

    public long getValue() {
        return m_nTime;
    }

    public TimePeriod periodToTime(Time endTime) {
        Require.neqNull(endTime, "endTime");
        return new TimePeriodImpl(this, endTime);
    }

    public TimePeriod periodOfDuration(Duration duration) {
        Require.neqNull(duration, "duration");
        // Example: a time of 1000 plus a duration of 500 gives the period 1000 to 1500.
        return periodToTime(plus(duration));
    }

    public Time plus(Duration duration) {
        // This is plain long arithmetic, so a sum beyond Long.MAX_VALUE wraps around silently.
        return new TimeImpl(m_nTime + duration.getValue());
    }

    public Time minus(Duration duration) {
        return new TimeImpl(m_nTime - duration.getValue());    
    }

    public Duration minus(Time earlierTime) {
        return new DurationImpl(m_nTime - earlierTime.getValue());
    }

    public Time max(Time rightTime) {
        Require.neqNull(rightTime, "rightTime");
        // On a tie this instance is returned, not the argument.
        return m_nTime >= rightTime.getValue() ? this : rightTime;
    }

    public int compareTo(Time rightTime) {
        Require.neqNull(rightTime, "rightTime");
        // The explicit -1/0/1 result avoids casting a long difference to int, which could flip the
        // sign for distant times.
        return m_nTime < rightTime.getValue() ? -1 :
               m_nTime > rightTime.getValue() ?  1 : 0;
    }

    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        TimeImpl time = (TimeImpl)that;
        if (m_nTime != time.m_nTime) return false;

        return true;
    }

    public int hashCode() {
        // The high 32 bits are folded into the low ones; for example 4294967297 (high 1, low 1)
        // hashes to 0.
        return (int)(m_nTime ^ (m_nTime >>> 32));
    }

    public String toString() {
        return "{Time " + m_nTime + "}";
    }
}
