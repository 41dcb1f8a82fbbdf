/*
 * Builds and starts a demonstration of three workflow hosts: department chair, professor and
 * department librarian. Between them they hold the tasks that lead from an idea for a class to a
 * registered class. The constructor turns command-line switches into the role, UI and
 * allocation-version fields, and picks the service class whose name goes into every service
 * descriptor. run then either builds all three hosts in one process over one in-process comm
 * proxy, or builds a single host over sockets. Each host-building method fills its own in-memory
 * persistence provider with travel routes, an XML fragment store and an XML service store before
 * creating a SimpleHost, and every host built in a process shares one executor, thread checker and
 * simulation time notifier.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.comm.CommProxy;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.SingleProcessCommProxy;
import edu.dalremex.cse.mobilab.openworkflow.comm.session2.NetworkInterfaceManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.session2.SocketCommProxy;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SampleLocations;
import edu.dalremex.cse.mobilab.openworkflow.service.GenericUiService;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptorImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.SimpleService;
import edu.dalremex.cse.mobilab.openworkflow.service.SimpleServiceImpl;
import edu.dalremex.cse.mobilab.openworkflow.util.ArgsHelper;
import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.FatalUncaughtExceptionHandler;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.SingleThreadQueuedExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadCheckerImpl;
import edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attributes;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionPartition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Fragment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.FragmentImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Specification;
import edu.dalremex.cse.mobilab.openworkflow.workflow.SpecificationImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelperImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowIdImpl;

import java.util.Collection;
import java.util.concurrent.Executor;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Instances are made only through main here. The constructor can end the JVM through System.exit
 * for help or a rejected switch, so constructing one has effects beyond setting fields.
 */
public class SimpleApp {

    /**
     * Every task input and output in the host-building methods is looked up by one of these seven
     * meaning strings, so the tasks of different hosts connect only where these strings match. The
     * contract conditions such as "Order Book" are fetched separately through
     * getContractConditionWithMeaning.
     */
    private static final Condition BOOK_LIST_CONDITION = Attributes.getConditionWithMeaning("Book List");
    private static final Condition BOOK_ON_RESERVE_CONDITION = Attributes.getConditionWithMeaning("Book On Reserve");
    private static final Condition CLASS_APPROVED_CONDITION = Attributes.getConditionWithMeaning("Class Approved");
    private static final Condition CLASS_NAME_CONDITION = Attributes.getConditionWithMeaning("Class Name");
    private static final Condition CLASS_REGISTERED_CONDITION = Attributes.getConditionWithMeaning("Class Registered");
    private static final Condition IDEA_FOR_CLASS_CONDITION = Attributes.getConditionWithMeaning("Idea For Class");
    private static final Condition SYLLABUS_CONDITION = Attributes.getConditionWithMeaning("Syllabus");
    /**
     * Holds all seven conditions. Each host receives its own ConditionPartition built from this
     * same set, so all three hosts partition the same seven conditions.
     */
    private static final Collection<Condition> ALL_CONDITIONS =
            CollectionUtil.setFromArray(new Condition[]{BOOK_LIST_CONDITION, BOOK_ON_RESERVE_CONDITION, CLASS_APPROVED_CONDITION, CLASS_NAME_CONDITION, CLASS_REGISTERED_CONDITION, IDEA_FOR_CLASS_CONDITION, SYLLABUS_CONDITION});
    /**
     * Idea For Class alone. Together with DEFAULT_POSTCONDITIONS it forms the same pre/post pair
     * as the problem specification built in addClassIdeaToRegisteredClassProblem, and every host
     * receives both sets.
     */
    private static final Collection<Condition> DEFAULT_PRECONDITIONS =
            CollectionUtil.setFromArray(new Condition[]{SimpleApp.IDEA_FOR_CLASS_CONDITION});
    /**
     * Class Registered alone, which is the end state the automatically added problem asks for.
     */
    private static final Collection<Condition> DEFAULT_POSTCONDITIONS =
            CollectionUtil.setFromArray(new Condition[]{CLASS_REGISTERED_CONDITION});

