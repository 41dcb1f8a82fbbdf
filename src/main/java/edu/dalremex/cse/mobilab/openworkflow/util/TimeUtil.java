/*
 * Holds millisecond duration constants and computes the next instant, strictly after the current
 * system time, that falls on a whole multiple of the one-second update interval.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;

public class TimeUtil
{
    public static final long MILLISECONDS_PER_SECOND = 1000L;
    public static final long CURRENT_TIME_INTERUPDATE_DURATION = MILLISECONDS_PER_SECOND;
    public static final long MILLISECONDS_PER_MINUTE = 60 * MILLISECONDS_PER_SECOND;
    public static final long MILLISECONDS_PER_FIFTEEN_MINUTES = 15 * MILLISECONDS_PER_MINUTE;
    public static final long MILLISECONDS_PER_THIRTY_MINUTES = 30 * MILLISECONDS_PER_MINUTE;
    public static final long MILLISECONDS_PER_HOUR = 60 * MILLISECONDS_PER_MINUTE;

    public static Time calcNextCurrentTimeUpdateTick( SystemTimeProvider systemTimeProvider )
    {
        long nCurrentTime = systemTimeProvider.getSystemTime().getValue();
        // Adding a full interval before truncating makes the result strictly later than now: at
        // 12,345 ms, 13,345 truncates to 13,000; at exactly 12,000 ms, 13,000 stays 13,000.
        long nNextTick = nCurrentTime + CURRENT_TIME_INTERUPDATE_DURATION;

        // adjust nNextTick to be aligned with CURRENT_TIME_INTERUPDATE_DURATION
        nNextTick -= nNextTick % CURRENT_TIME_INTERUPDATE_DURATION;

        return new TimeImpl( nNextTick );
    }
}
