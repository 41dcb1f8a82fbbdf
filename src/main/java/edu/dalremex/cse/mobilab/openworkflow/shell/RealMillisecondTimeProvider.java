/*
 * Reports wall-clock milliseconds since the epoch, wrapped in a new Time on each call.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;

public class RealMillisecondTimeProvider implements SystemTimeProvider {
  public Time getSystemTime() {
    return new TimeImpl(System.currentTimeMillis());
  }
}
