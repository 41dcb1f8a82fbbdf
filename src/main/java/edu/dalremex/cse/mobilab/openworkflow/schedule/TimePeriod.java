package edu.dalremex.cse.mobilab.openworkflow.schedule;

/**
 * Interval of duration between two points in time.
 */
public interface TimePeriod {
    Time getStartTime();

    Time getEndTime();

    /**
     * End minus start.
     */
    Duration getDuration();
}
