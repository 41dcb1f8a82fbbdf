/*
 * Command-line entry point that builds an in-process set of hosts over one generated task graph
 * and hands them to ProfilerDriver for timing. The constructor reads switches into fields and
 * exits on help or bad input. run() then generates the graph and creates one executor, thread
 * checker, simulated clock and comm proxy that every host shares. Each host gets its own in-memory
 * store, loaded with its share of fragments and services. Host 1 leads the experiments. A runnable
 * that clears every host's schedules and runs the garbage collector is passed along to reset state
 * between runs.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.comm.CommProxy;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.SingleProcessCommProxy;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SampleLocations;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.util.ArgsHelper;
import edu.dalremex.cse.mobilab.openworkflow.util.FatalUncaughtExceptionHandler;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyCatcher;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.SingleThreadQueuedExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadCheckerImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionPartition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.SampleGraphGenerator;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.util.Collections;
import java.util.concurrent.Executor;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ProfilingApp {
  /**
   * True selects dynamic allocation and false (the v1 switch) selects static allocation;
   * ProfilerDriver uses the same flag to pick which completion listener it registers.
   */
  private boolean m_bVersion = true;
  /**
   * Number of hosts created; it is also passed as the host count when fragments and services are
   * split between them.
   */
  private int m_nMaxHostId = 4;
  private int m_nSeed = 1; // Default is 1.
  private int m_nSize = 25;

  public static void main(String [] args) {
    ProfilingApp profilingApp = new ProfilingApp(args);
    profilingApp.run();
  }

  public ProfilingApp(String [] args) {
    ArgsHelper argsHelper = new ArgsHelper(args);
    try {
      // Switch names are compared case-insensitively, so the mixed-case maxHost shown in the help
      // text matches "maxhost".
      while (argsHelper.moreArgsAvailable()) {
        String sSwitch = argsHelper.getNextSwitch();
        if ("?".equalsIgnoreCase(sSwitch)) {
          printHelp();
          // Help exits at once with status 0 and ignores any switches that follow it.
          System.exit(0);
        } else if ("maxhost".equalsIgnoreCase(sSwitch)) {
          m_nMaxHostId = (int) argsHelper.getNextNumber();
        } else if ("seed".equalsIgnoreCase(sSwitch)) {
          m_nSeed = (int) argsHelper.getNextNumber();
        } else if ("size".equalsIgnoreCase(sSwitch)) {
          m_nSize = (int) argsHelper.getNextNumber();
        } else if ("v1".equalsIgnoreCase(sSwitch)) {
          m_bVersion = false;
        } else {
          throw new IllegalArgumentException("Unexpected switch \"" + sSwitch + "\".");
        }
      }
      // These checks run only after every switch is read, so switch order does not matter; a size
      // below 3 or fewer than one host prints the message and the help, then exits with status 1.
      if (m_nSize < 3) {
        throw new IllegalArgumentException("Bad problem size " + m_nSize + ". Expected >= 3.");
      }
      if (m_nMaxHostId < 1) {
        throw new IllegalArgumentException("Bad max host id " + m_nMaxHostId + ". Expected >= 1.");
      }
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      printHelp();
      System.exit(1);
    }
  }

  private static void printHelp() {
    System.out.println("Usage: " + ProfilingApp.class.getName() + " <options>");
    System.out.println("Options:");
    System.out.println(" -maxHost <number> - The number of ways to split the master");
    System.out.println("     configs into host configs. Default is 4.");
    System.out.println(" -seed <number> - Which master config to use. Default is 1.");
    System.out.println(" -size <number> - Problem to use (number of tasks). Default is 25.");
    System.out.println(" -v1 - Run version 1 (static allocation). Defaults to version 2 (dynamic allocation).");
  }

  private void run() {
    // Register the uncaught exception handler, and set up logging to the console.

    FatalUncaughtExceptionHandler.register();
    BasicConfigurator.configure(
      new ConsoleAppender(
        new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} (%-20c) %-5p - %m%n")
    ));
    Logger logger = Logger.getLogger("System");

    // Generate our master configuration.

    logger.info("ProfilingApp: Generating configuration.");
    // Size is passed directly as the second and third arguments and tripled for the last, so the
    // defaults give (1, 25, 25, 75).
    SampleGraphGenerator graphGenerator = new SampleGraphGenerator(m_nSeed, m_nSize, m_nSize, 3 * m_nSize);
    graphGenerator.generate(false, true);
    graphGenerator.dumpEdgeDistanceDistribution();
    Task[] tasks = graphGenerator.getTasks();

    logger.info("ProfilingApp: Finished generating configuration.");

    // Create the executor.

    Executor executor = new SingleThreadQueuedExecutor("ProfilingApp");

    // Create the thread checker.

    ThreadChecker threadChecker = ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);

    // Create a time notifier for simulated time.

    SimulationTimeNotifier SimulationTimeNotifier = AppUtil.setUpSimulationTimeNotifier(executor, threadChecker, false);

    // Create the communication proxy.

    CommProxy commProxy = new SingleProcessCommProxy(executor);

    // Create the workflow allocation helper.

    final ProfilingWorkflowAllocationHelper myWorkflowAllocationHelper =
      new ProfilingWorkflowAllocationHelper(SimulationTimeNotifier);

    // Set up the hosts.
    final SimpleHost[] simpleHosts = new SimpleHost[m_nMaxHostId];
    // Host numbers passed on are 1-based: with the default of 4, the hosts are 1 of 4 through 4 of
    // 4, each with a fresh store.
    for (int nIndex = 0; nIndex < m_nMaxHostId; ++nIndex) {
      // Set up the persistence provider.

      PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();

      // Store the travel route store into the persistence provider.

      SampleLocations.addToTravelRouteStore(persistenceProvider);

      // Add the fragments for this host.

      AppUtil.addFragments(persistenceProvider, tasks, nIndex + 1, m_nMaxHostId);

      // Add the services for this host.

      AppUtil.addServices(persistenceProvider, tasks, m_nSeed, nIndex + 1, m_nMaxHostId);

      // Set up a logger.

      String sHostName = "Host " + (nIndex + 1);
      Logger hostLogger = Logger.getLogger(sHostName);
      // Host loggers are switched off so per-host output does not mix with the timing lines from
      // the System logger.
      hostLogger.setLevel(Level.OFF);

      // Set up the host.

      simpleHosts[nIndex]
        = new SimpleHost(
            persistenceProvider,
            commProxy,
            SimulationTimeNotifier,
            SimulationTimeNotifier,
            executor,
            threadChecker,
            hostLogger,
            new HostIdImpl(sHostName),
            m_bVersion,
            false,
            false,
            sHostName,
            myWorkflowAllocationHelper,
            new ConditionPartition(graphGenerator.getConditions()),
            Collections.emptySet(),
            Collections.emptySet(),
            SampleLocations.SAINT_LOUIS
          );
    }
    // Host 1 is the host that ProfilerDriver registers its listener on and submits every problem
    // to.
    final SimpleHost leadSimpleHost = simpleHosts[0];

    // Runs the GC and clears all schedules.

    Runnable clearSchedulesRunnable = new Runnable() {
        public void run() {
          // Clears are queued on the shared executor instead of running on the calling thread,
          // keeping host state changes on the executor like all other host work.
          for (final SimpleHost simpleHost : simpleHosts) {
            executor.execute(
              new Runnable() {
                public void run() {
                  ((ScheduleManagerImpl) simpleHost.getScheduleManager()).clear();
                  simpleHost.getGoogleCalendar().clear();
                }
              }
            );
          }
          // Queued after the clear tasks; waiting for its reply holds the caller until the
          // executor reaches this task, and an executor that runs tasks in order has finished the
          // clears by then.
          ReplyCatcher<Nothing> replyCatcher = new ReplyCatcher<Nothing>();
          executor.execute(
            new Runnable() {
              public void run() {
                // Garbage is collected here, between runs, so collection pauses fall outside the
                // timed intervals.
                System.gc();
                replyCatcher.replyNotification(ReplyStatus.SUCCEEDED, null, null);
              }
            }
          );
          replyCatcher.waitForReply();
        }
      };

    // Run the experiments.
    ProfilerDriver profilerDriver = new ProfilerDriver();
    // Runs 20 warm-up runs, then 100 timed runs for each distance that has at least 50 experiments
    // and is not 0.
    profilerDriver.runExperiments(
      m_bVersion,
      logger,
      graphGenerator,
      executor,
      myWorkflowAllocationHelper,
      leadSimpleHost,
      clearSchedulesRunnable,
      20,
      100
    );

    // Shut down.
    System.exit(0);
  }
}