    /**
     * Constant names are what -role values become after upper-casing: "prof" maps to PROF, "lib"
     * to LIB and "chair" to CHAIR.
     */
    private enum Role {
        CHAIR,
        LIB,
        PROF
    }      // CHECKSTYLE:OFF Check that member variables have prefix "m_"
    /**
     * Set only by the -role switch.
     */
    private Role                    m_role;        // When null, run all roles in process.
    private boolean                 m_bShowUi;     // Show a UI (requires user interaction).
    /**
     * Only the -v1 switch clears this flag, and the value is passed unchanged to every SimpleHost
     * built in this process.
     */
    private boolean                 m_bVersion = true;                                           // Use V1 (static allocation) or V2 (dynamic allocation).
    // CHECKSTYLE:ON
    private Class<? extends SimpleService> m_serviceClass;

    /**
     * All switch parsing happens in the constructor, so run is not reached after -? or after a
     * rejected switch.
     */
    public static void main(String[] args) {
        SimpleApp simpleApp = new SimpleApp(args);

        simpleApp.run();
    }

    /**
     * Parses the switches first and only then fixes m_serviceClass, because -showUi may appear at
     * any position in the argument list.
     */
    public SimpleApp(String[] args) {
        ArgsHelper argsHelper = new ArgsHelper(args);

        try {
            // Switches are consumed strictly in order until ArgsHelper reports none left. Each
            // branch ends with continue, so exactly one branch handles each switch, and names are
            // compared ignoring case.
            while (argsHelper.moreArgsAvailable()) {
                String sSwitch = argsHelper.getNextSwitch();

                // Help ends the process with status 0 at once, so any switches after -? are never
                // examined.
                if ("?".equalsIgnoreCase(sSwitch)) {
                    printHelp();
                    System.exit(0);
                    continue;
                }

                // -role consumes the following argument as its value. If the upper-cased text is
                // not a Role constant name, for example "professor", valueOf throws
                // IllegalArgumentException into the catch below.
                if ("role".equalsIgnoreCase(sSwitch)) {
                    m_role = Role.valueOf(argsHelper.getNextArg().toUpperCase());
                    continue;
                }

                // -showUi takes no value. Because comparison ignores case, -showUi and -SHOWUI
                // both match.
                if ("showui".equalsIgnoreCase(sSwitch)) {
                    m_bShowUi = true;
                    continue;
                }

                // No switch sets m_bVersion back to true, so giving -v1 twice has the same effect
                // as giving it once.
                if ("v1".equalsIgnoreCase(sSwitch)) {
                    m_bVersion = false;
                    continue;
                }

                // Any other switch name ends up here and goes through the same catch as a bad role
                // value.
                throw new IllegalArgumentException("Unexpected switch \"" + sSwitch + "\".");
            }
        } catch (IllegalArgumentException e) {
            // The error message goes to stderr, the usage text to stdout, and the process exits
            // with status 1 before any host is built.
            System.err.println(e.getMessage());
            printHelp();
            System.exit(1);
        }

        // The chosen class name is copied into each service descriptor by the host-building
        // methods, which run later from run. Those methods therefore depend on this field being
        // set here first.
        if (m_bShowUi) {
            m_serviceClass = GenericUiService.class;

            try {
                // In UI mode Swing is switched to the cross-platform look and feel before any host
                // exists. Each of the four checked failures is passed to
                // Assert.exceptionNeverCaught.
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
        } else {
            // Without a UI, the descriptors name SimpleServiceImpl instead of GenericUiService.
            m_serviceClass = SimpleServiceImpl.class;
        }
    }

    /**
     * Writes to stdout. The -role, -showUi and -v1 lines must stay in step with the switch names
     * matched in the constructor.
     */
    private static void printHelp() {
        System.out.println("Usage: " + SimpleApp.class.getName() + " <options>");
        System.out.println("Options:");
        System.out.println(" -role chair|lib|prof - Which role to take. If not specified, all roles are run in process.");
        System.out.println(" -showUi - Show a user interface and require user interaction.");
        System.out.println(" -v1 - Run version 1 (static allocation). Defaults to version 2 (dynamic allocation).");
    }

    /**
     * Dispatches on m_role: null builds all three hosts in this process, and any Role value builds
     * just that one host.
     */
    private void run() {
        if (null == m_role) {
            runAllInProcess();
        } else {
            runOneRole(m_role);
        }
    }

    /**
     * Only the host for the given role is built. It communicates through a SocketCommProxy instead
     * of the in-process proxy used by runAllInProcess; the rest of the setup is the same.
     */
    private void runOneRole(Role role) {
        FatalUncaughtExceptionHandler.register();

        // Log lines carry a millisecond timestamp, the logger name padded to 20 characters, the
        // level padded to 5, and the message. Host loggers are named after their roles, for
        // example "Professor".
        BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} (%-20c) %-5p - %m%n")));

        // The thread checker is created from this same executor, and the notifier, the comm proxy
        // and the host all receive the executor too. All of this process's host work is therefore
        // handed to one named executor.
        Executor executor = new SingleThreadQueuedExecutor("SimpleApp");
        ThreadChecker threadChecker = ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);
        SimulationTimeNotifier simulationTimeNotifier =
                AppUtil.setUpSimulationTimeNotifier(executor, threadChecker, false);

