/*
 * Builds a small emergency-response workflow demo with four roles. Each role is a SimpleHost that
 * gets its own in-memory store of travel routes, workflow fragments and service descriptors. The
 * constructor parses command-line switches and sets the Swing look and feel. run then either
 * builds all four hosts in one process over a SingleProcessCommProxy, or builds only the host for
 * the chosen -role over a SocketCommProxy. Hosts built in one process share one single-thread
 * executor, thread checker, real-time notifier and comm proxy. Several postcondition meanings of
 * one host's tasks reappear as preconditions of tasks on another host, linking the departments,
 * the officer and the chief.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import static edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil.getElementAsXmlString;
import static edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil.xmlStringToElement;

import edu.dalremex.cse.mobilab.openworkflow.comm.CommProxy;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.SingleProcessCommProxy;
import edu.dalremex.cse.mobilab.openworkflow.comm.session2.NetworkInterfaceManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.session2.SocketCommProxy;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.LocationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.GenericUiService;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptorImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.SimpleService;
import edu.dalremex.cse.mobilab.openworkflow.util.ArgsHelper;
import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.FatalUncaughtExceptionHandler;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.SingleThreadQueuedExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadCheckerImpl;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AttributeImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attributes;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionPartition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.EqualsRelation;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Fragment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.FragmentImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Relation;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskLocalVariableId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Types;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelperImpl;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jdom2.Element;

/**
 * Instance state holds only the parsed switches; all workflow data is either static or built fresh
 * for each host.
 */
public class EmergencyResponseSimpleApp {
	/**
	 * The four values accepted by -role. A null m_role means all four are run.
	 */
	private enum Role { AERO, BIO, OFFICER, CHIEF }

	/**
	 * Conditions made from a meaning alone. Each On/Off pair is the precondition and postcondition
	 * of one equipment task.
	 */
	private static final Condition WIND_TUNNEL_ON_CONDITION = Attributes.getConditionWithMeaning("Wind Tunnel On");
	private static final Condition WIND_TUNNEL_OFF_CONDITION = Attributes.getConditionWithMeaning("Wind Tunnel Off");
	private static final Condition MAGNET_ON_CONDITION = Attributes.getConditionWithMeaning("Magnet On");
	private static final Condition MAGNET_OFF_CONDITION = Attributes.getConditionWithMeaning("Magnet Off");

