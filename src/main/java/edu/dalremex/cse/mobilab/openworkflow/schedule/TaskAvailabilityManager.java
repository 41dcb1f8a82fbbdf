package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.comm.TaskAvailabilityQueryable;
import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

/**
 * Tracks host availabilities to perform tasks.
 *
 */

public interface TaskAvailabilityManager extends Disposable, TaskAvailabilityQueryable {
}
