/*
 * Builds one host's managers in the order their constructors need, registers the ones that answer
 * remote queries with the comm proxy, then builds an auction manager and one of two workflow
 * manager implementations from the proxy's queryables. When a UI is requested, the constructor
 * first builds the tab manager and alert glass pane on the Swing event thread and waits for them,
 * because the service manager takes the tab manager as an argument. The frame itself is assembled
 * later on the event thread without waiting. The constructor must run off the event thread;
 * shutdown() disposes most managers and the getters expose some of them.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.auction.AuctionManager;
import edu.dalremex.cse.mobilab.openworkflow.auction.AuctionManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.auction.AuctionParticipationManager;
import edu.dalremex.cse.mobilab.openworkflow.auction.AuctionParticipationManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.auction.TaskBidComparatorImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.CommProxy;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.gcal.CalendarIO;
import edu.dalremex.cse.mobilab.openworkflow.gcal.GoogleCalendar;
import edu.dalremex.cse.mobilab.openworkflow.gcal.ThreadedCalendarIOImpl;
import edu.dalremex.cse.mobilab.openworkflow.gcal.ui.GoogleCalendarTab;
import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TaskAvailabilityManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TaskAvailabilityManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ui.ScheduleTab;
import edu.dalremex.cse.mobilab.openworkflow.service.ExecutionManager;
import edu.dalremex.cse.mobilab.openworkflow.service.ExecutionManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceManager;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.ui.ServicesTab;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.AlertFlashGlassPane;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.SingleLabelTabModel;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.SystemStatusBar;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabManager;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.TimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionPartition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.FragmentManager;
import edu.dalremex.cse.mobilab.openworkflow.workflow.FragmentManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelper;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowManager;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowManagerImpl2;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.EnumerationSearch;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.Search;
import edu.dalremex.cse.mobilab.openworkflow.workflow.construction.Supergraph;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ui.AddProblemTabModel;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Wires together the managers of a single host, registers them with the comm
 * proxy and optionally shows a Swing UI for them.
 */
public class SimpleHost
{
    /**
     * Named values for the boolean constructor arguments: VERSION_1 or VERSION_2 for bVersion,
     * NO_UI or SHOW_UI for bShowUi, FULL_UI or TRIVIAL_UI for bTrivialUi.
     */
    public static final boolean VERSION_1 = false;
    public static final boolean VERSION_2 = true;
    public static final boolean NO_UI = false;
    public static final boolean SHOW_UI = true;
    public static final boolean FULL_UI = false;
    public static final boolean TRIVIAL_UI = true;

    private final FragmentManager m_fragmentManager;
    private final TravelRouteManager m_travelRouteManager;
    private final ServiceManager m_serviceManager;
    private final ExecutionManager m_executionManager;
    private final CurrentLocationManager m_currentLocationManager;
    private final ScheduleManager m_scheduleManager;
    private final AuctionParticipationManager m_auctionParticipationManager;
    private final AuctionManager m_auctionManager;
    private final TaskAvailabilityManager m_taskAvailabilityManager;
    private final WorkflowManager m_workflowManager;
    private final GoogleCalendar m_googleCalendar;
    /**
     * Not final because it is assigned inside the Runnable below, where Java does not allow
     * assigning a final field; it stays null when bShowUi is false, and that null is what the
     * service manager and getTabManager then receive.
     */
    private TabManager m_tabManager;
    private JComponent m_tabManagerComponent;
    private AlertFlashGlassPane m_alertFlashGlassPane;
    
