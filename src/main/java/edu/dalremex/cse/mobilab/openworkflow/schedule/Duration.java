/*
 * Span of time held as a long value, with NONE as a shared zero span.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

/**
 * Span of time.
 */
public interface Duration extends Comparable<Duration> {
    Duration NONE = new DurationImpl(0L);

    long getValue();

    Duration plus(Duration duration);

    Duration minus(Duration duration);
}
