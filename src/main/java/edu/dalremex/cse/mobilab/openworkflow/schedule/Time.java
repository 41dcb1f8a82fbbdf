package edu.dalremex.cse.mobilab.openworkflow.schedule;

/**
 * A time in a well-defined universal scheme.  This interface is immutable.
 *
 */

public interface Time extends Comparable<Time> {
    /**
     * Gets the time's numerical representation.
     */
    long getValue();

    /**
     * Gets the time period from this time to the specified time.
     * @param endTime The end time.
     * @return The time period.
     */
    TimePeriod periodToTime(Time endTime);

    /**
     * Gets the time period of the duration starting at this time.
     * @param duration The duration.
     * @return The time period.
     */
    TimePeriod periodOfDuration(Duration duration);

    /**
     * Gets the time translated forward by the specified duration from this time.
     * @param duration The duration to traverse from this time.
     * @return The traversed time.
     */
    Time plus(Duration duration);

    /**
     * Gets the time translated backward by the specified duration from this time.
     * @param duration The duration to traverse backward from this time.
     * @return The traversed time.
     */
    Time minus(Duration duration);

    /**
     * Gets the duration from the specified time to this time.
     * @param earlierTime The earlier time.
     * @return The duration from the earlier time to this time.
     */
    Duration minus(Time earlierTime);

    /**
     * Gets the later time of this and a specified time.
     * @param rightTime The other time.
     * @return The later time.
     */
    Time max(Time rightTime);
}
