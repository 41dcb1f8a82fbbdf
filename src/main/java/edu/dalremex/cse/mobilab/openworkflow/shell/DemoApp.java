/*
 * Starts one host of a workflow demo. The constructor turns command-line switches into fields. run
 * then builds an in-memory store holding travel routes and either a bundled robots task example or
 * a seeded random task graph, keeping only this host's share of fragments and services. It wires a
 * single-thread executor, a thread checker, a simulation clock, a socket comm proxy and an
 * allocation helper into a SimpleHost. Each host offers one demo worker that clears its own
 * schedule. Host 1 also collects every host's workers and adds a Clear Schedule tab, and in
 * profiling mode a Start Profiling tab that runs experiments on a separate thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.comm.CommProxy;
import edu.dalremex.cse.mobilab.openworkflow.comm.DemoControllable;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.session2.NetworkInterfaceManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.session2.SocketCommProxy;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SampleLocations;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.SingleButtonTabModel;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabManager;
import edu.dalremex.cse.mobilab.openworkflow.util.ArgsHelper;
import edu.dalremex.cse.mobilab.openworkflow.util.FatalUncaughtExceptionHandler;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyCatcher;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.SingleThreadQueuedExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadCheckerImpl;
import edu.dalremex.cse.mobilab.openworkflow.util.XmlDeserializationException;
import edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attributes;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionPartition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.SampleGraphGenerator;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelper;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelperImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jdom2.Element;

public class DemoApp {
    /**
     * Set by -robots; makes run load the bundled XML example instead of generating a random task
     * graph.
     */
    private boolean m_bRobots;
    /**
     * One-based id of this host; must lie in [1, m_nMaxHostId] once parsing ends, and host 1 is
     * the only one that collects workers and adds the control tabs.
     */
    private int m_nHostId = 1;
    /**
     * How many hosts the configuration is split across; passed with m_nHostId to AppUtil so this
     * host keeps only its own share.
     */
    private int m_nMaxHostId = 3;
    /**
     * Passed to the graph generator and to AppUtil.addServices.
     */
    private int m_nSeed = 1;
    /**
     * Cleared by both -noTravel and -profile; handed to WorkflowAllocationHelperImpl.
     */
    private boolean m_bTravel = true;
    /**
     * Task count for the random generator, passed as both of its size arguments; must be at least
     * 3.
     */
    private int m_nSize = 25;
    /**
     * Selects ProfilingWorkflowAllocationHelper, turns the host logger off, and on host 1 adds the
     * Start Profiling tab.
     */
    private boolean m_bProfiling;
    private boolean m_bVersion = true;  // true => v2.
    /**
     * Assigned only on host 1 in setUpDemoControl, where it clears the schedule of each subscribed
     * worker; on other hosts it stays null.
     */
    private Runnable m_clearAllSchedulesRunnable;

    public static void main(String[] args) {
        // The handler is registered before the constructor runs, so it is in place while arguments
        // are parsed and the host is wired.
        FatalUncaughtExceptionHandler.register();
        DemoApp demoApp = new DemoApp(args);
        demoApp.run();
    }

    /**
     * Switches may come in any order and case; a repeated switch overwrites the earlier value, so
     * "-seed 4 -seed 7" leaves the seed at 7.
     */
    public DemoApp(String[] args) {
        ArgsHelper argsHelper = new ArgsHelper(args);
        try {
            while (argsHelper.moreArgsAvailable()) {
                String sSwitch = argsHelper.getNextSwitch();
                // "-?" prints help and exits with status 0 at once, even when other switches
                // follow it.
                if ("?".equalsIgnoreCase(sSwitch)) {
                    printHelp();
                    System.exit(0);
                } else if ("host".equalsIgnoreCase(sSwitch)) {
                    m_nHostId = (int) argsHelper.getNextNumber();
                } else if ("maxhost".equalsIgnoreCase(sSwitch)) {
                    m_nMaxHostId = (int) argsHelper.getNextNumber();
                } else if ("seed".equalsIgnoreCase(sSwitch)) {
                    m_nSeed = (int) argsHelper.getNextNumber();
                } else if ("size".equalsIgnoreCase(sSwitch)) {
                    m_nSize = (int) argsHelper.getNextNumber();
                } else if ("notravel".equalsIgnoreCase(sSwitch)) {
                    m_bTravel = false;
                } else if ("robots".equalsIgnoreCase(sSwitch)) {
                    m_bRobots = true;
                } else if ("profile".equalsIgnoreCase(sSwitch)) {
                    // -profile alone behaves like "-noTravel -profile".
                    m_bTravel = false;
                    m_bProfiling = true;
                } else if ("v1".equalsIgnoreCase(sSwitch)) {
                    m_bVersion = false;
                } else {
                    // An unknown switch, like the range checks below, lands in the catch, which
                    // prints the message and help and exits with status 1.
                    throw new IllegalArgumentException(
                            "Unexpected switch \"" + sSwitch + "\".");
                }
            }

            // Range checks run only after every switch is read, so "-host 5 -maxhost 6" passes
            // even though 5 exceeds the default maximum of 3.
            if (m_nSize < 3) {
                throw new IllegalArgumentException(
                        "Bad problem size " + m_nSize + ". Expected >= 3.");
            }

            if (m_nMaxHostId < 1) {
                throw new IllegalArgumentException(
                        "Bad max host id " + m_nMaxHostId + ". Expected >= 1.");
            }

            // For example "-host 4" with the default maximum of 3 fails with "Bad host id 4.
            // Expected 1-3."
            if (m_nHostId < 1 || m_nHostId > m_nMaxHostId) {
                throw new IllegalArgumentException("Bad host id "
                        + m_nHostId
                        + ". Expected 1-"
                        + m_nMaxHostId
                        + ".");
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            printHelp();
            System.exit(1);
        }

        try {
            // Every checked exception from setLookAndFeel goes to Assert.exceptionNeverCaught, so
            // a failure here is not handled as a normal case.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            Assert.exceptionNeverCaught(e);
        } catch (InstantiationException e) {
            Assert.exceptionNeverCaught(e);
        } catch (IllegalAccessException e) {
            Assert.exceptionNeverCaught(e);
        } catch (UnsupportedLookAndFeelException e) {
            Assert.exceptionNeverCaught(e);
        }
    }

    /**
     * The help text spells switches in mixed case, such as -maxHost and -noTravel; parsing ignores
     * case, so either spelling works.
     */
    private static void printHelp() {
        System.out.println(
                "Usage: " + DemoApp.class.getName() + " <options>");
        System.out.println("Options:");
        System.out.println(" -host <number> - Specify which host config to use, [1-maxhost].");
        System.out.println("     Default is 1.");
        System.out.println(" -maxHost <number> - The number of ways to split the master");
        System.out.println("     configs into host configs. Default is 3.");
        System.out.println(" -seed <number> - Which master config to use.");
        System.out.println(" -size <number> - Problem to use (number of tasks). Default is 25.");
        System.out.println(" -noTravel - Allocate all tasks in one city so there are no");
        System.out.println("     travel conflicts.");
        System.out.println(" -robots - Use the robots example rather than a randomly generated");
        System.out.println("     example.");
        System.out.println(
                " -profile - Run in profiling mode: implies -noTravel and can run a series"
                    + " of experiments automatically.");
        System.out.println(" -v1 - Run version 1 (static allocation). Defaults to"
                + " version 2 (dynamic allocation).");
    }

    private void run() {
        // Log lines get a millisecond timestamp, the logger name padded to 20 characters and the
        // level padded to 5.
        BasicConfigurator.configure(
                new ConsoleAppender(
                        new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} (%-20c) %-5p - %m%n")));

        // "Host N" serves as the logger name, the HostIdImpl value and a SimpleHost name argument.
        String sHostName = "Host " + m_nHostId;
        Logger logger = Logger.getLogger(sHostName);

        // The whole configuration for this host lives in memory; nothing here reads or writes it
        // on disk.
        PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();

        // Fill up our store with travel routes.
        SampleLocations.addToTravelRouteStore(persistenceProvider);

        // Both sets stay empty except for the one precondition the robots path adds; both go to
        // SimpleHost.
        Set<Condition> defaultPreconditions = new LinkedHashSet<Condition>();
        Set<Condition> defaultPostconditions = new LinkedHashSet<Condition>();

        // graphGenerator stays null on the robots path, yet it is still passed to ProfilerDriver
        // when profiling.
        SampleGraphGenerator graphGenerator;
        ConditionPartition conditionPartition;
        if (m_bRobots) {
            // Use the robots example.
            graphGenerator = null;  // Not needed in this case.
            // The resource is read line by line and the lines are joined with no separator, so the
            // parsed XML must not rely on its line breaks.
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(DemoApp.class.getResourceAsStream(
                            "resources/mindstormsConstructionExample2.xml")));
            StringBuilder stringBuilder = new StringBuilder();
            try {
                while (true) {
                    String sLine = bufferedReader.readLine();
                    if (null == sLine) {
                        break;
                    }
                    stringBuilder.append(sLine);
                }
            } catch (IOException e) {
                logger.error("DemoApp: Failed while reading file. ", e);
                // A read failure is logged and then rethrown as never expected; the finally block
                // still closes the reader, and a close failure is only logged.
                throw Assert.exceptionNeverCaught(e);
            } finally {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.warn("DemoApp: Error while closing file. Ignored.", e);
                }
            }
            Element exampleElement = XmlUtil.xmlStringToElement(stringBuilder.toString());
            List<Task> tasks = new LinkedList<Task>();
            SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();
            // Each child of the root element is deserialized as one Task, in document order.
            for (Element taskElement : exampleElement.getChildren()) {
                try {
                    tasks.add(simpleXmlSerializer.deserializeTask(taskElement));
                } catch (XmlDeserializationException e) {
                    throw Assert.exceptionNeverCaught(e);
                }
            }

            // Collects every precondition and postcondition of every task into an
            // insertion-ordered set, so a condition shared by several tasks appears once before
            // ConditionPartition is built.
            Set<Condition> conditions = new LinkedHashSet<Condition>();
            for (Task task : tasks) {
                conditions.addAll(task.getPreconditions());
                conditions.addAll(task.getPostconditions());
            }
            conditionPartition = new ConditionPartition(conditions);

            Task[] taskArray = tasks.toArray(new Task[tasks.size()]);

            // Add our fragments only.
            AppUtil.addFragments(persistenceProvider, taskArray, m_nHostId, m_nMaxHostId);

            // Unlike addFragments, addServices also takes the seed.
            AppUtil.addServices(persistenceProvider, taskArray, m_nSeed, m_nHostId, m_nMaxHostId);

            // In the robots example the condition whose meaning is "Legos" is the host's only
            // default precondition.
            defaultPreconditions.add(Attributes.getConditionWithMeaning("Legos"));
        } else {
            // Use a randomly generated example.
            logger.info("DemoApp: Generating configuration.");

            // Both size arguments take m_nSize, so -size 10 asks for 10 and 10.
            graphGenerator = new SampleGraphGenerator(m_nSeed, m_nSize, m_nSize, 1000);
            graphGenerator.generate(false, true);
            Task[] tasks = graphGenerator.getTasks();

            // This gathers conditions the same way as the robots path, so both paths build the
            // partition over all conditions of all tasks.
            Set<Condition> conditions = new LinkedHashSet<Condition>();
            for (Task task : tasks) {
                conditions.addAll(task.getPreconditions());
                conditions.addAll(task.getPostconditions());
            }
            conditionPartition = new ConditionPartition(conditions);

            // Add our fragments only.
            AppUtil.addFragments(persistenceProvider, tasks, m_nHostId, m_nMaxHostId);

            AppUtil.addServices(persistenceProvider, tasks, m_nSeed, m_nHostId, m_nMaxHostId);

            logger.info("DemoApp: Finished generating configuration.");
        }

        // One executor thread runs the host's work. The thread checker is bound to it, so every
        // requireIsCorrectThread below passes only on that thread.
        Executor executor = new SingleThreadQueuedExecutor("DemoApp");

        ThreadChecker threadChecker =
                ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);

        // This one notifier is passed to the allocation helper and twice to SimpleHost.
        SimulationTimeNotifier simulationTimeNotifier =
                AppUtil.setUpSimulationTimeNotifier(executor, threadChecker, false);

        // The comm proxy shares the host's executor.
        CommProxy commProxy = new SocketCommProxy(executor, NetworkInterfaceManagerImpl.FACTORY);

        final WorkflowAllocationHelper workflowAllocationHelper;
        // Profiling swaps in ProfilingWorkflowAllocationHelper; otherwise the default helper gets
        // the travel flag and SampleLocations.ALL.
        if (m_bProfiling) {
            workflowAllocationHelper = new ProfilingWorkflowAllocationHelper(simulationTimeNotifier);
        } else {
            workflowAllocationHelper = new WorkflowAllocationHelperImpl(
                    simulationTimeNotifier,
                    m_bTravel,
                    SampleLocations.ALL);
        }

        // The host is built only after the store is filled, so it receives a provider that already
        // holds this host's routes, fragments and services.
        final SimpleHost simpleHost = new SimpleHost(
                persistenceProvider,
                commProxy,
                simulationTimeNotifier,
                simulationTimeNotifier,
                executor,
                threadChecker,
                logger,
                new HostIdImpl(sHostName),
                m_bVersion,
                true,
                false,
                sHostName,
                workflowAllocationHelper,
                conditionPartition,
                defaultPreconditions,
                defaultPostconditions,
                SampleLocations.SAINT_LOUIS);

        // Runs before the profiling tab is set up, so on host 1 m_clearAllSchedulesRunnable is
        // assigned before clearSchedulesRunnable can read it.
        setUpDemoControl(executor, threadChecker, commProxy, simpleHost, logger);

        // Takes two executor hops: the outer post queues a task that in turn queues
        // m_clearAllSchedulesRunnable, so the clear runs after work queued between the two posts
        // and reads the field only when the inner task runs.
        final Runnable clearSchedulesRunnable = new Runnable() {
            public void run() {
                // Schedule clearing the schedules of all known hosts.
                Runnable runnable = new Runnable() {
                    public void run() {
                        executor.execute(m_clearAllSchedulesRunnable);
                    }
                };
                executor.execute(runnable);
            }
        };

        if (m_bProfiling) {
            // Every host turns its logger off when profiling, but only host 1 gets the Start
            // Profiling tab.
            logger.setLevel(Level.OFF);
            if (1 == m_nHostId) {
                // Tabs are added on the AWT thread, hence invokeLater and the isAwtThread check
                // inside.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Require.isAwtThread();
                        simpleHost.getTabManager().addTab(
                                new SingleButtonTabModel(
                                        "Start Profiling",
                                        "Start Profiling",
                                        new ActionListener() {
                                            public void actionPerformed(ActionEvent e) {
                                                Require.isAwtThread();
                                                // The experiments run on a new thread so the AWT
                                                // thread is not blocked; each click starts another
                                                // such thread.
                                                new java.lang.Thread(new Runnable() {
                                                    public void run() {
                                                        ProfilerDriver profilerDriver = new ProfilerDriver();
                                                        profilerDriver.runExperiments(
                                                                m_bVersion,
                                                                Logger.getLogger("Profiler"),
                                                                graphGenerator,
                                                                executor,
                                                                workflowAllocationHelper,
                                                                simpleHost,
                                                                clearSchedulesRunnable,
                                                                20,
                                                                100);
                                                    }
                                                }, "Profiling Thread").start();
                                            }
                                        }),
                                TabManager.Category.STATIC,
                                TabManager.FocusStyle.BACKGROUND);
                    }
                });
            }
        }
    }

    /**
     * Every host registers one worker that clears its own schedule. Host 1 also subscribes to
     * workers, builds m_clearAllSchedulesRunnable and adds the Clear Schedule tab.
     */
    private void setUpDemoControl(
            final Executor executor,
            final ThreadChecker threadChecker,
            final CommProxy commProxy,
            final SimpleHost simpleHost,
            final Logger logger) {
        // The worker must run on the executor thread and casts the schedule manager to
        // ScheduleManagerImpl. It then replies SUCCEEDED with a null result and hands back the
        // caller's extra object unchanged.
        final DemoControllable.Worker worker = new DemoControllable.Worker() {
            public void clearSchedule(
                    ReplyListener<Nothing> replyListener,
                    Object extra) {
                threadChecker.requireIsCorrectThread();
                logger.info("DemoApp: Clearing schedule.");
                ((ScheduleManagerImpl) simpleHost.getScheduleManager()).clear();
                replyListener.replyNotification(
                        ReplyStatus.SUCCEEDED,
                        null,
                        extra);
            }
        };
        // Subscribing hands the listener this host's single worker, and unsubscribing takes the
        // same worker back; both require the executor thread.
        commProxy.addDemoControllable(new DemoControllable() {
            public void subscribeDemoWorkers(Listener listener) {
                Require.neqNull(listener, "listener");
                threadChecker.requireIsCorrectThread();
                listener.addWorker(worker);
            }

            public void unsubscribeDemoWorkers(Listener listener) {
                Require.neqNull(listener, "listener");
                threadChecker.requireIsCorrectThread();
                listener.removeWorker(worker);
            }
        });

        if (1 == m_nHostId) {
            // Only the executor thread touches this list. addWorker rejects a duplicate worker and
            // removeWorker rejects one that is absent, both through Require.
            final List<DemoControllable.Worker> workers = new LinkedList<DemoControllable.Worker>();
            final DemoControllable demoControllable = commProxy.getDemoControllable();
            final DemoControllable.Listener demoControllableListener = new DemoControllable.Listener() {
                public void addWorker(DemoControllable.Worker worker) {
                    Require.neqNull(worker, "worker");
                    Require.eqFalse(workers.contains(worker), "workers.contains(worker)");
                    threadChecker.requireIsCorrectThread();
                    workers.add(worker);
                }

                public void removeWorker(DemoControllable.Worker worker) {
                    Require.neqNull(worker, "worker");
                    Require.eqTrue(workers.contains(worker), "workers.contains(worker)");
                    threadChecker.requireIsCorrectThread();
                    workers.remove(worker);
                }
            };
            // Subscription is posted to the executor because the listener and the local
            // DemoControllable check for the executor thread, and this method runs on the thread
            // that called run.
            executor.execute(new Runnable() {
                public void run() {
                    threadChecker.requireIsCorrectThread();
                    demoControllable.subscribeDemoWorkers(demoControllableListener);
                }
            });

            // Clears the workers present when it runs, each with a fresh ReplyCatcher and a null
            // extra; the catchers are not read here. It then requests garbage collection.
            m_clearAllSchedulesRunnable = new Runnable() {
                public void run() {
                    threadChecker.requireIsCorrectThread();
                    for (DemoControllable.Worker worker : workers) {
                        ReplyCatcher<Nothing> replyCatcher = new ReplyCatcher<Nothing>();
                        worker.clearSchedule(
                                replyCatcher,
                                null);
                    }
                    System.gc();
                }
            };

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Require.isAwtThread();
                    simpleHost.getTabManager().addTab(
                            new SingleButtonTabModel(
                                    "ClearSchedule",
                                    "Clear Schedule",
                                    new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            Require.isAwtThread();
                                            // The button posts to the executor instead of clearing
                                            // directly, so the worker list is still read only on
                                            // the executor thread.
                                            executor.execute(m_clearAllSchedulesRunnable);
                                        }
                                    }),
                            TabManager.Category.STATIC,
                            TabManager.FocusStyle.BACKGROUND);
                }
            });
        }
    }
}