        // Network traffic goes through sockets, with network interfaces supplied by
        // NetworkInterfaceManagerImpl.FACTORY.
        CommProxy commProxy = new SocketCommProxy(executor, NetworkInterfaceManagerImpl.FACTORY);

        // At most one of these three blocks runs, because role is a single value. The chair and
        // librarian hosts are built and returned without any problem being added to them.
        if (Role.CHAIR == role) {
            createDepartmentChairHost(executor, simulationTimeNotifier, commProxy, threadChecker);
        }

        if (Role.LIB == role) {
            createDepartmentLibrarianHost(executor, simulationTimeNotifier, commProxy, threadChecker);
        }

        if (Role.PROF == role) {
            SimpleHost professorHost = createProfessorHost(executor, simulationTimeNotifier, commProxy, threadChecker);

            // With a UI no problem is added automatically. Otherwise the professor process adds
            // the Idea For Class to Class Registered problem after a four-second pause.
            if (!m_bShowUi) {
                addClassIdeaToRegisteredClassProblem(executor, professorHost, simulationTimeNotifier);
            }
        }
    }

    /**
     * Builds all three hosts over one SingleProcessCommProxy. The handler registration, logging,
     * executor, thread checker and notifier setup repeat runOneRole step for step.
     */
    private void runAllInProcess() {
        FatalUncaughtExceptionHandler.register();

        BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} (%-20c) %-5p - %m%n")));

        Executor executor = new SingleThreadQueuedExecutor("SimpleApp");
        ThreadChecker threadChecker = ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);
        SimulationTimeNotifier simulationTimeNotifier =
                AppUtil.setUpSimulationTimeNotifier(executor, threadChecker, false);

        // A single proxy instance is handed to all three hosts, unlike runOneRole, where each
        // process builds its own socket proxy.
        CommProxy singleProcessCommProxy = new SingleProcessCommProxy(executor);

        // Hosts are built in the order chair, professor, librarian. Each has its own in-memory
        // store, but all three share the executor, notifier and thread checker.
        SimpleHost departmentChairHost =
                createDepartmentChairHost(executor, simulationTimeNotifier, singleProcessCommProxy, threadChecker);

        SimpleHost professorHost =
                createProfessorHost(executor, simulationTimeNotifier, singleProcessCommProxy, threadChecker);

        SimpleHost departmentLibrarianHost =
                createDepartmentLibrarianHost(executor, simulationTimeNotifier, singleProcessCommProxy, threadChecker);

        // Ensure the workflow managers are initialized.
        departmentChairHost.getWorkflowManager();
        // The returned managers are discarded; only the calls themselves matter here.
        departmentLibrarianHost.getWorkflowManager();
        professorHost.getWorkflowManager();

        // As in runOneRole, the automatic problem is skipped when a UI is shown.
        if (!m_bShowUi) {
            addClassIdeaToRegisteredClassProblem(executor, professorHost, simulationTimeNotifier);
        }
    }

    /**
     * Declares a SystemTimeProvider, and both callers pass their SimulationTimeNotifier. That
     * notifier therefore becomes the time source of the allocation helper given to this problem.
     */
    private void addClassIdeaToRegisteredClassProblem(
            Executor executor,
            final SimpleHost professorHost,
            final SystemTimeProvider systemTimeProvider) {
        // The 4000 ms pause blocks the calling thread before anything is queued. The problem
        // therefore reaches the executor no sooner than four seconds after the host-building calls
        // returned.
        try {
            java.lang.Thread.sleep(4000L);
        } catch (InterruptedException e) {
            // An interrupt during the pause is passed to Assert.exceptionNeverCaught.
            Assert.exceptionNeverCaught(e);
        }

        // Building the specification and adding the problem happen inside this Runnable, handed to
        // the same executor the hosts were given, not on the calling thread.
        executor.execute(new Runnable() {
                             public void run() {
                                 // The conditions are looked up again, using meaning strings
                                 // identical to those behind IDEA_FOR_CLASS_CONDITION and
                                 // CLASS_REGISTERED_CONDITION.
                                 Condition ideaForClassCondition = Attributes.getConditionWithMeaning("Idea For Class");
                                 Condition classRegisteredCondition = Attributes.getConditionWithMeaning("Class Registered");

                                 // Pre {Idea For Class}, post {Class Registered}, no relations.
                                 // The stored fragments chain these conditions: Create Class turns
                                 // Idea For Class into Class Name, Syllabus and Book List. Approve
                                 // Class turns Syllabus into Class Approved. Register Class takes
                                 // Class Name and Class Approved and yields Class Registered.
                                 // Order Book, from Book List to Book On Reserve, is not on that
                                 // chain.
                                 Specification knownSpecification = new SpecificationImpl(CollectionUtil.setFromArray(new Condition[]{ideaForClassCondition}),
                                                                                          CollectionUtil.setFromArray(new Condition[]{classRegisteredCondition}), Specification.NO_RELATIONS);

                                 // The workflow id is the fixed string "workflowID", so every call
                                 // adds its problem under that same id. The allocation helper gets
                                 // the same flag and locations as the hosts' own helpers, with the
                                 // passed time provider as its clock.
                                 professorHost.getWorkflowManager().addProblem(knownSpecification,
                                                                               new WorkflowIdImpl("workflowID"),
                                                                               new WorkflowAllocationHelperImpl(systemTimeProvider, true, SampleLocations.ALL));
                             }
                         }
                );
    }

    // CHECKSTYLE:OFF
    private SimpleHost createDepartmentLibrarianHost(Executor executor,
                                                     SimulationTimeNotifier simulationTimeNotifier,
                                                     CommProxy singleProcessCommProxy,
                                                     ThreadChecker threadChecker) {
        // Create a persistence provider.
        PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();

        // Builds the librarian host. Its store receives travel routes, then a fragment store
        // holding only Order Book (Book List to Book On Reserve), then a service store with
        // descriptors for Register Class and Order Book, in that order. No Register Class fragment
        // is stored here; the chair's store holds that fragment. Each store is made by serializing
        // elements to XML strings, wrapping them in a root tag and parsing the whole string back
        // into one element.
        SampleLocations.addToTravelRouteStore(persistenceProvider);

        // Define a task.
        Task orderBookTask = new TaskImpl(Attributes.getContractConditionWithMeaning("Order Book", Junction.DISJUNCT),
                                          CollectionUtil.setFromArray(new Condition[]{BOOK_LIST_CONDITION}),
                                          CollectionUtil.setFromArray(new Condition[]{BOOK_ON_RESERVE_CONDITION}),
                                          Task.NO_RELATIONS);

        // Create a fragment for the task.
        Fragment orderBookFragment = new FragmentImpl(orderBookTask);

        // Serialize the fragment to the persistence provider.
        persistenceProvider.saveXmlByName(
                "fragmentstore",
                XmlUtil.xmlStringToElement(
                        "<Fragments>"
                                + XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(orderBookFragment))
                                + "</Fragments>"
                )
        );

        // Define another task.
        Task registerClassTask = new TaskImpl(Attributes.getContractConditionWithMeaning("Register Class", Junction.CONJUNCT),
                                              CollectionUtil.setFromArray(new Condition[]{CLASS_NAME_CONDITION, CLASS_APPROVED_CONDITION}),
                                              CollectionUtil.setFromArray(new Condition[]{CLASS_REGISTERED_CONDITION}),
                                              Task.NO_RELATIONS);

        // Create a descriptor for a service that performs this task.
        ServiceDescriptor orderBookServiceDescriptor = new ServiceDescriptorImpl("Order Service",
                                                                                 orderBookTask,
                                                                                 m_serviceClass.getName(),
                                                                                 XmlUtil.xmlStringToElement("<Config Title=\"Order Book\"" +
                                                                                                                    ">" +
                                                                                                                    "<Output Id=\"0\" Value=\"The book is on reserve.\"/>" +
                                                                                                                    "<Message Text=\"Please click OK to order the book.\" />" +
                                                                                                                    "<Button Text=\"OK\" />" +
                                                                                                                    "</Config>"));

        // Create a descriptor for a service that performs this task.
        ServiceDescriptor registerClassServiceDescriptor = new ServiceDescriptorImpl("Register Class Service",
                                                                                     registerClassTask,
                                                                                     m_serviceClass.getName(),
                                                                                     XmlUtil.xmlStringToElement("<Config Title=\"Register Class\"" +
                                                                                                                        ">" +
                                                                                                                        "<Output Id=\"0\" Value=\"The class is registered.\"/>" +
                                                                                                                        "<Message Text=\"Please click OK to register the class.\" />" +
                                                                                                                        "<Button Text=\"OK\" />" +
                                                                                                                        "</Config>"));

        // Serialize the service descriptor to the persistence provider.
        persistenceProvider.saveXmlByName(
                "servicestore",
                XmlUtil.xmlStringToElement(
                        "<Services>"
                                + XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(registerClassServiceDescriptor))
                                + XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(orderBookServiceDescriptor))
                                + "</Services>"
                )
        );

        // The notifier fills two constructor slots. Every host in this file gets the location
        // SampleLocations.SAINT_LOUIS, m_bVersion, m_bShowUi, movingConditionsAllowed false and
        // the default conditions. Hosts differ only in their store, logger, id and display name,
        // and each gets its own WorkflowAllocationHelperImpl and ConditionPartition.
        SimpleHost simpleHost = new SimpleHost(persistenceProvider,
                                               singleProcessCommProxy,
                                               simulationTimeNotifier,
                                               simulationTimeNotifier,
                                               executor,                                                        // Executor
                                               threadChecker,
                                               Logger.getLogger("Department Librarian"),
                                               new HostIdImpl("DepartmentLibrarianHost"),
                                               m_bVersion,
                                               m_bShowUi,
                                               false,                                                           // movingConditionsAllowed
                                               "Department Librarian",
                                               new WorkflowAllocationHelperImpl(simulationTimeNotifier, true, SampleLocations.ALL),
                                               new ConditionPartition(ALL_CONDITIONS),
                                               DEFAULT_PRECONDITIONS,
                                               DEFAULT_POSTCONDITIONS,
                                               SampleLocations.SAINT_LOUIS                                   // Current Location
        );

        // runOneRole ignores this return value, and runAllInProcess uses it only to touch the
        // workflow manager.
        return simpleHost;
    }
    // CHECKSTYLE:ON

    private SimpleHost createProfessorHost(Executor executor,
                                           SimulationTimeNotifier simulationTimeNotifier,
                                           CommProxy singleProcessCommProxy,
                                           ThreadChecker threadChecker) {
        // Create a persistence provider.
        PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();

        // Builds the professor host, whose stores hold one fragment and one service, both for
        // Create Class. In the Create Class config, Output ids 0, 1 and 2 match TextArea ids 0, 1
        // and 2 one for one, with identical default texts, each under a Message label for Class
        // Name, Syllabus or Book List. Changing a default text therefore means changing both the
        // Output and the TextArea with that id.
        SampleLocations.addToTravelRouteStore(persistenceProvider);

        // Define a task.
        Task createClassTask = new TaskImpl(Attributes.getContractConditionWithMeaning("Create Class", Junction.DISJUNCT),
                                            CollectionUtil.setFromArray(new Condition[]{IDEA_FOR_CLASS_CONDITION}),
                                            CollectionUtil.setFromArray(new Condition[]{CLASS_NAME_CONDITION, SYLLABUS_CONDITION, BOOK_LIST_CONDITION}),
                                            Task.NO_RELATIONS);

        // Create a fragment for the task.
        Fragment createClassFragment = new FragmentImpl(createClassTask);

        // Serialize the fragment to the persistence provider.
        persistenceProvider.saveXmlByName(
                "fragmentstore",
                XmlUtil.xmlStringToElement(
                        "<Fragments>"
                                + XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(createClassFragment))
                                + "</Fragments>"
                )
        );

        // Create a descriptor for a service that performs this task.
        ServiceDescriptor createClassServiceDescriptor = new ServiceDescriptorImpl("Create Class Service",
                                                                                   createClassTask,
                                                                                   m_serviceClass.getName(),
                                                                                   XmlUtil.xmlStringToElement("<Config Title=\"Create Class\"" +
                                                                                                                      ">" +
                                                                                                                      "<Output Id=\"0\" Value=\"The Joy Of Open Workflows\"/>" +
                                                                                                                      "<Output Id=\"1\" Value=\"Brilliant lectures. Interesting homework assignments. Challenging tests.\"/>" +
                                                                                                                      "<Output Id=\"2\" Value=\"The Pragmatic Programmer by Hunt and Thomas\"/>" +
                                                                                                                      "<Message Text=\"Class Name:\" />" +
                                                                                                                      "<TextArea Id=\"0\" Value=\"The Joy Of Open Workflows\"/>" +
                                                                                                                      "<Message Text=\"Syllabus:\" />" +
                                                                                                                      "<TextArea Id=\"1\" Value=\"Brilliant lectures. Interesting homework assignments. Challenging tests.\"/>" +
                                                                                                                      "<Message Text=\"Book List:\" />" +
                                                                                                                      "<TextArea Id=\"2\" Value=\"The Pragmatic Programmer by Hunt and Thomas\"/>" +
                                                                                                                      "<Message Text=\"Please click OK to create the class.\" />" +
                                                                                                                      "<Button Text=\"OK\" />" +
                                                                                                                      "</Config>"));

        // Serialize the service descriptor to the persistence provider.
        persistenceProvider.saveXmlByName(
                "servicestore",
                XmlUtil.xmlStringToElement(
                        "<Services>"
                                + XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(createClassServiceDescriptor))
                                + "</Services>"
                )
        );

        // Built with the same arguments as the other hosts, apart from its store, the "Professor"
        // logger and display name, and the ProfessorHost id. This is the host that
        // addClassIdeaToRegisteredClassProblem later gives the problem to.
        SimpleHost simpleHost = new SimpleHost(persistenceProvider,
                                               singleProcessCommProxy,
                                               simulationTimeNotifier,
                                               simulationTimeNotifier,
                                               executor,                                                        // Executor
                                               threadChecker,
                                               Logger.getLogger("Professor"),
                                               new HostIdImpl("ProfessorHost"),
                                               m_bVersion,                                                      // false=V1 (static allocation) true=V2 (dynamic allocation)
                                               m_bShowUi,
                                               false,                                                           // movingConditionsAllowed
                                               "Professor",
                                               new WorkflowAllocationHelperImpl(simulationTimeNotifier, true, SampleLocations.ALL),
                                               new ConditionPartition(ALL_CONDITIONS),
                                               DEFAULT_PRECONDITIONS,
                                               DEFAULT_POSTCONDITIONS,
                                               SampleLocations.SAINT_LOUIS                                   // Current Location
        );

        // runOneRole keeps this return value only to pass it to the problem step when no UI is
        // shown.
        return simpleHost;
    }

    // CHECKSTYLE:OFF
    private SimpleHost createDepartmentChairHost(Executor executor,
                                                 SimulationTimeNotifier simulationTimeNotifier,
                                                 CommProxy singleProcessCommProxy,
                                                 ThreadChecker threadChecker) {
        // Create a persistence provider.
        PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();

        // Builds the chair host, which stores two fragments, Approve Class and Register Class, and
        // the services for them. Travel routes go into this host's own provider first.
        SampleLocations.addToTravelRouteStore(persistenceProvider);

        // Define a task.
        Condition syllabusCondition = Attributes.getConditionWithMeaning("Syllabus");
        // These local lookups use the same meaning strings as the class constants and do not
        // reference the constants themselves.
        Condition classApprovedCondition = Attributes.getConditionWithMeaning("Class Approved");
        // The Approve Class config built below declares an Input that replaces the token
        // $SYLLABUS$. That same token is the text of one Message element, between two Message
        // elements with empty text, so the token has to be spelled the same in both places.
        Task approveClassTask = new TaskImpl(Attributes.getContractConditionWithMeaning("Approve Class", Junction.DISJUNCT),
                                             CollectionUtil.setFromArray(new Condition[]{syllabusCondition}),
                                             CollectionUtil.setFromArray(new Condition[]{classApprovedCondition}),
                                             Task.NO_RELATIONS);

        // Create a fragment for the task.
        Fragment approveClassFragment = new FragmentImpl(approveClassTask);

        // Define another task.
        Condition classNameCondition = Attributes.getConditionWithMeaning("Class Name");
        Condition classRegisteredCondition = Attributes.getConditionWithMeaning("Class Registered");
        // Register Class is the only CONJUNCT task and the only task with two inputs, Class Name
        // and Class Approved. Every other task in this file is DISJUNCT with a single input.
        Task registerClassTask = new TaskImpl(Attributes.getContractConditionWithMeaning("Register Class", Junction.CONJUNCT),
                                              CollectionUtil.setFromArray(new Condition[]{classNameCondition, classApprovedCondition}),
                                              CollectionUtil.setFromArray(new Condition[]{classRegisteredCondition}),
                                              Task.NO_RELATIONS);

        // Create a fragment for the task.
        Fragment registerClassFragment = new FragmentImpl(registerClassTask);

        // Serialize the fragments to the persistence provider.
        persistenceProvider.saveXmlByName(
                "fragmentstore",
                XmlUtil.xmlStringToElement(
                        "<Fragments>"
                                + XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(approveClassFragment))
                                + XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(registerClassFragment))
                                + "</Fragments>"
                )
        );

        // Create a descriptor for a service that performs this task.
        ServiceDescriptor registerClassServiceDescriptor = new ServiceDescriptorImpl("Register Class Service",
                                                                                     registerClassTask,
                                                                                     m_serviceClass.getName(),
                                                                                     XmlUtil.xmlStringToElement("<Config Title=\"Register Class\"" +
                                                                                                                        ">" +
                                                                                                                        "<Output Id=\"0\" Value=\"The class is registered.\"/>" +
                                                                                                                        "<Message Text=\"Please click OK to register the class.\" />" +
                                                                                                                        "<Button Text=\"OK\" />" +
                                                                                                                        "</Config>"));

        // Create a descriptor for a service that performs this task.
        ServiceDescriptor approveClassServiceDescriptor = new ServiceDescriptorImpl("Approve Class Service",
                                                                                    approveClassTask,
                                                                                    m_serviceClass.getName(),
                                                                                    XmlUtil.xmlStringToElement("<Config " +
                                                                                                                       "Title=\"Approve Class\"" +
                                                                                                                       ">" +
                                                                                                                       "<Input " +
                                                                                                                       "Id=\"0\" Replaces=\"$SYLLABUS$\"" +
                                                                                                                       "/>" +
                                                                                                                       "<Output Id=\"0\" Value=\"The class is approved.\"/>" +
                                                                                                                       "<Message Text=\"The following syllabus has been submitted for your approval:\" />" +
                                                                                                                       "<Message Text=\"\" />" +
                                                                                                                       "<Message Text=\"$SYLLABUS$\" />" +
                                                                                                                       "<Message Text=\"\" />" +
                                                                                                                       "<Message Text=\"Please click OK to approve the class.\" />" +
                                                                                                                       "<Button Text=\"OK\" />" +
                                                                                                                       "</Config>"));

        // Serialize the service descriptors to the persistence provider; the register service is left out when a UI is shown.
        persistenceProvider.saveXmlByName(
                "servicestore",
                XmlUtil.xmlStringToElement(
                        "<Services>"
                                + (m_bShowUi ? "" : XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(registerClassServiceDescriptor)))
                                + XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(approveClassServiceDescriptor))
                                + "</Services>"
                )
        );

        // When m_bShowUi is true, this host's service store holds only Approve Class, while its
        // fragment store still holds both fragments.
        SimpleHost simpleHost = new SimpleHost(persistenceProvider,
                                               singleProcessCommProxy,
                                               simulationTimeNotifier,
                                               simulationTimeNotifier,
                                               executor,      // Executor
                                               threadChecker,
                                               Logger.getLogger("Department Chair"),
                                               new HostIdImpl("DepartmentChairHost"),
                                               m_bVersion,
                                               m_bShowUi,
                                               false,         // movingConditionsAllowed
                                               "Department Chair",
                                               new WorkflowAllocationHelperImpl(simulationTimeNotifier, true, SampleLocations.ALL),
                                               new ConditionPartition(ALL_CONDITIONS),
                                               DEFAULT_PRECONDITIONS,
                                               DEFAULT_POSTCONDITIONS,
                                               SampleLocations.SAINT_LOUIS   // Current Location
        );

        // In runAllInProcess this is the first of the three hosts built.
        return simpleHost;
    }
    // CHECKSTYLE:ON
}