    @SuppressWarnings("unused")
	public SimpleHost(
	    PersistenceProvider persistenceProvider,
	    CommProxy commProxy,
	    SystemTimeProvider systemTimeProvider,
	    TimeNotifier timeNotifier,
	    Executor executor,
	    ThreadChecker threadChecker,
	    Logger logger,
	    HostId hostId,
	    boolean bVersion,
	    boolean bShowUi,
	    boolean bTrivialUi,
	    String sUiTitle,
	    WorkflowAllocationHelper workflowAllocationHelper,
	    ConditionPartition conditionPartition,
	    final Collection<Condition> defaultPreconditions,
	    final Collection<Condition> defaultPostconditions,
	    final Location initialLocation
	)
	{
    	// SwingUtilities.invokeAndWait throws an Error when called from the event dispatch thread,
    	// so the constructor must be invoked from another thread.
    	Assert.isNotAwtThread();
    	
    	if (bShowUi)
    	{
    		try
    		{
    			// Blocks until the event thread has built the tab manager, so m_tabManager is set
    			// before it is handed to the service manager below.
    			SwingUtilities.invokeAndWait(
    				new Runnable()
    				{
    					@Override
    					public void run()
    					{
    				    	// this is why constructing shell on the AWT event thread is a bad idea.
    				    	m_alertFlashGlassPane = new AlertFlashGlassPane();
    				    	// The same glass pane instance is given to the tab manager here and
    				    	// later installed on the frame.
    				    	TabManagerImpl tabManager = new TabManagerImpl(m_alertFlashGlassPane);
    				    	m_tabManagerComponent = tabManager.getComponent();
    				    	m_tabManager = tabManager;
    					}
    				}
    			);
    		}
    		catch(InterruptedException e)
    		{
                // Interruption or a failure inside the Runnable is treated as never expected; the
                // result of exceptionNeverCaught is thrown, and since the constructor declares no
                // checked exceptions it must be unchecked.
                throw Assert.exceptionNeverCaught(e);
    		}
    		catch(InvocationTargetException e)
    		{
    	        throw Assert.exceptionNeverCaught(e);
    		}
    	}
    	
        // One calendar I/O instance is shared by the Google calendar and, in the full UI, by its
        // tab.
        CalendarIO calIO = new ThreadedCalendarIOImpl(logger);
        // Order follows constructor arguments: travel routes before the schedule manager, and the
        // schedule, location and service managers before the execution, auction participation and
        // availability managers that take them.
        m_fragmentManager = new FragmentManagerImpl(persistenceProvider, logger, threadChecker);
        m_travelRouteManager = new TravelRouteManagerImpl(persistenceProvider, hostId, logger, threadChecker);
        // Thread.Factory here is this package's Thread interface, not java.lang.Thread; DEFAULT is
        // a ThreadFactoryImpl.
        m_serviceManager = new ServiceManagerImpl(persistenceProvider, logger, m_tabManager, executor, threadChecker, Thread.Factory.DEFAULT);
        m_currentLocationManager = new CurrentLocationManagerImpl(initialLocation, threadChecker);
        m_scheduleManager = new ScheduleManagerImpl(m_travelRouteManager, initialLocation, threadChecker);
        // The execution data queryable is fetched from the proxy here, before this host's own
        // execution manager is added to it in the registration step below.
        m_executionManager = new ExecutionManagerImpl(hostId, m_scheduleManager, m_currentLocationManager, m_serviceManager, commProxy.getExecutionDataQueryable(), timeNotifier, executor, logger, threadChecker);
        m_auctionParticipationManager = new AuctionParticipationManagerImpl(m_scheduleManager, m_currentLocationManager, m_serviceManager, systemTimeProvider, logger, hostId, threadChecker, executor);
        m_taskAvailabilityManager = new TaskAvailabilityManagerImpl(m_scheduleManager, m_serviceManager, hostId, executor, threadChecker, logger);
        m_googleCalendar = new GoogleCalendar(logger, systemTimeProvider, executor, m_scheduleManager, calIO, m_currentLocationManager);
        // The calendar is started during construction, before any queryables are registered.
        m_googleCalendar.start();
        
        // hook up queryables to our comm proxy...
        commProxy.addFragmentQueryable(m_fragmentManager);
        commProxy.addTaskAvailabilityQueryable(m_taskAvailabilityManager);
        commProxy.addTravelRouteQueryable(m_travelRouteManager);
        commProxy.addWorkflowStatusQueryable(m_executionManager);
        commProxy.addExecutionDataQueryable(m_executionManager);
        commProxy.addAuctionQueryable(m_auctionParticipationManager);
        
     	// The auction and workflow managers are built only after registration, so the queryables
     	// they take from commProxy are requested once this host's own managers have been added.
     	m_auctionManager = new AuctionManagerImpl(commProxy.getAuctionQueryable(), new TaskBidComparatorImpl(), systemTimeProvider, timeNotifier, threadChecker, logger);
    	// bVersion false (VERSION_1) selects WorkflowManagerImpl, which works through the auction
    	// manager; true (VERSION_2) selects WorkflowManagerImpl2, which instead takes the task
    	// availability, travel route and workflow status queryables. The auction manager is
    	// created either way, and each branch assigns the final field exactly once.
    	if (SimpleHost.VERSION_1 == bVersion)
    	{
    		// The search factory builds a new EnumerationSearch with the default depth and
    		// iteration limits for each supergraph it receives; the other branch uses an identical
    		// factory.
    		m_workflowManager = new WorkflowManagerImpl(commProxy.getFragmentQueryable(), m_auctionManager, new Search.Factory() { @Override public Search createSearch(Supergraph supergraph) { return new EnumerationSearch(supergraph, EnumerationSearch.DEFAULT_MAX_DEPTH, EnumerationSearch.DEFAULT_MAX_ITERATIONS); } }, executor, threadChecker, logger);
    	}
    	else
    	{
    		m_workflowManager = new WorkflowManagerImpl2(commProxy.getFragmentQueryable(), commProxy.getTaskAvailabilityQueryable(), commProxy.getTravelRouteQueryable(), commProxy.getWorkflowStatusQueryable(), new Search.Factory() { @Override public Search createSearch(Supergraph supergraph) { return new EnumerationSearch(supergraph, EnumerationSearch.DEFAULT_MAX_DEPTH, EnumerationSearch.DEFAULT_MAX_ITERATIONS); } }, executor, threadChecker, logger);
    	}

    	if (bShowUi)
    	{
	        // Unlike the first block this does not wait, so the constructor can return before the
	        // frame exists or is shown.
	        SwingUtilities.invokeLater(new Runnable()
	        {
	            public void run()
	            {
	    	        // One fixed zone is passed to both the schedule tab and the status bar,
	    	        // regardless of the machine's default time zone.
	    	        TimeZone timeZone = TimeZone.getTimeZone("America/Chicago");

	                // With a trivial UI no tabs are added here, so the window shows only the
	                // status bar above the tab manager's component.
	                if (!bTrivialUi)
	                {
						m_tabManager.addTab(new AddProblemTabModel(executor, m_workflowManager, conditionPartition, defaultPreconditions, defaultPostconditions, workflowAllocationHelper), TabManager.Category.DYNAMIC, TabManager.FocusStyle.BACKGROUND);
	                    // The schedule tab is the only one added with FOREGROUND focus style; the
	                    // problem tab above is the only DYNAMIC one.
	                    m_tabManager.addTab(new ScheduleTab(m_scheduleManager, m_currentLocationManager, m_travelRouteManager, m_tabManager, executor, systemTimeProvider, timeNotifier, threadChecker, timeZone), TabManager.Category.STATIC, TabManager.FocusStyle.FOREGROUND);
	                    m_tabManager.addTab(new SingleLabelTabModel("Gazetteer", "TravelRouteManager"), TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);
	                    m_tabManager.addTab(new ServicesTab(m_serviceManager, executor, threadChecker), TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);
	                    m_tabManager.addTab(new SingleLabelTabModel("Fragments", "FragmentManager"), TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);
	                    m_tabManager.addTab(new GoogleCalendarTab(m_googleCalendar, executor, threadChecker, calIO), TabManager.Category.STATIC, TabManager.FocusStyle.BACKGROUND);
	                }

	                // Two pixels of top padding separate the tab area from the status bar placed
	                // above it.
	                m_tabManagerComponent.setBorder(new EmptyBorder(2, 0, 0, 0));
	                SystemStatusBar systemStatusBar = new SystemStatusBar(m_currentLocationManager, m_travelRouteManager, m_tabManager, executor, systemTimeProvider, timeNotifier, threadChecker, timeZone, hostId);
	                JPanel panel = new JPanel(new BorderLayout());
	                panel.add(systemStatusBar.getComponent(), BorderLayout.NORTH);
	                panel.add(m_tabManagerComponent, BorderLayout.CENTER);
	                JFrame frame = new JFrame(sUiTitle);
	                // Closing the window exits the JVM directly; shutdown() is not invoked from
	                // here.
	                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	                frame.setSize(480, 640);
	                frame.getContentPane().add(panel);
	                // Swing glass panes are hidden by default, so it must be made visible for the
	                // alert pane to paint over the content.
	                frame.setGlassPane(m_alertFlashGlassPane);
	                m_alertFlashGlassPane.setVisible(true);
	                frame.setVisible(true);
	            }
	        });
        }
	}
	
	public void shutdown()
	{
		// Disposes nine managers in this fixed order, starting with the workflow and auction
		// managers; the current-location manager, the calendar and the frame are left as they are.
		m_workflowManager.dispose();
		m_auctionManager.dispose();
		m_taskAvailabilityManager.dispose();
		m_auctionParticipationManager.dispose();
		m_scheduleManager.dispose();
		m_travelRouteManager.dispose();
		m_executionManager.dispose();
		m_serviceManager.dispose();
		m_fragmentManager.dispose();
	}
	
	public WorkflowManager getWorkflowManager()
	{
		return m_workflowManager;
	}
	
	public AuctionManager getAuctionManager()
	{
		return m_auctionManager;
	}

	public ScheduleManager getScheduleManager()
	{
		return m_scheduleManager;
	}

	public GoogleCalendar getGoogleCalendar()
	{
		return m_googleCalendar;
	}

	public TabManager getTabManager()
	{
		// Null when the host was built with bShowUi false.
		return m_tabManager;
	}
}
