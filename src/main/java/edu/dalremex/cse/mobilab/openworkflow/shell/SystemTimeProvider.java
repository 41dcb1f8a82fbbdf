/*
 * Supplies the current system time as a Time value for callers.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;

public interface SystemTimeProvider {
    Time getSystemTime();
}
