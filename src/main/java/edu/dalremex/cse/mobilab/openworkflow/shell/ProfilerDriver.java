/*
 * Measures how long the lead host takes to finish a workflow problem, first over warm-up runs and
 * then over batches of experiments grouped by distance. runExperiments first queues, on the
 * executor, the registration of a completion listener chosen by bVersion. That listener counts
 * started work against finished work and fires the reply listener held in the shared Reference
 * when the count falls back to zero. runOneExperiment swaps a fresh ReplyCatcher into that
 * Reference, queues the problem submission, blocks until the listener fires and returns the
 * elapsed nanoseconds. The schedule-clearing runnable runs after each timing, so later runs start
 * without earlier allocations.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.auction.AuctionManager;
import edu.dalremex.cse.mobilab.openworkflow.util.LogUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.Reference;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyCatcher;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.SampleGraphGenerator;
import edu.dalremex.cse.mobilab.openworkflow.workflow.SampleGraphGenerator.Experiment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Specification;
import edu.dalremex.cse.mobilab.openworkflow.workflow.SpecificationImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelper;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class ProfilerDriver {
  public void runExperiments(
    final boolean bVersion,
    Logger logger,
    SampleGraphGenerator graphGenerator,
    Executor executor,
    final WorkflowAllocationHelper workflowAllocationHelper,
    final SimpleHost leadSimpleHost,
    Runnable clearSchedulesRunnable,
    int nWarmUpCount,
    int nIterationCount
  ) {
    // Holds whichever ReplyCatcher the current run installed; the listener reads it only when it
    // notifies, so one listener registered once serves every run.
    final Reference<ReplyListener<Nothing>> replyListenerRef = new Reference<ReplyListener<Nothing>>();
    executor.execute(
      new Runnable() {
        public void run() {
          if (false == bVersion) {
            leadSimpleHost.getAuctionManager().addListener(
              new AuctionManager.Listener() {
                // Counts auctioned tasks not yet allocated; for example, three added and then
                // three allocated fires the notification once, on the third allocation.
                private int m_nOutstandingTasks = 0;
                public void taskAdded(AllocatableTask allocatableTask) {
                  ++m_nOutstandingTasks;
                }
                public void taskAllocated(AllocatableTask allocatableTask) {
                  --m_nOutstandingTasks;
                  if (0 == m_nOutstandingTasks) {
                    replyListenerRef.getValue().replyNotification(ReplyStatus.SUCCEEDED, null, null);
                  }
                }
              }
            );
          }
          if (true == bVersion) {
            leadSimpleHost.getWorkflowManager().addListener(
              new WorkflowManager.Listener() {
                // Counts workspaces created but not yet completed; the run ends when every
                // workspace created so far has completed.
                private int m_nOutstandingTasks = 0;
                public void handleWorkspaceCreated(WorkflowManager.Workspace workspace) {
                  ++m_nOutstandingTasks;
                }
                public void handleProblemCompleted(WorkflowManager.Workspace proofContext) {
                  --m_nOutstandingTasks;
                  if (0 == m_nOutstandingTasks) {
                    replyListenerRef.getValue().replyNotification(ReplyStatus.SUCCEEDED, null, null);
                  }
                }
              }
            );
          }
        }
      }
    );

    List<Experiment> experiments = graphGenerator.getExperiments();

    // TreeMap keeps distances in ascending order, so the warm-up pick and the benchmark loop both
    // start from the smallest distance.
    Map<Integer, List<Experiment>> sizeToExperimentsMap = new TreeMap<Integer, List<Experiment>>();
    for (Experiment experiment : experiments) {
      List<Experiment> sizedExperiments = sizeToExperimentsMap.get(experiment.getDistance());
      if (null == sizedExperiments) {
        sizedExperiments = new LinkedList<Experiment>();
        sizeToExperimentsMap.put(experiment.getDistance(), sizedExperiments);
      }
      sizedExperiments.add(experiment);
    }

    // Warm up.

    logger.info("Warming up");

    // Takes the first experiment of the smallest distance, which can be distance 0; with no
    // experiments at all, next() throws NoSuchElementException.
    Experiment warmUpExperiment = sizeToExperimentsMap.values().iterator().next().get(0);
    for (int nIndex = 0; nIndex < nWarmUpCount; ++nIndex) {
      long nDuration =
        runOneExperiment(
          executor, workflowAllocationHelper, leadSimpleHost, replyListenerRef, warmUpExperiment, clearSchedulesRunnable
        );
      logger.info("    Warm up: " + nIndex + " dur:" + LogUtil.formatNumber(nDuration));
    }

    // Run the benchmark.

    for (Map.Entry<Integer, List<Experiment>> entry : sizeToExperimentsMap.entrySet()) {
      // Distance 0 groups are skipped in the benchmark, and so are groups with fewer than 50
      // experiments.
      if (0 == entry.getKey()) {
        continue;
      }
      List<Experiment> sizedExperiments = entry.getValue();
      if (sizedExperiments.size() < 50) {
        continue;
      }

      // Cycles through the group: with 60 experiments and 100 iterations, experiments 1 to 60 run
      // once and then 1 to 40 run again.
      Iterator<Experiment> itr = sizedExperiments.iterator();
      for (int nIndex = 0; nIndex < nIterationCount; ++nIndex) {
        if ((null == itr) || (!itr.hasNext())) {
          itr = sizedExperiments.iterator();
        }
        Experiment experiment = itr.next();

        long nDuration =
          runOneExperiment(
            executor, workflowAllocationHelper, leadSimpleHost, replyListenerRef, experiment, clearSchedulesRunnable
          );
        logger.info(
          "Experiment: distance: " + experiment.getDistance() +
          " totalDegree: " + experiment.getTotalDegree() +
          " iter: " + nIndex +
          " time: " + LogUtil.formatNumber(nDuration)
        );
      }
    }
  }

  public long runOneExperiment(
    Executor executor,
    final WorkflowAllocationHelper workflowAllocationHelper,
    final SimpleHost leadSimpleHost,
    Reference<ReplyListener<Nothing>> replyListenerRef,
    final Experiment experiment,
    Runnable clearSchedulesRunnable
  ) {
    ReplyCatcher<Nothing> replyCatcher = new ReplyCatcher<Nothing>();
    // Installed before the problem is queued, so the listener's notification for this run reaches
    // this catcher rather than the previous run's.
    replyListenerRef.setValue(replyCatcher);
    // The timed interval includes the time spent waiting in the executor queue as well as the
    // allocation itself.
    long nTimeA = System.nanoTime();
    executor.execute(
      new Runnable() {
        public void run() {
          // Each problem gets an id built from System.nanoTime() and a specification with exactly
          // one initial condition, one final condition and no relations.
          leadSimpleHost.getWorkflowManager().addProblem(
            new SpecificationImpl(
              Collections.singleton(experiment.getInitialCondition()),
              Collections.singleton(experiment.getFinalCondition()),
              Specification.NO_RELATIONS
            ),
            new WorkflowIdImpl("wf_" + System.nanoTime()),
            workflowAllocationHelper
          );
        }
      }
    );
    replyCatcher.waitForReply();
    long nTimeB = System.nanoTime();
    long nDuration = (nTimeB - nTimeA);

    // Runs after nTimeB is taken, so clearing and garbage collection stay outside the measured
    // duration.
    clearSchedulesRunnable.run();

    return nDuration;
  }
}
