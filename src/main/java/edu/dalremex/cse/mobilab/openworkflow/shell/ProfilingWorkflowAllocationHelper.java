/*
 * Supplies allocation constraints that place every task in one location on a fixed timetable.
 * beginAllocation anchors the timetable one hour after the provider's current time. Each
 * getConstraint call then hands out a one-minute slot and moves the next slot 15 minutes later.
 * beginAllocation must come first in each allocation; otherwise slots start from zero or continue
 * from the previous timetable.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SampleLocations;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskConstraint;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskConstraintImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelperImpl;

public class ProfilingWorkflowAllocationHelper extends WorkflowAllocationHelperImpl {
  // One minute, in milliseconds.
  private static final Duration DURATION = new DurationImpl(60000L);
  private final SystemTimeProvider m_systemTimeProvider;
  private long m_nStartTime;

  public ProfilingWorkflowAllocationHelper(SystemTimeProvider systemTimeProvider) {
    super(systemTimeProvider, true, SampleLocations.ALL);
    Require.neqNull(systemTimeProvider, "systemTimeProvider");
    m_systemTimeProvider = systemTimeProvider;
  }

  @Override
  public void beginAllocation() {
    long nTime = m_systemTimeProvider.getSystemTime().getValue();
    // Start one hour from now.
    m_nStartTime = nTime + 3600000L;
  }

  @Override
  public TaskConstraint getConstraint(int nDistance) {
    // nDistance is not used, and a slot depends only on call order: from time T the first call
    // gets T + 3,600,000 and the second gets T + 4,500,000.
    Time startTime = new TimeImpl(m_nStartTime);
    // Each subsequent task starts 15 minutes later.
    m_nStartTime += 900000L;
    return new TaskConstraintImpl(startTime.periodOfDuration(DURATION), SampleLocations.SAINT_LOUIS, null);
  }
}