	/**
	 * Conditions that add a Department or Location attribute to a meaning. The _ALL and _ANY
	 * variants give that attribute both values where the others give one; for example,
	 * DEPT_SPECIFIC_ALL_CONDITION lists both Aeronautics and Biology.
	 */
	private static final Condition DEPT_SPECIFIC_BIO_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("Department Specific Response Complete"),
			new AttributeImpl("Department", Types.STRING, "Biology"));
	private static final Condition DEPT_SPECIFIC_AERO_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("Department Specific Response Complete"),
			new AttributeImpl("Department", Types.STRING, "Aeronautics"));
	private static final Condition DEPT_SPECIFIC_ALL_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("Department Specific Response Complete"),
			new AttributeImpl("Department", Types.STRING, "Aeronautics", "Biology"));
	private static final Condition AT_ASSEMBLY_POINT_NORTH_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("At Assembly Point"),
			new AttributeImpl("Location", Types.STRING, "North Assembly Point"));
	private static final Condition AT_ASSEMBLY_POINT_SOUTH_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("At Assembly Point"),
			new AttributeImpl("Location", Types.STRING, "South Assembly Point"));
	private static final Condition AT_ASSEMBLY_POINT_ANY_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("At Assembly Point"),
			new AttributeImpl("Location", Types.STRING, "South Assembly Point", "North Assembly Point"));
	private static final Condition HEAD_COUNT_COMPLETE_CONDITION = Attributes.getConditionWithMeaning(
			"Head Count Complete");
	private static final Condition AERO_DEPARTMENT_RESPONDED_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("Department Responded"),
			new AttributeImpl("Department", Types.STRING, "Aeronautics"));
	private static final Condition BIO_DEPARTMENT_RESPONDED_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("Department Responded"),
			new AttributeImpl("Department", Types.STRING, "Biology"));
	private static final Condition ALL_DEPARTMENT_RESPONDED_CONDITION = new ConditionImpl(
			Attributes.makeMeaningAttribute("Department Responded"),
			new AttributeImpl("Department", Types.STRING, "Aeronautics", "Biology"));
	private static final Condition RESPONSE_COMPLETE_CONDITION = Attributes.getConditionWithMeaning(
			"Response Complete");

	private static final Condition FIRE_CONDITION = Attributes.getConditionWithMeaning("Fire");
	private static final Condition TORNADO_CONDITION = Attributes.getConditionWithMeaning("Tornado");
	private static final Condition EARTHQUAKE_CONDITION = Attributes.getConditionWithMeaning("Earthquake");

	/**
	 * Every condition constant in one set. Each host builds its ConditionPartition from this same
	 * set.
	 */
	private static final Collection<Condition> ALL_CONDITIONS = CollectionUtil.setFromArray(
			WIND_TUNNEL_ON_CONDITION,
			WIND_TUNNEL_OFF_CONDITION,
			MAGNET_ON_CONDITION,
			MAGNET_OFF_CONDITION,
			DEPT_SPECIFIC_BIO_CONDITION,
			DEPT_SPECIFIC_AERO_CONDITION,
			DEPT_SPECIFIC_ALL_CONDITION,
			AT_ASSEMBLY_POINT_NORTH_CONDITION,
			AT_ASSEMBLY_POINT_SOUTH_CONDITION,
			AT_ASSEMBLY_POINT_ANY_CONDITION,
			AERO_DEPARTMENT_RESPONDED_CONDITION,
			BIO_DEPARTMENT_RESPONDED_CONDITION,
			HEAD_COUNT_COMPLETE_CONDITION,
			ALL_DEPARTMENT_RESPONDED_CONDITION,
			RESPONSE_COMPLETE_CONDITION,
			FIRE_CONDITION,
			TORNADO_CONDITION,
			EARTHQUAKE_CONDITION);

	/**
	 * Passed unchanged to every SimpleHost. They equal the precondition and postcondition of the
	 * Power Down Wind Tunnel task.
	 */
	private static final Collection<Condition> DEFAULT_PRECONDITIONS =
			CollectionUtil.setFromArray(WIND_TUNNEL_ON_CONDITION);
	private static final Collection<Condition> DEFAULT_POSTCONDITIONS =
			CollectionUtil.setFromArray(WIND_TUNNEL_OFF_CONDITION);

	/**
	 * MY_OFFICE is the last SimpleHost argument for every host and also the first location of each
	 * DISTANCE_DATA row.
	 */
	public static final Location MY_OFFICE = new LocationImpl("My Office");
	public static final Location AERO_LAB = new LocationImpl("Aeronautics Lab");
	public static final Location BIO_LAB = new LocationImpl("Bio Lab");
	/**
	 * Handed to each host's WorkflowAllocationHelperImpl.
	 */
	public static final List<Location> ALL_LOCATIONS = CollectionUtil.listFromArray(AERO_LAB);
	/**
	 * Rows of {from, to, value}. addTravelRoutesToTravelRouteStore casts the first two entries to
	 * Location and the third to Integer, so every row needs exactly that shape.
	 */
	public static final Object[][] DISTANCE_DATA = {
		{ MY_OFFICE, AERO_LAB, 15 },
		{ MY_OFFICE, BIO_LAB, 15 },
	};

	/**
	 * Set by -role and left null when the switch is absent, which makes run start every role.
	 */
	private Role m_role;
	/**
	 * Passed to every SimpleHost. -v1 clears it, which the help text describes as version 1
	 * (static allocation).
	 */
	private boolean m_bVersion = true;
	/**
	 * Its class name is written into every ServiceDescriptorImpl as the service for that
	 * descriptor's task.
	 */
	private Class<? extends SimpleService> m_serviceClass = GenericUiService.class;

	/**
	 * The constructor parses the switches and may end the JVM before run is reached.
	 */
	public static void main(String[] args) {
		EmergencyResponseSimpleApp simpleApp = new EmergencyResponseSimpleApp(args);
		simpleApp.run();
	}

	public EmergencyResponseSimpleApp(String[] args) {
		ArgsHelper argsHelper = new ArgsHelper(args);
		
		// Switches are read left to right, and a later -role replaces an earlier one. Any
		// IllegalArgumentException prints its message and the help text, then exits with status 1.
		// This covers an unknown switch and also Role.valueOf on a name such as "pilot". By
		// contrast, -? exits with status 0.
		try {
			while (argsHelper.moreArgsAvailable()) {
				String sSwitch = argsHelper.getNextSwitch();
				if ("?".equalsIgnoreCase(sSwitch)) {
					printHelp();
					System.exit(0);
				} else if ("role".equalsIgnoreCase(sSwitch)) {
					// Upper-casing makes the role name case-insensitive, so "Chief" becomes CHIEF.
					m_role = Role.valueOf(argsHelper.getNextArg().toUpperCase());
				} else if ("v1".equalsIgnoreCase(sSwitch)) {
					m_bVersion = false;
				
				} else {
					throw new IllegalArgumentException("Unexpected switch \"" + sSwitch + "\".");
				}
			}
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			printHelp();
			System.exit(1);
		}
		
		try {
			// This runs after switch parsing, so -? and bad switches exit before Swing is touched.
			// Each checked exception that setLookAndFeel can throw is handed to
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
	}

	/**
	 * Writes to standard output, while a switch error message goes to standard error just before
	 * it.
	 */
	private static void printHelp() {
		System.out.println("Usage: " + EmergencyResponseSimpleApp.class.getName() + " <options>");
		System.out.println("Options:");
		System.out.println(" -role aero|bio|officer|chief - Which role to take. If not specified, all roles are " +
				"run in process.");
		System.out.println(" -v1 - Run version 1 (static allocation). Defaults to version 2 (dynamic allocation).");
	}

	/**
	 * A null role builds all four hosts in one process; otherwise only the chosen role's host is
	 * built.
	 */
	private void run() {
		if (null == m_role) {
			runAllInProcess();
		} else {
			runOneRole(m_role);
		}
	}

	/**
	 * Does the same setup as runAllInProcess except for the comm proxy: a SocketCommProxy made
	 * with NetworkInterfaceManagerImpl.FACTORY replaces the in-process proxy. Exactly one of the
	 * four checks below matches, because role is a single non-null enum value.
	 */
	private void runOneRole(Role role) {
		FatalUncaughtExceptionHandler.register();
		// Each log line carries a millisecond timestamp, the logger name left-aligned in 20
		// characters (for example AeroGrad), the level in 5, then the message.
		BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} (%-20c) %-5p - %m%n")));
		// There is one queued executor thread, and the thread checker is bound to it. The
		// notifier, comm proxy and host all receive these same objects.
		Executor executor = new SingleThreadQueuedExecutor("SimpleApp");
		ThreadChecker threadChecker = ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);
		// The inline flag selects real time for the simulation notifier.
		SimulationTimeNotifier simulationTimeNotifier = AppUtil.setUpSimulationTimeNotifier(executor, threadChecker, true /*bUseRealTime*/);

		CommProxy commProxy = new SocketCommProxy(executor, NetworkInterfaceManagerImpl.FACTORY);

		if (Role.AERO == role) {
			createAeroHost(executor, simulationTimeNotifier, commProxy, threadChecker);
		}
		
		if (Role.BIO == role) {
			createBioHost(executor, simulationTimeNotifier, commProxy, threadChecker);
		}
		
		if (Role.OFFICER == role) {
			createOfficerHost(executor, simulationTimeNotifier, commProxy, threadChecker);
		}
		
		if (Role.CHIEF == role) {
			createChiefHost(executor, simulationTimeNotifier, commProxy, threadChecker);
		}
	}

	/**
	 * Builds all four hosts on one executor over a SingleProcessCommProxy, in the order aero, bio,
	 * officer, chief. Each host gets its own InMemoryPersistenceProvider but shares the executor,
	 * thread checker, notifier and proxy.
	 */
	private void runAllInProcess() {
		FatalUncaughtExceptionHandler.register();
		BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} (%-20c) %-5p - %m%n")));
		Executor executor = new SingleThreadQueuedExecutor("SimpleApp");
		ThreadChecker threadChecker = ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);
		SimulationTimeNotifier simulationTimeNotifier = AppUtil.setUpSimulationTimeNotifier(executor, threadChecker, true /*bUseRealTime*/);

		CommProxy commProxy = new SingleProcessCommProxy(executor);

		createAeroHost(executor, simulationTimeNotifier, commProxy, threadChecker);
		createBioHost(executor, simulationTimeNotifier, commProxy, threadChecker);
		createOfficerHost(executor, simulationTimeNotifier, commProxy, threadChecker);
		createChiefHost(executor, simulationTimeNotifier, commProxy, threadChecker);
	}

	/**
	 * Fills a fresh in-memory provider with travel routes, two fragments and their two service
	 * descriptors, then wraps it in a SimpleHost. Whatever CommProxy the caller built is passed
	 * straight through under the singleProcessCommProxy name; in single-role mode it is the
	 * socket-based one.
	 */
	private SimpleHost createAeroHost(Executor executor, SimulationTimeNotifier simulationTimeNotifier,
	                                  CommProxy singleProcessCommProxy, ThreadChecker threadChecker) {
		PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();
		addTravelRoutesToTravelRouteStore(persistenceProvider);
		
		// The first task turns Wind Tunnel On into Wind Tunnel Off. The second task requires that
		// same condition, so the two tasks chain in that order.
		Task throwMainBreakerTask = new TaskImpl(Attributes.getContractConditionWithMeaning(
				"Power Down Wind Tunnel", Junction.DISJUNCT),
				CollectionUtil.setFromArray(WIND_TUNNEL_ON_CONDITION),
				CollectionUtil.setFromArray(WIND_TUNNEL_OFF_CONDITION),
				Task.NO_RELATIONS);
		// Each task is wrapped alone in a FragmentImpl. The fragment goes to the fragment store,
		// while the bare task goes into its service descriptor.
		Fragment throwMainBreakerFragment = new FragmentImpl(throwMainBreakerTask);

		Task checkAeroDeptTask = new TaskImpl(Attributes.getContractConditionWithMeaning(
				"Check Aeronautics Department Specific Checklist", Junction.CONJUNCT),
				CollectionUtil.setFromArray(WIND_TUNNEL_OFF_CONDITION),
				CollectionUtil.setFromArray(DEPT_SPECIFIC_AERO_CONDITION),
				Task.NO_RELATIONS);
		Fragment checkAeroDeptFragment = new FragmentImpl(checkAeroDeptTask);

		// Each fragment is serialized and turned into a string, and the strings are concatenated
		// inside a Fragments root. The result is parsed back into one Element and saved under
		// fragmentstore.
		persistenceProvider.saveXmlByName("fragmentstore", xmlStringToElement(
				"<Fragments>" +
					getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(throwMainBreakerFragment)) +
					getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(checkAeroDeptFragment)) +
				"</Fragments>"));

		// A descriptor ties a task to the m_serviceClass name and an XML Config. The Config holds
		// a title, an output value, message lines and a button label.
		ServiceDescriptor throwMainBreakerServiceDescriptor = new ServiceDescriptorImpl("Power Down Wind " +
				"Tunnel Service", throwMainBreakerTask, m_serviceClass.getName(), xmlStringToElement(
				"<Config Title=\"Power Down Wind Tunnel\">" +
					"<Output Id=\"0\" Value=\"Wind tunnel is off.\"/>" +
					"<Message Text=\"Throw the main circuit breaker in the closet.\" />" +
					"<Message Text=\"Please click OK when complete.\" />" +
					"<Button Text=\"OK\" />" +
				"</Config>"));
		// The Input's Replaces token WIND_TUNNEL also appears in the first Message text; the two
		// strings are identical.
		ServiceDescriptor checkAeroDeptServiceDescriptor = new ServiceDescriptorImpl("Check Aeronautics " +
				"Department Specific Checklist Service", checkAeroDeptTask, m_serviceClass.getName(),
				xmlStringToElement(
				"<Config Title=\"Check Aeronautics Department Specific Checklist\">" +
					"<Input Id=\"0\" Replaces=\"WIND_TUNNEL\"/>" +
					"<Output Id=\"0\" Value=\"The Aeronautics Department is safe.\"/>" +
					"<Message Text=\"1. Wind tunnel: WIND_TUNNEL\" />" +
					"<Message Text=\"Please click OK to approve Aeronautics Department checklist.\" />" +
					"<Button Text=\"OK\" />" +
				"</Config>"));
		// Descriptors are saved under servicestore, built the same way as the fragment store. Both
		// stores are written before the provider is passed to SimpleHost.
		persistenceProvider.saveXmlByName("servicestore", xmlStringToElement("<Services>" +
				getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(checkAeroDeptServiceDescriptor)) +
				getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(throwMainBreakerServiceDescriptor)) +
				"</Services>"));

		// The four hosts differ only in logger name, HostIdImpl, display name and provider
		// contents. m_bVersion, ALL_LOCATIONS, ALL_CONDITIONS, the default conditions and
		// MY_OFFICE are the same for all of them.
		return new SimpleHost(persistenceProvider, singleProcessCommProxy, simulationTimeNotifier,
				simulationTimeNotifier, executor, threadChecker, Logger.getLogger("AeroGrad"),
				new HostIdImpl("AeroGradHost"), m_bVersion, true /*allowCustomWorkflowFragments*/,
				false /*bCleanUpUnresponsiveNeighbors*/, "Aeronautics Grad Student",
				new WorkflowAllocationHelperImpl(simulationTimeNotifier, true /*bRestrictNeighborsToComputers*/,
					ALL_LOCATIONS), new ConditionPartition(ALL_CONDITIONS), DEFAULT_PRECONDITIONS,
				DEFAULT_POSTCONDITIONS, MY_OFFICE);
	}

	/**
	 * Mirrors createAeroHost with the MRI magnet in place of the wind tunnel. Quench MRI Magnet
	 * turns Magnet On into Magnet Off, which the Biology checklist task then requires, and that
	 * task yields the Biology department-specific condition.
	 */
	private SimpleHost createBioHost(Executor executor, SimulationTimeNotifier simulationTimeNotifier,
	                                 CommProxy singleProcessCommProxy, ThreadChecker threadChecker) {
		PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();
		addTravelRoutesToTravelRouteStore(persistenceProvider);
		
		Task quenchMagnetTask = new TaskImpl(Attributes.getContractConditionWithMeaning(
				"Quench MRI Magnet", Junction.DISJUNCT),
				CollectionUtil.setFromArray(MAGNET_ON_CONDITION),
				CollectionUtil.setFromArray(MAGNET_OFF_CONDITION),
				Task.NO_RELATIONS);
		Fragment quenchMagnetFragment = new FragmentImpl(quenchMagnetTask);

		Task checkBioDeptTask = new TaskImpl(Attributes.getContractConditionWithMeaning(
				"Check Biology Department Specific Checklist", Junction.CONJUNCT),
				CollectionUtil.setFromArray(MAGNET_OFF_CONDITION),
				CollectionUtil.setFromArray(DEPT_SPECIFIC_BIO_CONDITION),
				Task.NO_RELATIONS);
		Fragment checkBioDeptFragment = new FragmentImpl(checkBioDeptTask);

		persistenceProvider.saveXmlByName("fragmentstore", xmlStringToElement(
				"<Fragments>" +
					getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(quenchMagnetFragment)) +
					getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(checkBioDeptFragment)) +
				"</Fragments>"));

		ServiceDescriptor quenchMagnetServiceDescriptor = new ServiceDescriptorImpl("Quench MRI " +
				"Magnet Service", quenchMagnetTask, m_serviceClass.getName(),
				xmlStringToElement(
				"<Config Title=\"Quench MRI Magnet\">" +
					"<Output Id=\"0\" Value=\"Magnet is off.\"/>" +
					"<Message Text=\"Press the red emergency quench button on the left wall.\" />" +
					"<Message Text=\"Please click OK when complete.\" />" +
					"<Button Text=\"OK\" />" +
				"</Config>"));
		// MAGNET appears both as the Replaces value and in the first Message, just as WIND_TUNNEL
		// does on the aero host.
		ServiceDescriptor checkBioDeptServiceDescriptor = new ServiceDescriptorImpl("Check Biology " +
				"Department Specific Checklist Service", checkBioDeptTask, m_serviceClass.getName(),
				xmlStringToElement(
				"<Config Title=\"Check Biology Department Specific Checklist\">" +
					"<Input Id=\"0\" Replaces=\"MAGNET\"/>" + 
					"<Output Id=\"0\" Value=\"The Biology Department is safe.\"/>" +
					"<Message Text=\"1. MRI Magnet: MAGNET\" />" +
					"<Message Text=\"Please click OK to approve Biology Department checklist.\" />" +
					"<Button Text=\"OK\" />" +
				"</Config>"));
		persistenceProvider.saveXmlByName("servicestore", xmlStringToElement("<Services>" +
				getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(checkBioDeptServiceDescriptor)) +
				getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(quenchMagnetServiceDescriptor)) +
				"</Services>"));

		// Logged as BioGrad with host id BioGradHost; every other argument matches the aero host.
		return new SimpleHost(persistenceProvider, singleProcessCommProxy, simulationTimeNotifier,
				simulationTimeNotifier, executor, threadChecker, Logger.getLogger("BioGrad"),
				new HostIdImpl("BioGradHost"), m_bVersion, true /*allowCustomWorkflowFragments*/,
				false /*bCleanUpUnresponsiveNeighbors*/, "Biology Grad Student",
				new WorkflowAllocationHelperImpl(simulationTimeNotifier, true /*bRestrictNeighborsToComputers*/,
					ALL_LOCATIONS), new ConditionPartition(ALL_CONDITIONS), DEFAULT_PRECONDITIONS,
				DEFAULT_POSTCONDITIONS, MY_OFFICE);
	}

	/**
	 * Builds the final step: one task whose two preconditions are the per-department Department
	 * Responded conditions, and whose postcondition is Response Complete. Those preconditions
	 * share their meaning with the officer task's output.
	 */
	private SimpleHost createChiefHost(Executor executor, SimulationTimeNotifier simulationTimeNotifier,
	                                   CommProxy singleProcessCommProxy, ThreadChecker threadChecker) {
		PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();
		addTravelRoutesToTravelRouteStore(persistenceProvider);

		Task checkAllDepartmentsTask = new TaskImpl(Attributes.getContractConditionWithMeaning(
				"Check All Departments", Junction.CONJUNCT),
				CollectionUtil.setFromArray(AERO_DEPARTMENT_RESPONDED_CONDITION, BIO_DEPARTMENT_RESPONDED_CONDITION),
				CollectionUtil.setFromArray(RESPONSE_COMPLETE_CONDITION),
				Task.NO_RELATIONS);
		Fragment checkAllDepartmentsFragment = new FragmentImpl(checkAllDepartmentsTask);

		persistenceProvider.saveXmlByName("fragmentstore", xmlStringToElement(
				"<Fragments>" +
					getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(checkAllDepartmentsFragment)) +
				"</Fragments>"));

		// Inputs 0 and 1 carry the tokens AERO and BIO, and each token appears in one Message
		// line.
		ServiceDescriptor checkAllDepartmentsServiceDescriptor = new ServiceDescriptorImpl("Check All " +
				"Departments Service", checkAllDepartmentsTask, m_serviceClass.getName(), xmlStringToElement(
				"<Config Title=\"Check All Departments\">" +
					"<Input Id=\"0\" Replaces=\"AERO\"/>" +
					"<Input Id=\"1\" Replaces=\"BIO\"/>" +
					"<Output Id=\"0\" Value=\"The campus is safe.\"/>" +
					"<Message Text=\"1. Aeronautics: AERO\" />" +
					"<Message Text=\"2. Biology: BIO\" />" +
					"<Message Text=\"Please click OK to approve all-department checklist.\" />" +
					"<Button Text=\"OK\" />" +
				"</Config>"));

		// Holds only one descriptor, matching the single fragment stored above.
		persistenceProvider.saveXmlByName("servicestore", xmlStringToElement("<Services>" +
				getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(checkAllDepartmentsServiceDescriptor)) +
				"</Services>"));

		return new SimpleHost(persistenceProvider, singleProcessCommProxy, simulationTimeNotifier,
				simulationTimeNotifier, executor, threadChecker, Logger.getLogger("Chief"),
				new HostIdImpl("ChiefHost"), m_bVersion, true /*allowCustomWorkflowFragments*/,
				false /*bCleanUpUnresponsiveNeighbors*/, "Emergency Response Chief",
				new WorkflowAllocationHelperImpl(simulationTimeNotifier, true /*bRestrictNeighborsToComputers*/,
					ALL_LOCATIONS), new ConditionPartition(ALL_CONDITIONS), DEFAULT_PRECONDITIONS,
				DEFAULT_POSTCONDITIONS, MY_OFFICE);
	}

	/**
	 * Builds two steps that sit between the department checklists and the chief: a head count,
	 * then a common department checklist.
	 */
	private SimpleHost createOfficerHost(Executor executor, SimulationTimeNotifier simulationTimeNotifier,
	                                     CommProxy singleProcessCommProxy, ThreadChecker threadChecker) {
		PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();
		addTravelRoutesToTravelRouteStore(persistenceProvider);

		// Requires the assembly condition whose Location attribute lists both North and South
		// values. It yields Head Count Complete, which the next task requires.
		Task performHeadCountTask = new TaskImpl(Attributes.getContractConditionWithMeaning(
				"Perform Head Count", Junction.DISJUNCT),
				CollectionUtil.setFromArray(AT_ASSEMBLY_POINT_ANY_CONDITION),
				CollectionUtil.setFromArray(HEAD_COUNT_COMPLETE_CONDITION),
				Task.NO_RELATIONS);
		Fragment performHeadCountFragment = new FragmentImpl(performHeadCountTask);

		// The preconditions are Head Count Complete and a Department Specific Response Complete
		// condition listing both departments, which is the meaning the aero and bio checklists
		// produce. The postcondition is Department Responded for both departments, which is the
		// meaning the chief task requires. The EqualsRelation relates the Department variable of
		// precondition 1 to the Department variable of postcondition 0.
		Task checkCommonDeptTask = new TaskImpl(Attributes.getContractConditionWithMeaning(
				"Check Common Department Response Checklist", Junction.CONJUNCT),
				CollectionUtil.setFromArray(HEAD_COUNT_COMPLETE_CONDITION,
					new ConditionImpl(Attributes.makeMeaningAttribute("Department Specific Response Complete"),
					new AttributeImpl("Department", Types.STRING, "Aeronautics", "Biology"))),
				CollectionUtil.setFromArray(new ConditionImpl(
					Attributes.makeMeaningAttribute("Department Responded"),
					new AttributeImpl("Department", Types.STRING, "Aeronautics", "Biology"))),
				CollectionUtil.setFromArray((Relation) new EqualsRelation<TaskLocalVariableId>(
					new TaskLocalVariableId(TaskLocalVariableId.Position.PRECONDITION, 1, "Department"),
					new TaskLocalVariableId(TaskLocalVariableId.Position.POSTCONDITION, 0, "Department"))));
		Fragment checkCommonDeptFragment = new FragmentImpl(checkCommonDeptTask);

		persistenceProvider.saveXmlByName("fragmentstore", xmlStringToElement(
				"<Fragments>" +
					getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(performHeadCountFragment)) +
					getElementAsXmlString(new SimpleXmlSerializer().serializeFragment(checkCommonDeptFragment)) +
				"</Fragments>"));

		ServiceDescriptor performHeadCountServiceDescriptor = new ServiceDescriptorImpl("Perform Head " +
				"Count Service", performHeadCountTask, m_serviceClass.getName(),
				xmlStringToElement(
				"<Config Title=\"Perform Head Count\">" +
					"<Output Id=\"0\" Value=\"Head count complete.\"/>" +
					"<Message Text=\"Perform a head count.\" />" +
					"<Message Text=\"Please click OK when complete.\" />" +
					"<Button Text=\"OK\" />" +
				"</Config>"));
		// HEAD_COUNT and DEPT_SPECIFIC are the Replaces tokens for Inputs 0 and 1, and each is
		// echoed in one Message line.
		ServiceDescriptor checkCommonDeptServiceDescriptor = new ServiceDescriptorImpl("Check Common " +
				"Department Response Checklist Service", checkCommonDeptTask, m_serviceClass.getName(),
				xmlStringToElement(
				"<Config Title=\"Check Common Department Response Checklist\">" +
					"<Input Id=\"0\" Replaces=\"HEAD_COUNT\"/>" +
					"<Input Id=\"1\" Replaces=\"DEPT_SPECIFIC\"/>" +
					"<Output Id=\"0\" Value=\"The Department is safe.\"/>" +
					"<Message Text=\"1. Head count: HEAD_COUNT\" />" +
					"<Message Text=\"2. Department specifit: DEPT_SPECIFIC\" />" +
					"<Message Text=\"Please click OK to approve Common Department checklist.\" />" +
					"<Button Text=\"OK\" />" +
				"</Config>"));
		persistenceProvider.saveXmlByName("servicestore", xmlStringToElement("<Services>" +
				getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(checkCommonDeptServiceDescriptor)) +
				getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(performHeadCountServiceDescriptor)) +
				"</Services>"));

		// Logged as Office, with host id OfficeHost and display name Emergency Response Officer.
		return new SimpleHost(persistenceProvider, singleProcessCommProxy, simulationTimeNotifier,
				simulationTimeNotifier, executor, threadChecker, Logger.getLogger("Office"),
				new HostIdImpl("OfficeHost"), m_bVersion, true /*allowCustomWorkflowFragments*/,
				false /*bCleanUpUnresponsiveNeighbors*/, "Emergency Response Officer",
				new WorkflowAllocationHelperImpl(simulationTimeNotifier, true /*bRestrictNeighborsToComputers*/,
					ALL_LOCATIONS), new ConditionPartition(ALL_CONDITIONS), DEFAULT_PRECONDITIONS,
				DEFAULT_POSTCONDITIONS, MY_OFFICE);
	}

	/**
	 * Writes the travel routes into the provider under TravelRouteStore; it is public and static,
	 * so it needs no app instance. Each DISTANCE_DATA row yields two routes, one in each
	 * direction, so the two rows give four TravelRoute elements.
	 */
	public static void addTravelRoutesToTravelRouteStore(PersistenceProvider persistenceProvider) {
		// 900000 equals 15 * 60000, the same value the 15 in each DISTANCE_DATA row becomes below.
		Duration advanceWarningDuration = new DurationImpl(900000L);
		SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();
		Element travelRouteManagerRootElement = new Element("TravelRouteManager");
		for (Object[] rawTravelRoute : DISTANCE_DATA) {
			Location firstLocation = (Location)rawTravelRoute[0];
			Location secondLocation = (Location)rawTravelRoute[1];
			// The Integer entry is scaled by 60000, so 15 becomes 900000. A third entry that is
			// not an Integer throws ClassCastException here.
			Duration travelDuration = new DurationImpl(((Integer)rawTravelRoute[2]) * 60000L);
			TravelRoute travelRoute = new TravelRouteImpl(firstLocation, secondLocation, travelDuration,
				advanceWarningDuration);
			Element travelRouteElement = simpleXmlSerializer.serializeTravelRoute(travelRoute);
			travelRouteManagerRootElement.addContent(travelRouteElement);
			// The reverse route reuses both durations, so the route between each pair is the same
			// in both directions.
			TravelRoute reverseTravelRoute = new TravelRouteImpl(secondLocation, firstLocation, travelDuration,
				advanceWarningDuration);
			Element reverseTravelRouteElement = simpleXmlSerializer.serializeTravelRoute(reverseTravelRoute);
			travelRouteManagerRootElement.addContent(reverseTravelRouteElement);
		}
		// Saved once after the loop, so an empty DISTANCE_DATA still stores an empty
		// TravelRouteManager root.
		persistenceProvider.saveXmlByName("TravelRouteStore", travelRouteManagerRootElement);
	}
}
