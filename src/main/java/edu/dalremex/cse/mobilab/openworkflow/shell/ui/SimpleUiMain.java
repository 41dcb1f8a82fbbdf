/*
 * Launches a demo Swing shell: main posts GUI construction to the event thread, then calls
 * waitForReply on a reply catcher that the event thread notifies once the frame is shown.
 * createAndShowGUI builds a tab manager holding label tabs, a services tab, a schedule tab and an
 * add-tab button, and wires the services and schedule parts to one single-thread executor and a
 * thread checker bound to it. Helpers seed in-memory persistence stores with serialized service
 * descriptors and a travel route before building the managers on those stores, and queue sample
 * commitments onto the executor. Each button click runs invokeService on a fresh thread, which
 * sends a numbered form to a generic UI service.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.LocationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SimpleExternalCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SimpleInternalCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ui.ScheduleTab;
import edu.dalremex.cse.mobilab.openworkflow.service.GenericUiService;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptorImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceManager;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.SimpleServiceImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.ui.ServicesTab;
import edu.dalremex.cse.mobilab.openworkflow.shell.AppUtil;
import edu.dalremex.cse.mobilab.openworkflow.shell.InMemoryPersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.shell.PersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.FatalUncaughtExceptionHandler;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyCatcher;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.SingleThreadQueuedExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadCheckerImpl;
import edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attributes;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

public class SimpleUiMain {
	/**
	 * Shared as the schedule's initial location, the origin of the seeded travel route and the
	 * place of every sample commitment.
	 */
	private static final LocationImpl ANYWHERE_LOCATION = new LocationImpl("Anywhere");
	/**
	 * Milliseconds per minute, so 75 * MINUTES is 4,500,000 ms; the L suffix makes every product
	 * with it long arithmetic.
	 */
	private static final long MINUTES = 60 * 1000L;
	/**
	 * Assigned in createAndShowGUI and read by invokeService, which runs only from the button
	 * created after this is assigned.
	 */
	private TabManagerImpl m_tabManager;
	/**
	 * Number of service invocations so far, starting at 0; it is read and incremented only while
	 * holding the lock on this.
	 */
	private int m_nServiceInvokeCount;

	/**
	 * Registers the fatal uncaught-exception handler first, before any GUI or worker threads are
	 * started.
	 */
	public static void main(String[] args) {
		FatalUncaughtExceptionHandler.register();
		SimpleUiMain simpleUiMain = new SimpleUiMain();
		simpleUiMain.run();
	}

	/**
	 * Swing components are built on the event dispatch thread, so construction is posted there;
	 * createAndShowGUI notifies the catcher as its last step, after the frame is visible.
	 */
	private void run() {
		final ReplyCatcher<Nothing> replyCatcher = new ReplyCatcher<Nothing>();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI(replyCatcher);
			}
		});
		replyCatcher.waitForReply();
	}

	/**
	 * Builds a parameter map holding the tab manager and an XML form definition, then hands it to
	 * a new GenericUiService.
	 */
	private void invokeService() {
		GenericUiService genericUiService = new GenericUiService();
		LinkedHashMap<Object, Object> inputParametersMap = new LinkedHashMap<Object, Object>();
		inputParametersMap.put("SeriviceManager.Parameters.TAB_MANAGER", m_tabManager);
		final int nServiceInvokeCount;
		// Each click runs this on its own thread, so the read-and-increment is synchronized to
		// give each call a distinct number; the first call gets 0 and builds a form titled "Hi 0"
		// with message "Hello 0".
		synchronized (this) {
			nServiceInvokeCount = m_nServiceInvokeCount++;
		}
		inputParametersMap.put("SeriviceManager.Parameters.CONFIGURATION_DATA", XmlUtil.xmlStringToElement("<Form Title=\"Hi " + nServiceInvokeCount + "\">" +
		  "<Message Text=\"Hello " + nServiceInvokeCount + "\"/>" +
		  "<Button Text=\"OK\"/>" +
		"</Form>"));
		genericUiService.invoke(inputParametersMap);
	}

	/**
	 * Runs on the event thread. The look and feel is set before any component is created, and the
	 * catcher is notified only after the frame is shown.
	 */
	private void createAndShowGUI(ReplyCatcher<Nothing> replyCatcher) {
		// Each checked exception from setLookAndFeel is passed to Assert.exceptionNeverCaught
		// rather than handled here.
		try {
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

		// One executor and its bound thread checker are shared by the service manager, services
		// tab, schedule and location managers and schedule tab, so their work is checked against
		// the same thread.
		Executor executor = new SingleThreadQueuedExecutor("SimpleUiMain");
		ThreadChecker threadChecker = ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);

		AlertFlashGlassPane alertFlashGlassPane = new AlertFlashGlassPane();
		// The same glass pane goes to the tab manager here and to the frame further down.
		m_tabManager = new TabManagerImpl(alertFlashGlassPane);
		// The four label tabs alternate DYNAMIC and STATIC categories and mix short and long
		// names.
		SingleLabelTabModel singleLabelTabModel = new SingleLabelTabModel("name", "Hello World");
		m_tabManager.addTab(singleLabelTabModel, TabManager.Category.DYNAMIC, TabManager.FocusStyle.BACKGROUND);

		SingleLabelTabModel singleLabelTabModel2 = new SingleLabelTabModel("This is a very long name", "Hello People");
		m_tabManager.addTab(singleLabelTabModel2, TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);

		SingleLabelTabModel singleLabelTabModel3 = new SingleLabelTabModel("nom", "Hello Everyone");
		m_tabManager.addTab(singleLabelTabModel3, TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);

		SingleLabelTabModel singleLabelTabModel4 = new SingleLabelTabModel("this is also a very long name", "Hello Children");
		m_tabManager.addTab(singleLabelTabModel4, TabManager.Category.DYNAMIC, TabManager.FocusStyle.BACKGROUND);

		ServicesTab servicesTab = new ServicesTab(makeServiceManager(executor, threadChecker), executor, threadChecker);
		m_tabManager.addTab(servicesTab, TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);

		// The same notifier fills two separate ScheduleTab parameters below.
		SimulationTimeNotifier simulationTimeNotifier = AppUtil.setUpSimulationTimeNotifier(executor, threadChecker, true);
		Location initialLocation = ANYWHERE_LOCATION;
		HostId hostId = new HostIdImpl("localhost");
		TravelRouteManager travelRouteManager = makeTravelRouteManager(hostId, threadChecker);
		// The schedule and current-location managers start at the same location that the seeded
		// route leaves from.
		final ScheduleManager scheduleManager = new ScheduleManagerImpl(travelRouteManager, initialLocation, threadChecker);
		CurrentLocationManager currentLocationManager = new CurrentLocationManagerImpl(initialLocation, threadChecker);
		final ScheduleTab scheduleTab = new ScheduleTab(scheduleManager, currentLocationManager, travelRouteManager, m_tabManager, executor, simulationTimeNotifier, simulationTimeNotifier, threadChecker, AppUtil.getSimulationTimeZone());
		m_tabManager.addTab(scheduleTab, TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);

		// Called after the schedule tab is added; the commitments themselves are applied later on
		// the executor's thread.
		addCommitmentsToScheduleManager(executor, scheduleManager);

		// The click handler starts a new thread so invokeService does not run on the event thread.
		SingleButtonTabModel singleButtonTabModel = new SingleButtonTabModel("Add Tab", "Add Tab", new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				new Thread(new Runnable() {
					public void run() {
						invokeService();
					}
				}).start();
			}
		});
		m_tabManager.addTab(singleButtonTabModel, TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);

		JFrame frame = new JFrame("Open Workflow Management System - SimpleUi");
		// Closing the window exits the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(480, 640);
		frame.getContentPane().add(m_tabManager.getComponent());
		// The glass pane is made visible so it is painted over the content; a hidden glass pane is
		// not drawn.
		frame.setGlassPane(alertFlashGlassPane);
		alertFlashGlassPane.setVisible(true);
		frame.setVisible(true);
		// Notifies the catcher that run is waiting on; it stays last so run returns only after the
		// frame is showing.
		replyCatcher.replyNotification(ReplyStatus.SUCCEEDED, null, null);
	}

	/**
	 * Seeds an in-memory store named servicestore with two serialized descriptors, then builds the
	 * manager on that same provider. Each descriptor's task has a disjunct contract condition, one
	 * input condition and one output condition (A to B, C to D), with SimpleServiceImpl named as
	 * the implementation class.
	 */
	private ServiceManager makeServiceManager(Executor executor, ThreadChecker threadChecker) {
		PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();

		Task registerClassTask = new TaskImpl(
				Attributes.getContractConditionWithMeaning("Register Class", Junction.DISJUNCT),
				CollectionUtil.setFromArray(new Condition[] { Attributes.getConditionWithMeaning("A") }),
				CollectionUtil.setFromArray(new Condition[] { Attributes.getConditionWithMeaning("B") }),
				Task.NO_RELATIONS
		);
		ServiceDescriptor registerClassServiceDescriptor = new ServiceDescriptorImpl("Register Class Service", registerClassTask, SimpleServiceImpl.class.getName(), null);

		Task orderBookTask = new TaskImpl(
				Attributes.getContractConditionWithMeaning("Order Book", Junction.DISJUNCT),
				CollectionUtil.setFromArray(new Condition[] { Attributes.getConditionWithMeaning("C") }),
				CollectionUtil.setFromArray(new Condition[] { Attributes.getConditionWithMeaning("D") }),
				Task.NO_RELATIONS
		);
		ServiceDescriptor orderBookServiceDescriptor = new ServiceDescriptorImpl("Order Book Service", orderBookTask, SimpleServiceImpl.class.getName(), null);

		// The serialized descriptors are turned back into strings, concatenated inside a Services
		// root and parsed again into one element.
		persistenceProvider.saveXmlByName("servicestore", XmlUtil.xmlStringToElement("<Services>" +
				XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(registerClassServiceDescriptor)) +
				XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeServiceDescriptor(orderBookServiceDescriptor)) +
			"</Services>"));
		// Built after the store is saved, so the provider it receives already holds the
		// servicestore entry.
		return new ServiceManagerImpl(persistenceProvider, Logger.getLogger("ServiceManager"), null, executor, threadChecker, edu.dalremex.cse.mobilab.openworkflow.shell.Thread.Factory.DEFAULT);
	}

	/**
	 * Seeds a store with one route from the shared location to Somewhere carrying two 15-minute
	 * durations (900,000 ms each), then builds the manager on that provider, host id and thread
	 * checker.
	 */
	private TravelRouteManager makeTravelRouteManager(HostId hostId, ThreadChecker threadChecker) {
		final String STORE_NAME = "TravelRouteStore";
		PersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();
		persistenceProvider.saveXmlByName(STORE_NAME, XmlUtil.xmlStringToElement("<TravelRoutes>" +
				XmlUtil.getElementAsXmlString(new SimpleXmlSerializer().serializeTravelRoute(
						new TravelRouteImpl(ANYWHERE_LOCATION, new LocationImpl("Somewhere"), new DurationImpl(15 * MINUTES), new DurationImpl(15 * MINUTES))
				)) +
		  "</TravelRoutes>"));
		return new TravelRouteManagerImpl(persistenceProvider, hostId, Logger.getLogger("TravelRouteManager"), threadChecker);
	}

	/**
	 * Parses each start time in the simulation time zone and queues one addition per commitment on
	 * the executor, so the schedule manager receives these calls on the executor's thread.
	 */
	private void addCommitmentsToScheduleManager(Executor executor, final ScheduleManager scheduleManager) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(AppUtil.getSimulationTimeZone());
		// Internal commitment from 10:00 for 75 minutes, ending 11:15; each internal addition is
		// asserted to succeed.
		final long nCommitmentStartTime = AppUtil.parseTime(dateFormat, "2009-03-01 10:00:00");
		executor.execute(new Runnable() {
			public void run() {
				final boolean bSucceeded = scheduleManager.addInternalCommitmentToSchedule(new SimpleInternalCommitment(new TimeImpl(nCommitmentStartTime).periodOfDuration(new DurationImpl(75 * MINUTES)), ANYWHERE_LOCATION));
				Assert.eqTrue(bSucceeded, "bSucceeded");
			}
		});

		// 12:30 to 13:15; it is queued before the 11:30 one, so additions do not arrive in time
		// order.
		final long nCommitmentStartTime1 = AppUtil.parseTime(dateFormat, "2009-03-01 12:30:00");
		executor.execute(new Runnable() {
			public void run() {
				final boolean bSucceeded = scheduleManager.addInternalCommitmentToSchedule(new SimpleInternalCommitment(new TimeImpl(nCommitmentStartTime1).periodOfDuration(new DurationImpl(45 * MINUTES)), ANYWHERE_LOCATION));
				Assert.eqTrue(bSucceeded, "bSucceeded");
			}
		});

		// 11:30 to 12:15, fitting between the first two internal commitments.
		final long nCommitmentStartTime2 = AppUtil.parseTime(dateFormat, "2009-03-01 11:30:00");
		executor.execute(new Runnable() {
			public void run() {
				final boolean bSucceeded = scheduleManager.addInternalCommitmentToSchedule(new SimpleInternalCommitment(new TimeImpl(nCommitmentStartTime2).periodOfDuration(new DurationImpl(45 * MINUTES)), ANYWHERE_LOCATION));
				Assert.eqTrue(bSucceeded, "bSucceeded");
			}
		});

		// With the next two, three one-minute commitments at 14:00, 14:02 and 14:04, each
		// separated by a one-minute gap.
		final long nCommitmentStartTime3 = AppUtil.parseTime(dateFormat, "2009-03-01 14:00:00");
		executor.execute(new Runnable() {
			public void run() {
				final boolean bSucceeded = scheduleManager.addInternalCommitmentToSchedule(new SimpleInternalCommitment(new TimeImpl(nCommitmentStartTime3).periodOfDuration(new DurationImpl(1 * MINUTES)), ANYWHERE_LOCATION));
				Assert.eqTrue(bSucceeded, "bSucceeded");
			}
		});


		final long nCommitmentStartTime4 = AppUtil.parseTime(dateFormat, "2009-03-01 14:02:00");
		executor.execute(new Runnable() {
			public void run() {
				final boolean bSucceeded = scheduleManager.addInternalCommitmentToSchedule(new SimpleInternalCommitment(new TimeImpl(nCommitmentStartTime4).periodOfDuration(new DurationImpl(1 * MINUTES)), ANYWHERE_LOCATION));
				Assert.eqTrue(bSucceeded, "bSucceeded");
			}
		});

		final long nCommitmentStartTime5 = AppUtil.parseTime(dateFormat, "2009-03-01 14:04:00");
		executor.execute(new Runnable() {
			public void run() {
				final boolean bSucceeded = scheduleManager.addInternalCommitmentToSchedule(new SimpleInternalCommitment(new TimeImpl(nCommitmentStartTime5).periodOfDuration(new DurationImpl(1 * MINUTES)), ANYWHERE_LOCATION));
				Assert.eqTrue(bSucceeded, "bSucceeded");
			}
		});

		// External commitment from 10:15 to 11:00, inside the first internal commitment's 10:00 to
		// 11:15 span.
		final long nCommitmentStartTime6 = AppUtil.parseTime(dateFormat, "2009-03-01 10:15:00");
		executor.execute(new Runnable() {
			public void run() {
				scheduleManager.addExternalCommitmentToSchedule(new SimpleExternalCommitment(new TimeImpl(nCommitmentStartTime6).periodOfDuration(new DurationImpl(45 * MINUTES)), ANYWHERE_LOCATION));
				// Result not checked: this commitment overlaps an internal one and may be rejected.
			}
		});


	}
}
