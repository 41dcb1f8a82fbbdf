/*
 * Connects this host's workflow services to other hosts over sessions that a network interface
 * manager reports, using the beacon multicast address and port. For each of seven kinds of service
 * it keeps three supports: a local support fed by this host's addXxx calls, a remote support fed
 * by one SessionWrapper per live session, and a combined support that merges the two and is what
 * the getXxx methods return. Calls arriving from another host go through m_localSession, which
 * attaches forwarding listeners to the local supports only and sends their events back as generic
 * updates. SessionWrapper does the reverse, turning this host's subscriptions into generic
 * subscribe calls and decoding updates with message dispatchers. Bids, task allocatables and demo
 * workers are named across the session by long keys from proxy-wide counters, and replies,
 * allocate requests and clear-schedule requests carry those keys back.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.auction.TaskBid;
import edu.dalremex.cse.mobilab.openworkflow.comm.AuctionQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.AuctionQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.CommProxy;
import edu.dalremex.cse.mobilab.openworkflow.comm.DemoControllable;
import edu.dalremex.cse.mobilab.openworkflow.comm.DemoControllableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.ExecutionDataQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.ExecutionDataQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.FragmentQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.FragmentQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.comm.SimpleAuctionQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.SimpleDemoControllableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.SimpleExecutionDataQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.SimpleFragmentQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.SimpleTaskAvailabilityQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.SimpleTravelRouteQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.SimpleWorkflowStatusQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.TaskAvailabilityQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.TaskAvailabilityQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.TravelRouteQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.TravelRouteQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.comm.WorkflowStatusQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.WorkflowStatusQueryableSupport;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationStatus;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TaskAvailability;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;
import edu.dalremex.cse.mobilab.openworkflow.util.ImmediateExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ExecutionDataName;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Fragment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.PartialCondition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowId;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

/**
 * Socket-based proxy for local-host/other-host workflow communication.
 */
public class SocketCommProxy implements CommProxy
{

/**
 * The address to which hosts multicast beacon messages.
 */
public static final InetAddress BEACON_MULTICAST_ADDRESS;

/**
 * The port on which hosts multicast beacon messages.
 */
public static final int BEACON_MULTICAST_PORT = 20000;

static {
  // InetAddress.getByAddress throws UnknownHostException only for an array of illegal length, and
  // a four-byte array is legal, so the catch cannot run. It exists because the exception is
  // checked, and it turns that case into an assertion failure so the static final field is still
  // definitely assigned.
  try {
    BEACON_MULTICAST_ADDRESS = InetAddress.getByAddress(new byte[] { (byte)0xE0, 0x00, 0x00, 0x02 });
    } // end try
  catch ( UnknownHostException ex ) {
    throw Assert.exceptionNeverCaught( ex );
    } // end catch
  } // end static block

/**
 * Executor given to the constructor: the local and remote supports are built on it, and the nested
 * classes post reply notifications, cached-set updates and cancel() work to it as tasks.
 */
private final Executor m_executor;
/**
 * Local supports hold the queryables this host registers through the addXxx methods, and they are
 * the only supports m_localSession subscribes to when another host asks. What this host hears from
 * third hosts is therefore not passed on through those subscriptions.
 */
private final FragmentQueryableSupport m_localFragmentQueryableSupport;
/**
 * Remote supports hold one queryable of each kind per live session: SessionWrapper.start() adds
 * them and SessionWrapper.stop() removes them.
 */
private final FragmentQueryableSupport m_remoteFragmentQueryableSupport;
/**
 * Each combined support has exactly two members, added in the constructor: the local support's
 * queryable first, then the remote support's. The getters hand out only these combined queryables.
 */
private final FragmentQueryableSupport m_combinedFragmentQueryableSupport;
private final TaskAvailabilityQueryableSupport m_localTaskAvailabilityQueryableSupport;
private final TaskAvailabilityQueryableSupport m_remoteTaskAvailabilityQueryableSupport;
private final TaskAvailabilityQueryableSupport m_combinedTaskAvailabilityQueryableSupport;
private final TravelRouteQueryableSupport m_localTravelRouteQueryableSupport;
private final TravelRouteQueryableSupport m_remoteTravelRouteQueryableSupport;
private final TravelRouteQueryableSupport m_combinedTravelRouteQueryableSupport;
private final WorkflowStatusQueryableSupport m_localWorkflowStatusQueryableSupport;
private final WorkflowStatusQueryableSupport m_remoteWorkflowStatusQueryableSupport;
private final WorkflowStatusQueryableSupport m_combinedWorkflowStatusQueryableSupport;
private final AuctionQueryableSupport m_localAuctionQueryableSupport;
private final AuctionQueryableSupport m_remoteAuctionQueryableSupport;
private final AuctionQueryableSupport m_combinedAuctionQueryableSupport;
private final ExecutionDataQueryableSupport m_localExecutionDataQueryableSupport;
private final ExecutionDataQueryableSupport m_remoteExecutionDataQueryableSupport;
private final ExecutionDataQueryableSupport m_combinedExecutionDataQueryableSupport;
private final DemoControllableSupport m_localDemoControllableSupport;
private final DemoControllableSupport m_remoteDemoControllableSupport;
private final DemoControllableSupport m_combinedDemoControllableSupport;
/**
 * Built by the factory from the listener, the local session, the beacon address and port and the
 * logger. It is started at the end of the constructor and stopped by dispose().
 */
private final NetworkInterfaceManager m_networkInterfaceManager;
/**
 * Maps each session reported by the manager to the wrapper built for it, so removeSession can stop
 * the same wrapper that addSession started. Every access synchronizes on the map itself.
 */
private final Map<Session,SessionWrapper> m_sessionToSessionWrapperMap = new LinkedHashMap<Session,SessionWrapper>();

/**
 * Builds the three supports of each kind and links every combined support to its local and remote
 * members before the manager is created and started. Each support a SessionWrapper registers into
 * therefore exists before any session can be reported.
 */
public SocketCommProxy(
  final Executor executor,
  final NetworkInterfaceManager.Factory networkInterfaceManagerFactory
)
{
  // Only executor is checked here; a null factory fails at the create call with a
  // NullPointerException.
  Require.neqNull( executor, "executor" );
  m_executor = executor;
  // The logger is used only by the network interface manager.
  final Logger logger = Logger.getLogger( "SocketCommProxy" );
  m_localFragmentQueryableSupport = new SimpleFragmentQueryableSupport( executor );
  m_remoteFragmentQueryableSupport = new SimpleFragmentQueryableSupport( executor );
  // The combined support gets ImmediateExecutor.INSTANCE instead of executor. Its members, the
  // local and remote queryables, come from supports built on executor. The same three-support
  // pattern is repeated for each of the other six kinds below.
  m_combinedFragmentQueryableSupport = new SimpleFragmentQueryableSupport( ImmediateExecutor.INSTANCE );
  m_combinedFragmentQueryableSupport.addFragmentQueryable( m_localFragmentQueryableSupport.getFragmentQueryable() );
  m_combinedFragmentQueryableSupport.addFragmentQueryable( m_remoteFragmentQueryableSupport.getFragmentQueryable() );
  m_localTaskAvailabilityQueryableSupport = new SimpleTaskAvailabilityQueryableSupport( executor );
  m_remoteTaskAvailabilityQueryableSupport = new SimpleTaskAvailabilityQueryableSupport( executor );
  m_combinedTaskAvailabilityQueryableSupport = new SimpleTaskAvailabilityQueryableSupport( ImmediateExecutor.INSTANCE );
  m_combinedTaskAvailabilityQueryableSupport.addTaskAvailabilityQueryable(
    m_localTaskAvailabilityQueryableSupport.getTaskAvailabilityQueryable()
  );
  m_combinedTaskAvailabilityQueryableSupport.addTaskAvailabilityQueryable(
    m_remoteTaskAvailabilityQueryableSupport.getTaskAvailabilityQueryable()
  );
  m_localTravelRouteQueryableSupport = new SimpleTravelRouteQueryableSupport( executor );
  m_remoteTravelRouteQueryableSupport = new SimpleTravelRouteQueryableSupport( executor );
  m_combinedTravelRouteQueryableSupport = new SimpleTravelRouteQueryableSupport( ImmediateExecutor.INSTANCE );
  m_combinedTravelRouteQueryableSupport.addTravelRouteQueryable(
    m_localTravelRouteQueryableSupport.getTravelRouteQueryable()
  );
  m_combinedTravelRouteQueryableSupport.addTravelRouteQueryable(
    m_remoteTravelRouteQueryableSupport.getTravelRouteQueryable()
  );
  m_localWorkflowStatusQueryableSupport = new SimpleWorkflowStatusQueryableSupport( executor );
  m_remoteWorkflowStatusQueryableSupport = new SimpleWorkflowStatusQueryableSupport( executor );
  m_combinedWorkflowStatusQueryableSupport = new SimpleWorkflowStatusQueryableSupport( ImmediateExecutor.INSTANCE );
  m_combinedWorkflowStatusQueryableSupport.addWorkflowStatusQueryable(
    m_localWorkflowStatusQueryableSupport.getWorkflowStatusQueryable()
  );
  m_combinedWorkflowStatusQueryableSupport.addWorkflowStatusQueryable(
    m_remoteWorkflowStatusQueryableSupport.getWorkflowStatusQueryable()
  );
  m_localAuctionQueryableSupport = new SimpleAuctionQueryableSupport( executor );
  m_remoteAuctionQueryableSupport = new SimpleAuctionQueryableSupport( executor );
  m_combinedAuctionQueryableSupport = new SimpleAuctionQueryableSupport( ImmediateExecutor.INSTANCE );
  m_combinedAuctionQueryableSupport.addAuctionQueryable( m_localAuctionQueryableSupport.getAuctionQueryable() );
  m_combinedAuctionQueryableSupport.addAuctionQueryable( m_remoteAuctionQueryableSupport.getAuctionQueryable() );
  m_localExecutionDataQueryableSupport = new SimpleExecutionDataQueryableSupport( executor );
  m_remoteExecutionDataQueryableSupport = new SimpleExecutionDataQueryableSupport( executor );
  m_combinedExecutionDataQueryableSupport = new SimpleExecutionDataQueryableSupport( ImmediateExecutor.INSTANCE );
  m_combinedExecutionDataQueryableSupport.addExecutionDataQueryable(
    m_localExecutionDataQueryableSupport.getExecutionDataQueryable()
  );
  m_combinedExecutionDataQueryableSupport.addExecutionDataQueryable(
    m_remoteExecutionDataQueryableSupport.getExecutionDataQueryable()
  );
  m_localDemoControllableSupport = new SimpleDemoControllableSupport( executor );
  m_remoteDemoControllableSupport = new SimpleDemoControllableSupport( executor );
  m_combinedDemoControllableSupport = new SimpleDemoControllableSupport( ImmediateExecutor.INSTANCE );
  m_combinedDemoControllableSupport.addDemoControllable( m_localDemoControllableSupport.getDemoControllable() );
  m_combinedDemoControllableSupport.addDemoControllable( m_remoteDemoControllableSupport.getDemoControllable() );
  // m_sessionManagerListener and m_localSession are declared after this constructor. They are
  // instance field initializers, so Java assigns them before the constructor body runs, and
  // neither is null when passed to the factory here.
  m_networkInterfaceManager = networkInterfaceManagerFactory.create(
    m_sessionManagerListener,
    SessionManagerImpl.FACTORY,
    m_localSession,
    BEACON_MULTICAST_ADDRESS,
    BEACON_MULTICAST_PORT,
    logger
  );
  // Started only after every field the listener and local session use has been assigned.
  m_networkInterfaceManager.start();
  } // end ctor

/**
 * Only the network interface manager is stopped here. The supports, the session map and the key
 * maps are left as they are.
 */
public void dispose()
{
  m_networkInterfaceManager.stop();
  } // end dispose()

/**
 * Each getter returns a combined queryable, so one subscription through it covers this host's own
 * sources and the remote support together. No getter hands out a local or remote support directly.
 */
@Override
public FragmentQueryable getFragmentQueryable()
{
  return m_combinedFragmentQueryableSupport.getFragmentQueryable();
  } // end getFragmentQueryable()

@Override
public TaskAvailabilityQueryable getTaskAvailabilityQueryable()
{
  return m_combinedTaskAvailabilityQueryableSupport.getTaskAvailabilityQueryable();
  } // end getTaskAvailabilityQueryable()

@Override
public TravelRouteQueryable getTravelRouteQueryable()
{
  return m_combinedTravelRouteQueryableSupport.getTravelRouteQueryable();
  } // end getTravelRouteQueryable()

@Override
public WorkflowStatusQueryable getWorkflowStatusQueryable()
{
  return m_combinedWorkflowStatusQueryableSupport.getWorkflowStatusQueryable();
  } // end getWorkflowStatusQueryable()

@Override
public AuctionQueryable getAuctionQueryable()
{
  return m_combinedAuctionQueryableSupport.getAuctionQueryable();
  } // end getAuctionQueryable()

@Override
public ExecutionDataQueryable getExecutionDataQueryable()
{
  return m_combinedExecutionDataQueryableSupport.getExecutionDataQueryable();
  } // end getExecutionDataQueryable()

@Override
public DemoControllable getDemoControllable()
{
  return m_combinedDemoControllableSupport.getDemoControllable();
  } // end getDemoControllable()

/**
 * A source added here goes into the local support. That makes it visible through the combined
 * queryable and to other hosts through m_localSession. The null check happens in this method
 * before delegating, and a RequirementFailure from the support is rethrown through
 * adjustForDelegatingMethod(). Every add and remove method below follows this same pattern for its
 * kind.
 */
@Override
public void addFragmentQueryable( final FragmentQueryable fragmentQueryable )
{
  Require.neqNull( fragmentQueryable, "fragmentQueryable" );
  try {
    m_localFragmentQueryableSupport.addFragmentQueryable( fragmentQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end addFragmentQueryable()

/**
 * Takes the source out of the local support only. The remote and combined supports are never
 * changed by the public add and remove methods.
 */
@Override
public void removeFragmentQueryable( final FragmentQueryable fragmentQueryable )
{
  Require.neqNull( fragmentQueryable, "fragmentQueryable" );
  try {
    m_localFragmentQueryableSupport.removeFragmentQueryable( fragmentQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end removeFragmentQueryable()

@Override
public void addTaskAvailabilityQueryable( final TaskAvailabilityQueryable taskAvailabilityQueryable )
{
  Require.neqNull( taskAvailabilityQueryable, "taskAvailabilityQueryable" );
  try {
    m_localTaskAvailabilityQueryableSupport.addTaskAvailabilityQueryable( taskAvailabilityQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end addTaskAvailabilityQueryable()

@Override
public void removeTaskAvailabilityQueryable( final TaskAvailabilityQueryable taskAvailabilityQueryable )
{
  Require.neqNull( taskAvailabilityQueryable, "taskAvailabilityQueryable" );
  try {
    m_localTaskAvailabilityQueryableSupport.removeTaskAvailabilityQueryable( taskAvailabilityQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end removeTaskAvailabilityQueryable()

@Override
public void addTravelRouteQueryable( final TravelRouteQueryable travelRouteQueryable )
{
  Require.neqNull( travelRouteQueryable, "travelRouteQueryable" );
  try {
    m_localTravelRouteQueryableSupport.addTravelRouteQueryable( travelRouteQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end addTravelRouteQueryable()

@Override
public void removeTravelRouteQueryable( final TravelRouteQueryable travelRouteQueryable )
{
  Require.neqNull( travelRouteQueryable, "travelRouteQueryable" );
  try {
    m_localTravelRouteQueryableSupport.removeTravelRouteQueryable( travelRouteQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end removeTravelRouteQueryable()

@Override
public void addWorkflowStatusQueryable( final WorkflowStatusQueryable workflowStatusQueryable )
{
  Require.neqNull( workflowStatusQueryable, "workflowStatusQueryable" );
  try {
    m_localWorkflowStatusQueryableSupport.addWorkflowStatusQueryable( workflowStatusQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end addWorkflowStatusQueryable()

@Override
public void removeWorkflowStatusQueryable( final WorkflowStatusQueryable workflowStatusQueryable )
{
  Require.neqNull( workflowStatusQueryable, "workflowStatusQueryable" );
  try {
    m_localWorkflowStatusQueryableSupport.removeWorkflowStatusQueryable( workflowStatusQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end removeWorkflowStatusQueryable()

@Override
public void addAuctionQueryable( final AuctionQueryable auctionQueryable )
{
  Require.neqNull( auctionQueryable, "auctionQueryable" );
  try {
    m_localAuctionQueryableSupport.addAuctionQueryable( auctionQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end addAuctionQueryable()

@Override
public void removeAuctionQueryable( final AuctionQueryable auctionQueryable )
{
  Require.neqNull( auctionQueryable, "auctionQueryable" );
  try {
    m_localAuctionQueryableSupport.removeAuctionQueryable( auctionQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end removeAuctionQueryable()

@Override
public void addExecutionDataQueryable( final ExecutionDataQueryable executionDataQueryable )
{
  Require.neqNull( executionDataQueryable, "executionDataQueryable" );
  try {
    m_localExecutionDataQueryableSupport.addExecutionDataQueryable( executionDataQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end addExecutionDataQueryable()

@Override
public void removeExecutionDataQueryable( final ExecutionDataQueryable executionDataQueryable )
{
  Require.neqNull( executionDataQueryable, "executionDataQueryable" );
  try {
    m_localExecutionDataQueryableSupport.removeExecutionDataQueryable( executionDataQueryable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end removeExecutionDataQueryable()

/**
 * Demo controllables follow the same local-support pattern. Workers a local controllable reports
 * reach other hosts through MyDemoControllableListener, which gives each worker a key.
 */
@Override
public void addDemoControllable( final DemoControllable demoControllable )
{
  Require.neqNull( demoControllable, "demoControllable" );
  try {
    m_localDemoControllableSupport.addDemoControllable( demoControllable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end addDemoControllable()

@Override
public void removeDemoControllable( final DemoControllable demoControllable )
{
  Require.neqNull( demoControllable, "demoControllable" );
  try {
    m_localDemoControllableSupport.removeDemoControllable( demoControllable );
    } // end try
  catch ( RequirementFailure ex ) {
    throw ex.adjustForDelegatingMethod();
    } // end catch
  } // end removeDemoControllable()

/**
 * Receives session arrivals and departures from the network interface manager. Each session gets
 * one SessionWrapper whose seven queryables join the remote supports while the session lasts.
 */
private final SessionManager.Listener m_sessionManagerListener = new SessionManager.Listener() {
  @Override
  public void addSession( final Session session )
  {
    Require.neqNull( session, "session" );
    // The wrapper is built before the lock is taken. Its constructor only stores the session and
    // creates the task availability queryable.
    final SessionWrapper sessionWrapper = new SessionWrapper( session );
    synchronized ( m_sessionToSessionWrapperMap ) {
      m_sessionToSessionWrapperMap.put( session, sessionWrapper );
      } // end sync
    // start() runs after the map already holds the wrapper and without holding the map lock.
    // Registering the queryables in the remote supports therefore never nests inside that lock.
    sessionWrapper.start();
    } // end addSession()

  @Override
  public void removeSession( final Session session )
  {
    Require.neqNull( session, "session" );
    final SessionWrapper sessionWrapper;
    synchronized ( m_sessionToSessionWrapperMap ) {
      // The entry is removed under the lock, and the wrapper is stopped after the lock is
      // released.
      sessionWrapper = m_sessionToSessionWrapperMap.remove( session );
      } // end sync
    // A session that was never added, or was removed already, yields null here and fails this
    // requirement before stop() is reached.
    Require.neqNull( sessionWrapper, "sessionWrapper" );
    sessionWrapper.stop();
    } // end removeSession()
  };

/**
 * Serves calls another host makes over a session. Each subscribe builds a listener on one local
 * support and returns that listener as the handle. processGenericUnsubscribe later receives the
 * handle and casts it back to the same type. Requests and messages carry keys that this proxy
 * issued earlier.
 */
private final LocalSession m_localSession = new LocalSession()
{
  @Override
  public Object processGenericSubscribe(
    final GenericFilter genericFilter, final Object listenerKey, final Session session
  )
  throws ProtocolException
  {
    // Each branch chooses the local support by filter class and builds a listener that forwards
    // events with session.processGenericUpdate under listenerKey. The payload shape must match the
    // dispatcher on the subscribing side. Here it is a bare Fragment, which
    // FRAGMENT_QUERYABLE_MESSAGE_DISPATCHER casts back.
    if ( genericFilter instanceof FragmentsWithPartialConditionFilter ) {
      final FragmentsWithPartialConditionFilter fragmentsWithPartialConditionFilter =
        (FragmentsWithPartialConditionFilter)genericFilter;
      final FragmentQueryable.Listener fragmentQueryableListener = new FragmentQueryable.Listener() {
        @Override
        public void handleFragment( final Fragment fragment )
        {
          session.processGenericUpdate( listenerKey, fragment );
          } // end handleFragment()
        };
      m_localFragmentQueryableSupport.getFragmentQueryable().subscribeFragmentsWithPartialCondition(
        fragmentsWithPartialConditionFilter.getPartialCondition(), fragmentQueryableListener
      );
      return fragmentQueryableListener;
      } // end if
    else if ( genericFilter instanceof TaskAvailabilityFilter ) {
      final TaskAvailabilityFilter taskAvailabilityFilter = (TaskAvailabilityFilter)genericFilter;
      final TaskAvailabilityQueryable.TaskAvailabilityListener taskAvailabilityListener =
        new TaskAvailabilityQueryable.TaskAvailabilityListener() {
        @Override
        public void updateTaskAvailability(
          final Set<TaskAvailability> oldTaskAvailabilities, final Set<TaskAvailability> newTaskAvailabilities
        )
        {
          // Old and new sets travel as a two-element array, old at index 0 and new at index 1. The
          // dispatcher in MyTaskAvailabilityQueryable.subscribeTaskAvailability reads them back in
          // that order.
          session.processGenericUpdate( listenerKey, new Object[] { oldTaskAvailabilities, newTaskAvailabilities } );
          } // end updateTaskAvailability()
        };
      m_localTaskAvailabilityQueryableSupport.getTaskAvailabilityQueryable().subscribeTaskAvailability(
        taskAvailabilityFilter.getTask(), taskAvailabilityListener
      );
      return taskAvailabilityListener;
      } // end else if
    else if ( genericFilter instanceof TaskAllocatablesFilter ) {
      // Allocatables get a keyed listener rather than a plain forwarder, because the other host
      // must later name each allocatable in allocate requests. The filter carries no data, so no
      // cast is needed.
      final TaskAvailabilityQueryable.TaskAllocatableListener taskAllocatableListener = new MyTaskAllocatableListener(
        session, listenerKey
      );
      m_localTaskAvailabilityQueryableSupport.getTaskAvailabilityQueryable().subscribeTaskAllocatables(
        taskAllocatableListener
      );
      return taskAllocatableListener;
      } // end else if
    else if ( genericFilter instanceof TravelRoutesFilter ) {
      final TravelRoutesFilter travelRoutesFilter = (TravelRoutesFilter)genericFilter;
      final TravelRouteQueryable.Listener travelRouteQueryableListener = new TravelRouteQueryable.Listener() {
        @Override
        public void updateTravelRoutes(
          final Set<TravelRoute> oldTravelRoutes, final Set<TravelRoute> newTravelRoutes
        )
        {
          // Same two-element layout as task availability, read by
          // TRAVEL_ROUTE_QUERYABLE_MESSAGE_DISPATCHER: old routes at index 0, new routes at index
          // 1.
          session.processGenericUpdate( listenerKey, new Object[] { oldTravelRoutes, newTravelRoutes } );
          } // end updateTravelRoutes()
        };
      m_localTravelRouteQueryableSupport.getTravelRouteQueryable().subscribeTravelRoutes(
        travelRoutesFilter.getHostId(), travelRouteQueryableListener
      );
      return travelRouteQueryableListener;
      } // end else if
    else if ( genericFilter instanceof WorkflowStatusFilter ) {
      final WorkflowStatusFilter workflowStatusFilter = (WorkflowStatusFilter)genericFilter;
      final WorkflowStatusQueryable.Listener workflowStatusQueryableListener = new WorkflowStatusQueryable.Listener() {
        @Override
        public void updateWorkflowStatus(
          final HostId refreshHostId,
          final Set<ServiceInvocationStatus> oldServiceInvocationStatuses,
          final Set<ServiceInvocationStatus> newServiceInvocationStatuses
        )
        {
          // Three-element array: refresh host id, old statuses, new statuses.
          // WORKFLOW_STATUS_QUERYABLE_MESSAGE_DISPATCHER unpacks it at indexes 0, 1 and 2.
          session.processGenericUpdate(
            listenerKey,
            new Object[] { refreshHostId, oldServiceInvocationStatuses, newServiceInvocationStatuses }
          );
          } // end updateWorkflowStatus()
        };
      m_localWorkflowStatusQueryableSupport.getWorkflowStatusQueryable().subscribeWorkflowStatus(
        workflowStatusFilter.getWorkflowId(), workflowStatusQueryableListener
      );
      return workflowStatusQueryableListener;
      } // end else if
    else if ( genericFilter instanceof SolicitingBidsFilter ) {
      final SolicitingBidsFilter solicitingBidsFilter = (SolicitingBidsFilter)genericFilter;
      // Bids get a keyed listener, because the soliciting host answers each bid later with an
      // AuctionBidReply naming its bidder key. That reply arrives through processGenericMessage,
      // not through this subscription.
      final AuctionQueryable.Listener auctionQueryableListener = new MyAuctionQueryableListener(
        session, listenerKey
      );
      m_localAuctionQueryableSupport.getAuctionQueryable().startSolicitingBids(
        solicitingBidsFilter.getTask(), auctionQueryableListener
      );
      return auctionQueryableListener;
      } // end else if
    else if ( genericFilter instanceof ExecutionDataNameFilter ) {
      final ExecutionDataNameFilter executionDataNameFilter = (ExecutionDataNameFilter)genericFilter;
      final ExecutionDataQueryable.Listener executionDataQueryableListener = new ExecutionDataQueryable.Listener() {
        @Override
        public void handleData( final ExecutionDataName executionDataName, final Object data )
        {
          // Only the data is sent, not the name. EXECUTION_DATA_QUERYABLE_MESSAGE_DISPATCHER takes
          // the name back from the filter on the subscribing side.
          session.processGenericUpdate( listenerKey, data );
          } // end handleData()
        };
      m_localExecutionDataQueryableSupport.getExecutionDataQueryable().subscribeData(
        executionDataNameFilter.getExecutionDataName(), executionDataQueryableListener
      );
      return executionDataQueryableListener;
      } // end else if
    else if ( genericFilter instanceof DemoWorkerFilter ) {
      // Demo workers get a keyed listener, so clear-schedule requests from the other host can name
      // a worker by key.
      final DemoControllable.Listener demoControllableListener = new MyDemoControllableListener( session, listenerKey );
      m_localDemoControllableSupport.getDemoControllable().subscribeDemoWorkers( demoControllableListener );
      return demoControllableListener;
      } // end else if
    else
      throw new ProtocolException( "Unknown subscription type \"" + genericFilter.getClass() + "\"." );
    } // end processGenericSubscribe()

  @Override
  public void processGenericRefresh( final GenericFilter genericFilter, final Object listener )
  {
    // This proxy never expects a refresh call, and reaching this line fails an assertion.
    Assert.statementNeverExecuted();
    } // end processGenericRefresh()

  @Override
  public void processGenericUnsubscribe( final GenericFilter genericFilter, final Object listener )
  {
    // Each branch casts listener back to the type its subscribe branch returned and removes it
    // from the same local support, using the value carried by the filter. An unknown filter class
    // fails an assertion here, while the subscribe path answers one with a ProtocolException.
    if ( genericFilter instanceof FragmentsWithPartialConditionFilter ) {
      final FragmentsWithPartialConditionFilter fragmentsWithPartialConditionFilter =
        (FragmentsWithPartialConditionFilter)genericFilter;
      final FragmentQueryable.Listener fragmentQueryableListener = (FragmentQueryable.Listener)listener;
      m_localFragmentQueryableSupport.getFragmentQueryable().unsubscribeFragmentsWithPartialCondition(
        fragmentsWithPartialConditionFilter.getPartialCondition(), fragmentQueryableListener
      );
      } // end if
    else if ( genericFilter instanceof TaskAvailabilityFilter ) {
      final TaskAvailabilityFilter taskAvailabilityFilter = (TaskAvailabilityFilter)genericFilter;
      final TaskAvailabilityQueryable.TaskAvailabilityListener taskAvailabilityListener =
        (TaskAvailabilityQueryable.TaskAvailabilityListener)listener;
      m_localTaskAvailabilityQueryableSupport.getTaskAvailabilityQueryable().unsubscribeTaskAvailability(
        taskAvailabilityFilter.getTask(), taskAvailabilityListener
      );
      } // end else if
    else if ( genericFilter instanceof TaskAllocatablesFilter ) {
      // cancel() runs before the unsubscribe. From then on, allocatables reported to this listener
      // get no key, and keys already issued no longer resolve in processGenericRequest.
      final MyTaskAllocatableListener myTaskAllocatableListener = (MyTaskAllocatableListener)listener;
      myTaskAllocatableListener.cancel();
      m_localTaskAvailabilityQueryableSupport.getTaskAvailabilityQueryable().unsubscribeTaskAllocatables(
        myTaskAllocatableListener
      );
      } // end else if
    else if ( genericFilter instanceof TravelRoutesFilter ) {
      final TravelRoutesFilter travelRoutesFilter = (TravelRoutesFilter)genericFilter;
      final TravelRouteQueryable.Listener travelRouteQueryableListener = (TravelRouteQueryable.Listener)listener;
      m_localTravelRouteQueryableSupport.getTravelRouteQueryable().unsubscribeTravelRoutes(
        travelRoutesFilter.getHostId(), travelRouteQueryableListener
      );
      } // end else if
    else if ( genericFilter instanceof WorkflowStatusFilter ) {
      final WorkflowStatusFilter workflowStatusFilter = (WorkflowStatusFilter)genericFilter;
      final WorkflowStatusQueryable.Listener workflowStatusQueryableListener =
        (WorkflowStatusQueryable.Listener)listener;
      m_localWorkflowStatusQueryableSupport.getWorkflowStatusQueryable().unsubscribeWorkflowStatus(
        workflowStatusFilter.getWorkflowId(), workflowStatusQueryableListener
      );
      } // end else if
    else if ( genericFilter instanceof SolicitingBidsFilter ) {
      final SolicitingBidsFilter solicitingBidsFilter = (SolicitingBidsFilter)genericFilter;
      final MyAuctionQueryableListener myAuctionQueryableListener = (MyAuctionQueryableListener)listener;
      // cancel() withdraws this listener's bidder keys and rejects every bid still waiting for an
      // answer. Only then is the auction subscription on the local support stopped.
      myAuctionQueryableListener.cancel();
      m_localAuctionQueryableSupport.getAuctionQueryable().stopSolicitingBids(
        solicitingBidsFilter.getTask(), myAuctionQueryableListener
      );
      } // end else if
    else if ( genericFilter instanceof ExecutionDataNameFilter ) {
      final ExecutionDataNameFilter executionDataNameFilter = (ExecutionDataNameFilter)genericFilter;
      final ExecutionDataQueryable.Listener executionDataQueryableListener =
        (ExecutionDataQueryable.Listener)listener;
      m_localExecutionDataQueryableSupport.getExecutionDataQueryable().unsubscribeData(
        executionDataNameFilter.getExecutionDataName(), executionDataQueryableListener
      );
      } // end else if
    else if ( genericFilter instanceof DemoWorkerFilter ) {
      final MyDemoControllableListener myDemoControllableListener = (MyDemoControllableListener)listener;
      // As with allocatables, the worker keys are withdrawn first, so a clear-schedule request
      // arriving afterwards gets a ProtocolException instead of reaching a worker.
      myDemoControllableListener.cancel();
      m_localDemoControllableSupport.getDemoControllable().unsubscribeDemoWorkers( myDemoControllableListener );
      } // end else if
    else
      throw Assert.valueNeverOccurs( genericFilter.getClass(), "genericFilter.getClass()" );
    } // end processGenericUnsubscribe()

  // Handles keyed operations from another host. The request type picks the operation, and
  // parameter 0 is a key issued by this proxy in addWorker or addTaskAllocatable. The shared map
  // under its lock turns that key into the listener that issued it, and that listener finds the
  // local object.
  @Override
  public void processGenericRequest(
    final GenericRequest genericRequest, final Session session
  )
  throws ProtocolException
  {
    if ( RequestTypes.DEMO_CONTROLLABLE_CLEAR_SCHEDULE == genericRequest.getRequestType() ) {
      // validateParameters checks the parameter array against the expected classes before the
      // casts below run. For a clear-schedule request the array is a single Long worker key.
      SessionUtil.validateParameters( genericRequest.getParameters(), new Class[] { Long.class } );
      final Long workerKey = (Long)genericRequest.getParameters()[0];
      final MyDemoControllableListener myDemoControllableListener;
      synchronized ( m_workerKeyToMyDemoControllableListenerMap ) {
        myDemoControllableListener = m_workerKeyToMyDemoControllableListenerMap.get( workerKey );
        } // end sync
      // A key with no entry, because its worker was removed or its subscription cancelled, is
      // reported to the session as a ProtocolException.
      if ( null == myDemoControllableListener )
        throw new ProtocolException(
          "Got clear schedule request for worker key " + workerKey + ", but there is no corresponding worker."
        );
      myDemoControllableListener.clearSchedule(
        workerKey,
        new ReplyListener<Nothing>() {
          @Override
          public void replyNotification( final ReplyStatus replyStatus, final Object replyDetail, final Object extra )
          {
            // The reply is not sent from the thread delivering the notification. It is posted to
            // m_executor and tagged with the request's own key, so the other host can match it to
            // the request.
            m_executor.execute( new Runnable() {
              @Override
              public void run()
              {
                session.processGenericReply( replyStatus, replyDetail, genericRequest.getKey() );
                } // end run()
              } );
            } // end replyNotification()
          },
        null
      );
      } // end if
    else if ( RequestTypes.TASK_ALLOCATABLE_ALLOCATE == genericRequest.getRequestType() ) {
      SessionUtil.validateParameters(
        genericRequest.getParameters(), new Class[] { Long.class, AllocatableTask.class }
      );
      // Index 0 is the Long key issued by MyTaskAllocatableListener.addTaskAllocatable, and index
      // 1 is the task to allocate. This matches the array built by the TaskAllocatable proxy in
      // MyTaskAvailabilityQueryable.subscribeTaskAllocatables.
      final Long taskAllocatableKey = (Long)genericRequest.getParameters()[0];
      final AllocatableTask allocatableTask = (AllocatableTask)genericRequest.getParameters()[1];
      final MyTaskAllocatableListener myTaskAllocatableListener;
      synchronized ( m_taskAllocatableKeyToMyTaskAllocatableListenerMap ) {
        myTaskAllocatableListener = m_taskAllocatableKeyToMyTaskAllocatableListenerMap.get( taskAllocatableKey );
        } // end sync
      // As with clear schedule, a key that has been removed or cancelled becomes a
      // ProtocolException.
      if ( null == myTaskAllocatableListener )
        throw new ProtocolException(
          "Got allocate request for taskAllocatable key " + taskAllocatableKey + ", but there is no corresponding " +
          "taskAllocatable."
        );
      // The reply travels the same way as for clear schedule: posted to m_executor, then passed to
      // session.processGenericReply under the request key.
      myTaskAllocatableListener.allocate(
        taskAllocatableKey,
        allocatableTask,
        new ReplyListener<Nothing>() {
          @Override
          public void replyNotification( final ReplyStatus replyStatus, final Object replyDetail, final Object extra )
          {
            m_executor.execute( new Runnable() {
              @Override
              public void run()
              {
                session.processGenericReply( replyStatus, replyDetail, genericRequest.getKey() );
                } // end run()
              } );
            } // end replyNotification()
          },
        null
      );
      } // end else if
    else
      throw new ProtocolException( "Unknown request type " + genericRequest.getRequestType() + "." );
    } // end processGenericRequest()

  @Override
  public void processGenericMessage( final Object message ) throws ProtocolException
  {
    if ( message instanceof AuctionBidReply ) {
      final AuctionBidReply auctionBidReply = (AuctionBidReply)message;
      final MyAuctionQueryableListener myAuctionQueryableListener;
      synchronized ( m_bidderKeyToMyAuctionQueryableBidderMap ) {
        // The entry is removed, not read, so each bidder key is answered once.
        myAuctionQueryableListener = m_bidderKeyToMyAuctionQueryableBidderMap.remove( auctionBidReply.m_nBidderKey );
        } // end sync
      // No entry: the reply crossed the end of the auction, and cancel() has already rejected
      // its bid locally, so the reply is dropped and the session carries on.
      if ( null != myAuctionQueryableListener )
        myAuctionQueryableListener.processAuctionBidReply( auctionBidReply );
      } // end if
    else
      throw new ProtocolException( "Unknown generic message \"" + message + "\"." );
    } // end processGenericMessage()
  };

/**
 * Presents one session's remote host as seven queryables. Each turns a subscribe or unsubscribe
 * from this host into a generic call on the session, using a filter built from the arguments and a
 * dispatcher that decodes incoming updates for the listener. start() adds all seven to the remote
 * supports, and stop() removes them after cancelling the cached task availability state.
 */
class SessionWrapper
{
  final Session m_session;
  /**
   * The listener object itself is the handle passed to the session, and the shared
   * FRAGMENT_QUERYABLE_MESSAGE_DISPATCHER casts it back on each update. Unsubscribe builds an
   * equal filter from the same condition.
   */
  private final FragmentQueryable m_fragmentQueryable = new FragmentQueryable() {
    @Override
    public void subscribeFragmentsWithPartialCondition(
      final PartialCondition partialCondition, final FragmentQueryable.Listener listener
    )
    {
      try {
        m_session.processGenericSubscribe(
          new FragmentsWithPartialConditionFilter( partialCondition ),
          listener,
          FRAGMENT_QUERYABLE_MESSAGE_DISPATCHER
        );
        } // end try
      catch ( final ProtocolException ex ) {
        // A ProtocolException from the session is not declared by this method. It is rethrown
        // through Require.exceptionNeverCaught, as in every subscribe method of this wrapper.
        throw Require.exceptionNeverCaught( ex );
        } // end catch
      } // end subscribeFragmentsWithPartialCondition()

    @Override
    public void unsubscribeFragmentsWithPartialCondition(
      final PartialCondition partialCondition, final FragmentQueryable.Listener listener
    )
    {
      m_session.processGenericUnsubscribe(
        new FragmentsWithPartialConditionFilter( partialCondition ),
        listener
      );
      } // end unsubscribeFragmentsWithPartialCondition()
    };
  /**
   * Task availability keeps more state than the other kinds, namely a cache of what the remote
   * host has reported. It is a named class, built in the constructor from this wrapper's session.
   */
  private final MyTaskAvailabilityQueryable m_myTaskAvailabilityQueryable;
  /**
   * Travel routes use the stateless shared dispatcher; the filter carries the host id, and
   * unsubscribe rebuilds an equal filter from it.
   */
  private final TravelRouteQueryable m_travelRouteQueryable = new TravelRouteQueryable() {
    @Override
    public void subscribeTravelRoutes( final HostId hostId, final Listener listener )
    {
      try {
        m_session.processGenericSubscribe(
          new TravelRoutesFilter( hostId ),
          listener,
          TRAVEL_ROUTE_QUERYABLE_MESSAGE_DISPATCHER
        );
        } // end try
      catch ( final ProtocolException ex ) {
        throw Require.exceptionNeverCaught( ex );
        } // end catch
      } // end subscribeTravelRoutes()

    @Override
    public void unsubscribeTravelRoutes( final HostId hostId, final Listener listener )
    {
      m_session.processGenericUnsubscribe( new TravelRoutesFilter( hostId ), listener );
      } // end unsubscribeTravelRoutes()
    };
  /**
   * Workflow status likewise uses a shared stateless dispatcher, with the workflow id as the only
   * filter field.
   */
  private final WorkflowStatusQueryable m_workflowStatusQueryable = new WorkflowStatusQueryable() {
    @Override
    public void subscribeWorkflowStatus( final WorkflowId workflowId, final Listener listener )
    {
      try {
        m_session.processGenericSubscribe(
          new WorkflowStatusFilter( workflowId ),
          listener,
          WORKFLOW_STATUS_QUERYABLE_MESSAGE_DISPATCHER
        );
        } // end try
      catch ( final ProtocolException ex ) {
        throw Require.exceptionNeverCaught( ex );
        } // end catch
      } // end subscribeWorkflowStatus()

    @Override
    public void unsubscribeWorkflowStatus( final WorkflowId workflowId, final Listener listener )
    {
      m_session.processGenericUnsubscribe( new WorkflowStatusFilter( workflowId ), listener );
      } // end unsubscribeWorkflowStatus()
    };
  /**
   * Bidding needs a new dispatcher for each startSolicitingBids call, because the Bidder objects
   * it creates call this wrapper's session.
   */
  private final AuctionQueryable m_auctionQueryable = new AuctionQueryable() {
    @Override
    public void startSolicitingBids(
      final AllocatableTask allocatableTask,
      final Listener listener
    )
    {
      try {
        m_session.processGenericSubscribe(
          new SolicitingBidsFilter( allocatableTask ),
          listener,
          new Session.MessageDispatcher() {
            // Decodes the two update types the other host's MyAuctionQueryableListener sends. Any
            // other message is answered with a ProtocolException.
            @Override
            @SuppressWarnings( "unchecked" )
            public void processGenericUpdate( final GenericFilter genericFilter, final Object _listener, final Object message )
            throws ProtocolException
            {
              // Each bid gets a fresh Bidder whose answers go back as an AuctionBidReply with the
              // key from the update. For key 7, confirmBid sends AuctionBidReply(7, SUCCEEDED) and
              // rejectBid sends AuctionBidReply(7, DENIED). The other host routes that reply in
              // its processGenericMessage.
              if ( message instanceof HandleBidAuctionUpdate ) {
                final HandleBidAuctionUpdate handleBidAuctionUpdate = (HandleBidAuctionUpdate)message;
                ((AuctionQueryable.Listener)_listener).handleBid(
                  new AuctionQueryable.Bidder() {
                    @Override
                    public void confirmBid()
                    {
                      m_session.processGenericMessage(
                        new AuctionBidReply( handleBidAuctionUpdate.m_nBidderKey, ReplyStatus.SUCCEEDED )
                      );
                      } // end confirmBid()

                    @Override
                    public void rejectBid()
                    {
                      m_session.processGenericMessage(
                        new AuctionBidReply( handleBidAuctionUpdate.m_nBidderKey, ReplyStatus.DENIED )
                      );
                      } // end rejectBid()
                    },
                  handleBidAuctionUpdate.m_taskBid
                );
                } // end if
              else if ( message instanceof UpdateBidDeadlineAuctionUpdate ) {
                // The host id and deadline are passed to the listener unchanged, with no key
                // involved.
                final UpdateBidDeadlineAuctionUpdate updateBidDeadlineAuctionUpdate =
                  (UpdateBidDeadlineAuctionUpdate)message;
                ((AuctionQueryable.Listener)_listener ).updateBidDeadline(
                  updateBidDeadlineAuctionUpdate.m_hostId, updateBidDeadlineAuctionUpdate.m_deadline
                );
                } // end else if
              else
                throw new ProtocolException( "Unknown update for auction queryable: " + message );
              } // end processGenericUpdate()
            }
          );
        } // end try
      catch ( final ProtocolException ex ) {
        throw Require.exceptionNeverCaught( ex );
        } // end catch
      } // end startSolicitingBids()

    @Override
    public void stopSolicitingBids(
      final AllocatableTask allocatableTask,
      final Listener listener
    )
    {
      // Stopping rebuilds an equal SolicitingBidsFilter from the same task; the other host then
      // cancels its keyed listener before stopping the local auction.
      m_session.processGenericUnsubscribe( new SolicitingBidsFilter( allocatableTask ), listener );
      } // end stopSolicitingBids()
    };
  /**
   * Execution data uses the shared EXECUTION_DATA_QUERYABLE_MESSAGE_DISPATCHER, which takes the
   * name from the filter because only the data is sent.
   */
  private final ExecutionDataQueryable m_executionDataQueryable = new ExecutionDataQueryable() {
    @Override
    public void subscribeData( final ExecutionDataName executionDataName, final Listener listener )
    {
      try {
        m_session.processGenericSubscribe(
          new ExecutionDataNameFilter( executionDataName ),
          listener,
          EXECUTION_DATA_QUERYABLE_MESSAGE_DISPATCHER
        );
        } // end try
      catch ( final ProtocolException ex ) {
        throw Require.exceptionNeverCaught( ex );
        } // end catch
      } // end subscribeData()

    @Override
    public void unsubscribeData( final ExecutionDataName executionDataName, final Listener listener )
    {
      m_session.processGenericUnsubscribe( new ExecutionDataNameFilter( executionDataName ), listener );
      } // end unsubscribeData()

    @Override
    public void declareData( final ExecutionDataName executionDataName )
    {
      // Nothing is sent: as in SessionExecutionDataQueryable, declaring data needs no message.
      } // end declareData()
    };

  /**
   * Demo workers need a dispatcher per subscription, since each one keeps its own map of worker
   * proxies.
   */
  private final DemoControllable m_demoControllable = new DemoControllable() {
    @Override
    public void subscribeDemoWorkers( final Listener listener )
    {
      try {
        // The dispatcher turns each AddWorkerUpdate into a local Worker proxy and each
        // RemoveWorkerUpdate into removal of that same proxy.
        final Session.MessageDispatcher dispatcher = new Session.MessageDispatcher() {
          // Map from the remote host's worker key to the proxy built for it, local to this
          // subscription. A RemoveWorkerUpdate therefore yields the same object the listener got
          // in addWorker.
          Map<Long,DemoControllable.Worker> m_workerKeyToWorkerMap = new LinkedHashMap<Long, DemoControllable.Worker>();

          @Override
          public void processGenericUpdate( final GenericFilter genericFilter, final Object _listener, final Object message )
          throws ProtocolException
          {
            if ( message instanceof AddWorkerUpdate ) {
              final AddWorkerUpdate addWorkerUpdate = (AddWorkerUpdate)message;
              final DemoControllable.Worker worker = new DemoControllable.Worker() {
                @Override
                public void clearSchedule( final ReplyListener<Nothing> replyListener, final Object extra )
                {
                  try {
                    // A clear-schedule call becomes a generic request naming the remote worker
                    // key. Its reply is posted to m_executor before it reaches the caller's
                    // listener, carrying the caller's extra.
                    m_session.processGenericRequest(
                      RequestTypes.DEMO_CONTROLLABLE_CLEAR_SCHEDULE,
                      new Object[] { addWorkerUpdate.m_nWorkerKey },
                      new ReplyListener<Object>() {
                        @Override
                        public void replyNotification( final ReplyStatus replyStatus, final Object replyDetail, final Object extra )
                        {
                          m_executor.execute( new Runnable() {
                            @Override
                            public void run()
                            {
                              replyListener.replyNotification( replyStatus, replyDetail, extra );
                              } // end run()
                            } );
                          } // end replyNotification()
                        },
                      extra
                    );
                    } // end try
                  catch ( final ProtocolException ex ) {
                    // If sending fails, the caller's listener is told at once, on this thread,
                    // with DENIED and the exception as the detail.
                    replyListener.replyNotification( ReplyStatus.DENIED, ex, extra );
                    } // end catch
                  } // end clearSchedule()
                };
              // The proxy is keyed before the listener sees it, so a remove that follows at once
              // can find it.
              m_workerKeyToWorkerMap.put( addWorkerUpdate.m_nWorkerKey, worker );
              ((DemoControllable.Listener)_listener).addWorker( worker );
              } // end if
            else if ( message instanceof RemoveWorkerUpdate ) {
              final RemoveWorkerUpdate removeWorkerUpdate = (RemoveWorkerUpdate)message;
              // A remove for a key this subscription never added fails the assertion below.
              final DemoControllable.Worker worker = m_workerKeyToWorkerMap.remove( removeWorkerUpdate.m_nWorkerKey );
              Assert.neqNull( worker, "worker" );
              ((DemoControllable.Listener)_listener).removeWorker( worker );
              } // end else if
            else
              throw new ProtocolException( "Unknown update for demo controllable listener: " + message );
            } // end processGenericUpdate()
          };
        m_session.processGenericSubscribe( new DemoWorkerFilter(), listener, dispatcher );
        } // end try
      catch ( final ProtocolException ex ) {
        throw Require.exceptionNeverCaught( ex );
        } // end catch
      } // end subscribeDemoWorkers()

    @Override
    public void unsubscribeDemoWorkers( final Listener listener )
    {
      m_session.processGenericUnsubscribe( new DemoWorkerFilter(), listener );
      } // end unsubscribeDemoWorkers()
    };

  /**
   * Only the session is stored here. Nothing reaches the supports until start() runs.
   */
  public SessionWrapper( final Session session )
  {
    Require.neqNull( session, "session" );
    m_session = session;
    m_myTaskAvailabilityQueryable = new MyTaskAvailabilityQueryable( m_session );
    } // end ctor

  /**
   * After this, each queryable is a member of a remote support and so of the combined queryable
   * the getters return.
   */
  public void start()
  {
    m_remoteFragmentQueryableSupport.addFragmentQueryable( m_fragmentQueryable );
    m_remoteTaskAvailabilityQueryableSupport.addTaskAvailabilityQueryable( m_myTaskAvailabilityQueryable );
    m_remoteTravelRouteQueryableSupport.addTravelRouteQueryable( m_travelRouteQueryable );
    m_remoteWorkflowStatusQueryableSupport.addWorkflowStatusQueryable( m_workflowStatusQueryable );
    m_remoteAuctionQueryableSupport.addAuctionQueryable( m_auctionQueryable );
    m_remoteExecutionDataQueryableSupport.addExecutionDataQueryable( m_executionDataQueryable );
    m_remoteDemoControllableSupport.addDemoControllable( m_demoControllable );
    } // end start()

  /**
   * The order matters: the cache replay is queued before any queryable leaves its support.
   */
  public void stop()
  {
    // cancel() queues on m_executor the reporting of every cached availability as removed and of
    // every cached allocatable as gone, so local listeners drop what this remote host contributed.
    m_myTaskAvailabilityQueryable.cancel();
    m_remoteFragmentQueryableSupport.removeFragmentQueryable( m_fragmentQueryable );
    m_remoteTaskAvailabilityQueryableSupport.removeTaskAvailabilityQueryable( m_myTaskAvailabilityQueryable );
    m_remoteTravelRouteQueryableSupport.removeTravelRouteQueryable( m_travelRouteQueryable );
    m_remoteWorkflowStatusQueryableSupport.removeWorkflowStatusQueryable( m_workflowStatusQueryable );
    m_remoteAuctionQueryableSupport.removeAuctionQueryable( m_auctionQueryable );
    m_remoteExecutionDataQueryableSupport.removeExecutionDataQueryable( m_executionDataQueryable );
    m_remoteDemoControllableSupport.removeDemoControllable( m_demoControllable );
    } // end stop()
  }; // end class SessionWrapper

/**
 * Stateless and shared by every session. The message is the Fragment forwarded by the fragment
 * listener in m_localSession.
 */
private static final Session.MessageDispatcher FRAGMENT_QUERYABLE_MESSAGE_DISPATCHER =
  new Session.MessageDispatcher() {
    @Override
    @SuppressWarnings( "unchecked" )
    public void processGenericUpdate( final GenericFilter genericFilter, final Object listener, final Object message )
    throws ProtocolException
    {
      ((FragmentQueryable.Listener)listener).handleFragment( (Fragment)message );
      } // end processGenericUpdate()
    };

/**
 * Identifies a fragment subscription by its partial condition. Equality requires the same class
 * and an equal condition, so the filter rebuilt in unsubscribe equals the one sent at subscribe
 * time. A filter of another class never matches, even if its field is equal.
 */
private static class FragmentsWithPartialConditionFilter implements GenericFilter, Serializable
{
  private final PartialCondition m_partialCondition;

  public FragmentsWithPartialConditionFilter( final PartialCondition partialCondition )
  {
    Require.neqNull( partialCondition, "partialCondition" );
    m_partialCondition = partialCondition;
    } // end ctor

  public PartialCondition getPartialCondition()
  {
    return m_partialCondition;
    } // end getPartialCondition()

  @Override
  public boolean equals( final Object that )
  {
    if ( this == that )
      return true;
    if ( null == that || getClass() != that.getClass() )
      return false;
    final FragmentsWithPartialConditionFilter fragmentsWithPartialConditionFilter = (FragmentsWithPartialConditionFilter)that;
    if ( ! m_partialCondition.equals( fragmentsWithPartialConditionFilter.m_partialCondition ) )
      return false;
    return true;
    } // end equals()

  @Override
  public int hashCode()
  {
    // Built from the condition alone, which keeps it consistent with equals.
    return m_partialCondition.hashCode();
    } // end hashCode()
  }; // end class FragmentsWithPartialConditionFilter

/**
 * Filter for listening to task availability.
 */
private static class TaskAvailabilityFilter implements GenericFilter, Serializable
{
  private final Task m_task;

  public TaskAvailabilityFilter( final Task task )
  {
    Require.neqNull( task, "task" );
    m_task = task;
    } // end ctor

  public Task getTask()
  {
    return m_task;
    } // end getTask()

  /**
   * Equal when both are TaskAvailabilityFilter with equal tasks; hashCode likewise uses only the
   * task.
   */
  @Override
  public boolean equals( final Object that )
  {
    if ( this == that )
      return true;
    if ( null == that || getClass() != that.getClass() )
      return false;
    final TaskAvailabilityFilter taskAvailabilityFilter = (TaskAvailabilityFilter)that;
    if ( ! m_task.equals( taskAvailabilityFilter.m_task ) )
      return false;
    return true;
    } // end equals()

  @Override
  public int hashCode()
  {
    return m_task.hashCode();
    } // end hashCode()
  }; // end class TaskAvailabilityFilter

/**
 * Support class for queryable task availability on other hosts.
 */
private class MyTaskAvailabilityQueryable implements TaskAvailabilityQueryable
{
  /**
   * Per subscription, keyed by the task and listener pair, holds the availabilities the remote
   * host currently reports. cancel() replays them as removed when the session ends.
   */
  private final Map<Tuple2<Task,TaskAvailabilityListener>,Set<TaskAvailability>> m_subscriptionToTaskAvailabilitiesMap =
    new LinkedHashMap<Tuple2<Task,TaskAvailabilityListener>,Set<TaskAvailability>>();
  /**
   * Per allocatable subscription, holds the proxies currently announced to the listener, for the
   * same replay in cancel().
   */
  private final Map<TaskAllocatableListener,Set<TaskAllocatable>> m_subscriptionToTaskAllocatablesMap =
    new LinkedHashMap<TaskAllocatableListener,Set<TaskAllocatable>>();
  private final Session m_session;

  public MyTaskAvailabilityQueryable( final Session session )
  {
    m_session = session;
    } // end ctor

  @Override
  public void subscribeTaskAvailability( final Task task, final TaskAvailabilityListener taskAvailabilityListener )
  {
    try {
      // The cache entry exists before the subscribe call, so updates that follow the subscription
      // at once already have a set to change.
      final Set<TaskAvailability> taskAvailabilities = new LinkedHashSet<TaskAvailability>();
      m_subscriptionToTaskAvailabilitiesMap.put( new Tuple2<Task,TaskAvailabilityListener>( task, taskAvailabilityListener ), taskAvailabilities );
      m_session.processGenericSubscribe(
        new TaskAvailabilityFilter( task ),
        taskAvailabilityListener,
        new Session.MessageDispatcher() {
          @Override
          @SuppressWarnings( "unchecked" )
          public void processGenericUpdate( final GenericFilter genericFilter, final Object listener, final Object message )
          throws ProtocolException
          {
            final Object[] values = (Object[])message;
            final Set<TaskAvailability> oldTaskAvailabilities = (Set<TaskAvailability>)values[0];
            final Set<TaskAvailability> newTaskAvailabilities = (Set<TaskAvailability>)values[1];
            // Cache changes run as m_executor tasks, the same executor that runs cancel()'s
            // replay, while the listener is called directly on the dispatching thread. For
            // example, old {a} and new {a, b} first remove a, then add a and b, leaving {a, b}.
            // Because removal runs first, an item present in both sets stays.
            m_executor.execute(
              new Runnable() {
                @Override
                public void run()
                {
                  // Either set may be null, meaning nothing removed or nothing added; cancel()
                  // itself passes null as the new set.
                  if ( null != oldTaskAvailabilities )
                    taskAvailabilities.removeAll( oldTaskAvailabilities );
                  if ( null != newTaskAvailabilities )
                    taskAvailabilities.addAll( newTaskAvailabilities );
                  } // end run()
                }
              );
            ((TaskAvailabilityListener)listener).updateTaskAvailability( oldTaskAvailabilities, newTaskAvailabilities );
            } // end processGenericUpdate()
          }
        );
      } // end try
    catch ( final ProtocolException ex ) {
      throw Require.exceptionNeverCaught( ex );
      } // end catch
    } // end subscribeTaskAvailability()

  @Override
  public void unsubscribeTaskAvailability( final Task task, final TaskAvailabilityListener taskAvailabilityListener )
  {
    // The cache entry is dropped before unsubscribing, so a later cancel() does not report this
    // subscription's availabilities as removed.
    m_subscriptionToTaskAvailabilitiesMap.remove( new Tuple2<Task,TaskAvailabilityListener>( task, taskAvailabilityListener ) );
    m_session.processGenericUnsubscribe( new TaskAvailabilityFilter( task ), taskAvailabilityListener );
    } // end unsubscribeTaskAvailability()

  /**
   * Runs on m_executor instead of inline. For each subscription with a non-empty cache it sends
   * the whole cached set as old, with null as new. It then removes every cached allocatable from
   * its listener. For example, a cache of {a, b} produces one updateTaskAvailability({a, b},
   * null).
   */
  public void cancel()
  {
    m_executor.execute( new Runnable() {
      @Override
      public void run()
      {
        // getB() is the listener, the second element of the pair built in
        // subscribeTaskAvailability.
        for ( final Map.Entry<Tuple2<Task,TaskAvailabilityListener>,Set<TaskAvailability>> entry : m_subscriptionToTaskAvailabilitiesMap.entrySet() ) {
          final TaskAvailabilityListener taskAvailabilityListener = entry.getKey().getB();
          final Set<TaskAvailability> taskAvailabilities = entry.getValue();
          // An empty cache is skipped, so no listener receives an update with nothing in it.
          if ( ! taskAvailabilities.isEmpty() )
            taskAvailabilityListener.updateTaskAvailability( taskAvailabilities, null );
          } // end for
        // Cached allocatables are removed one at a time, in the order they were added.
        for ( final Map.Entry<TaskAllocatableListener,Set<TaskAllocatable>> entry : m_subscriptionToTaskAllocatablesMap.entrySet() )
          for ( final TaskAllocatable taskAllocatable : entry.getValue() )
            entry.getKey().removeTaskAllocatable( taskAllocatable );
        } // end run()
      } );
    } // end cancel()

  @Override
  public void subscribeTaskAllocatables( final TaskAllocatableListener taskAllocatableListener )
  {
    try {
      final Set<TaskAllocatable> taskAllocatables = new LinkedHashSet<TaskAllocatable>();
      m_subscriptionToTaskAllocatablesMap.put( taskAllocatableListener, taskAllocatables );
      m_session.processGenericSubscribe(
        new TaskAllocatablesFilter(), taskAllocatableListener,
        new Session.MessageDispatcher() {
          // Maps the remote host's allocatable key to the proxy built for it, per subscription. A
          // remove update therefore yields the object the listener received on add.
          Map<Long,TaskAllocatable> m_taskAllocatableKeyToTaskAllocatableMap = new LinkedHashMap<Long, TaskAllocatable>();

          @Override
          public void processGenericUpdate( final GenericFilter genericFilter, final Object listener, final Object message )
          throws ProtocolException
          {
            final TaskAllocatableListener taskAllocatableListener = (TaskAllocatableListener)listener;
            if ( message instanceof AddTaskAllocatableUpdate ) {
              final AddTaskAllocatableUpdate addTaskAllocatableUpdate = (AddTaskAllocatableUpdate)message;
              // The proxy's allocate becomes a TASK_ALLOCATABLE_ALLOCATE request carrying the
              // remote key and the task, which the other host's processGenericRequest resolves.
              // The reply is posted to m_executor. If sending fails, the caller is told DENIED at
              // once, with the exception as the detail.
              final TaskAllocatable taskAllocatable = new TaskAllocatable() {
                @Override
                public void allocate( final AllocatableTask allocatableTask, final ReplyListener<Nothing> replyListener, final Object extra )
                {
                  try {
                    m_session.processGenericRequest(
                      RequestTypes.TASK_ALLOCATABLE_ALLOCATE,
                      new Object[] { addTaskAllocatableUpdate.m_nTaskAllocatableKey, allocatableTask },
                      new ReplyListener<Object>() {
                        @Override
                        public void replyNotification( final ReplyStatus replyStatus, final Object replyDetail, final Object extra )
                        {
                          m_executor.execute( new Runnable() {
                            @Override
                            public void run()
                            {
                              replyListener.replyNotification( replyStatus, replyDetail, extra );
                              } // end run()
                            } );
                          } // end replyNotification()
                        },
                      extra
                    );
                  } // end try
                  catch ( final ProtocolException ex ) {
                    replyListener.replyNotification( ReplyStatus.DENIED, ex, extra );
                    } // end catch
                  } // end allocate()
                };
              // The proxy is keyed at once. It is added to the cache set by a task on m_executor,
              // and the listener is told directly, with the host id from the update.
              m_taskAllocatableKeyToTaskAllocatableMap.put( addTaskAllocatableUpdate.m_nTaskAllocatableKey, taskAllocatable );
              m_executor.execute( new Runnable() {
                @Override
                public void run()
                {
                  taskAllocatables.add( taskAllocatable );
                  } // end run()
                } );
              taskAllocatableListener.addTaskAllocatable( taskAllocatable, addTaskAllocatableUpdate.m_hostId );
              } // end if
            else if ( message instanceof RemoveTaskAllocatableUpdate ) {
              final RemoveTaskAllocatableUpdate removeTaskAllocatableUpdate = (RemoveTaskAllocatableUpdate)message;
              final TaskAllocatable taskAllocatable = m_taskAllocatableKeyToTaskAllocatableMap.remove(
                removeTaskAllocatableUpdate.m_nTaskAllocatableKey
              );
              // A remove for a key never added on this subscription fails the assertion. The cache
              // set is then updated on m_executor before the listener hears of the removal.
              Assert.neqNull( taskAllocatable, "taskAllocatable" );
              m_executor.execute( new Runnable() {
                @Override
                public void run()
                {
                  taskAllocatables.remove( taskAllocatable );
                  } // end run()
                } );
              taskAllocatableListener.removeTaskAllocatable( taskAllocatable );
              } // end else if
            else
              throw new ProtocolException( "Unknown update for TaskAllocatableListener: " + message );
            } // end processGenericUpdate()
          }
        );
      } // end try
    catch ( final ProtocolException ex ) {
      throw Require.exceptionNeverCaught( ex );
      } // end catch
    } // end subscribeTaskAllocatables()

  @Override
  public void unsubscribeTaskAllocatables( final TaskAllocatableListener taskAllocatableListener )
  {
    // As with availability, the cache entry goes first, so cancel() will not replay allocatables
    // for a listener that has already unsubscribed.
    m_subscriptionToTaskAllocatablesMap.remove( taskAllocatableListener );
    m_session.processGenericUnsubscribe( new TaskAllocatablesFilter(), taskAllocatableListener );
    } // end unsubscribeTaskAllocatables()
  }; // end class MyTaskAvailabilityQueryable

/**
 * Generic filter for listener for allocatable tasks.
 */
private static class TaskAllocatablesFilter implements GenericFilter, Serializable
{
  public TaskAllocatablesFilter()
  {
    // Do nothing.
    }

  /**
   * The class has no fields, so any two instances are equal. hashCode comes from the class object,
   * which keeps it consistent with equals.
   */
  @Override
  public boolean equals( final Object that )
  {
    if ( this == that )
      return true;
    if ( null == that || getClass() != that.getClass() )
      return false;
    return true;
    } // end equals()

  @Override
  public int hashCode()
  {
    return TaskAllocatablesFilter.class.hashCode();
    } // end hashCode()
  }; // end class TaskAllocatablesFilter

/**
 * Message indicating the need to add a task-allocatable for the given host.
 */
private static class AddTaskAllocatableUpdate implements Serializable
{
  /**
   * Key from the sending proxy's task allocatable counter. The receiver uses it only to echo back
   * in allocate requests and to match the later RemoveTaskAllocatableUpdate.
   */
  public final long m_nTaskAllocatableKey;
  public final HostId m_hostId;

  public AddTaskAllocatableUpdate( final long nTaskAllocatableKey, final HostId hostId )
  {
    m_nTaskAllocatableKey = nTaskAllocatableKey;
    m_hostId = hostId;
    } // end ctor
  }; // end class AddTaskAllocatableUpdate

/**
 * Message indicating the need to remove a task-allocatable for the given host.
 */
private static class RemoveTaskAllocatableUpdate implements Serializable
{
  public final long m_nTaskAllocatableKey;

  public RemoveTaskAllocatableUpdate( final long nTaskAllocatableKey )
  {
    m_nTaskAllocatableKey = nTaskAllocatableKey;
    } // end ctor
  }; // end class RemoveTaskAllocatableUpdate

/**
 * Listener which implements task allocatable operations for a task-allocatable exposed for a given subscription.
 */
private class MyTaskAllocatableListener
  implements TaskAvailabilityQueryable.TaskAllocatableListener
{
  private final Session m_session;
  private final Object m_listenerKey;
  /**
   * Two maps in opposite directions: key to allocatable serves allocate requests, and allocatable
   * to key lets removeTaskAllocatable find the key it announced.
   */
  private final Map<Long,TaskAvailabilityQueryable.TaskAllocatable> m_taskAllocatableKeyToTaskAllocatableMap =
    new LinkedHashMap<Long,TaskAvailabilityQueryable.TaskAllocatable>();
  private final Map<TaskAvailabilityQueryable.TaskAllocatable,Long> m_taskAllocatableToTaskAllocatableKeyMap =
    new LinkedHashMap<TaskAvailabilityQueryable.TaskAllocatable,Long>();
  /**
   * Set by cancel() under the shared lock. After that, addTaskAllocatable issues no keys and sends
   * nothing.
   */
  private boolean m_bCancelled;

  public MyTaskAllocatableListener( final Session session, final Object listenerKey )
  {
    m_session = session;
    m_listenerKey = listenerKey;
    } // end ctor

  @Override
  public void addTaskAllocatable( final TaskAvailabilityQueryable.TaskAllocatable taskAllocatable, final HostId hostId )
  {
    // All listeners of this kind share one lock, the proxy-wide map's, which also guards the key
    // counter. For example, the first allocatable on this proxy gets key 0 and the next gets key
    // 1, even if it comes through another session's listener. The counter only grows, so keys are
    // not handed out twice.
    synchronized ( m_taskAllocatableKeyToMyTaskAllocatableListenerMap ) {
      if ( false == m_bCancelled ) {
        final long nNextTaskAllocatableKey = m_nNextTaskAllocatableKey++;
        m_taskAllocatableKeyToMyTaskAllocatableListenerMap.put( nNextTaskAllocatableKey, this );
        m_taskAllocatableKeyToTaskAllocatableMap.put( nNextTaskAllocatableKey, taskAllocatable );
        m_taskAllocatableToTaskAllocatableKeyMap.put( taskAllocatable, nNextTaskAllocatableKey );
        // The update is sent while the lock is still held. The key is already in the shared map
        // before the other host can name it in an allocate request.
        m_session.processGenericUpdate( m_listenerKey, new AddTaskAllocatableUpdate( nNextTaskAllocatableKey, hostId ) );
        } // end if
      } // end synchronized
    } // end addTaskAllocatable()

  @Override
  public void removeTaskAllocatable( final TaskAvailabilityQueryable.TaskAllocatable taskAllocatable )
  {
    synchronized ( m_taskAllocatableKeyToMyTaskAllocatableListenerMap ) {
      // A remove for an allocatable this listener never keyed fails the assertion. Otherwise the
      // key leaves all three maps before the remove update is sent.
      final Long taskAllocatableKey = m_taskAllocatableToTaskAllocatableKeyMap.remove( taskAllocatable );
      Assert.neqNull( taskAllocatableKey, "taskAllocatableKey" );
      m_taskAllocatableKeyToMyTaskAllocatableListenerMap.remove( taskAllocatableKey );
      m_taskAllocatableKeyToTaskAllocatableMap.remove( taskAllocatableKey );
      m_session.processGenericUpdate( m_listenerKey, new RemoveTaskAllocatableUpdate( taskAllocatableKey ) );
      } // end synchronized
    } // end removeTaskAllocatable()

  /**
   * Removes every key this listener issued from the shared map, so allocate requests for them now
   * get a ProtocolException. The listener's own maps are left unchanged. The assertion checks that
   * each removed shared entry pointed to this listener.
   */
  public void cancel()
  {
    synchronized ( m_taskAllocatableKeyToMyTaskAllocatableListenerMap ) {
      m_bCancelled = true;
      for ( final Long taskAllocatableKey : m_taskAllocatableKeyToTaskAllocatableMap.keySet() ) {
        final MyTaskAllocatableListener myTaskAllocatableListener = m_taskAllocatableKeyToMyTaskAllocatableListenerMap.remove(
          taskAllocatableKey
        );
        Assert.eq( myTaskAllocatableListener, "myTaskAllocatableListener", this, "this" );
        } // end for
      } // end synchronized
    } // end cancel()

  /**
   * Reached from processGenericRequest after the shared map returned this listener for the key.
   * The lookup holds the shared lock, but allocate on the local allocatable runs after the lock is
   * released.
   */
  public void allocate( final Long taskAllocatableKey, final AllocatableTask allocatableTask, final ReplyListener<Nothing> replyListener, final Object extra )
  {
    final TaskAvailabilityQueryable.TaskAllocatable taskAllocatable;
    synchronized ( m_taskAllocatableKeyToMyTaskAllocatableListenerMap ) {
      taskAllocatable = m_taskAllocatableKeyToTaskAllocatableMap.get( taskAllocatableKey );
      } // end synchronized
    Assert.neqNull( taskAllocatable, "taskAllocatable" );
    taskAllocatable.allocate( allocatableTask, replyListener, extra );
    } // end allocate()
  }; // end class MyTaskAllocatableListener

/**
 * Filter for listening to travel routes.
 */
private static class TravelRoutesFilter implements GenericFilter, Serializable
{
  private final HostId m_hostId;

  public TravelRoutesFilter( final HostId hostId )
  {
    Require.neqNull( hostId, "hostId" );
    m_hostId = hostId;
    } // end ctor

  public HostId getHostId()
  {
    return m_hostId;
    } // end getHostId()

  /**
   * Equal when both are TravelRoutesFilter for equal host ids; hashCode uses only the host id.
   */
  @Override
  public boolean equals( final Object that )
  {
    if ( this == that )
      return true;
    if ( null == that || getClass() != that.getClass() )
      return false;
    final TravelRoutesFilter travelRoutesFilter = (TravelRoutesFilter)that;
    if ( ! m_hostId.equals( travelRoutesFilter.m_hostId ) )
      return false;
    return true;
    } // end equals()

  @Override
  public int hashCode()
  {
    return m_hostId.hashCode();
    } // end hashCode()
  }; // end class TravelRoutesFilter

/**
 * Unpacks the two-element array sent by the travel route listener in m_localSession: old routes at
 * index 0, new routes at index 1, each passed on as received, nulls included.
 */
private static final Session.MessageDispatcher TRAVEL_ROUTE_QUERYABLE_MESSAGE_DISPATCHER =
  new Session.MessageDispatcher() {
    @Override
    @SuppressWarnings( "unchecked" )
    public void processGenericUpdate( final GenericFilter genericFilter, final Object listener, final Object message )
    throws ProtocolException
    {
      final Object[] values = (Object[])message;
      final Set<TravelRoute> oldTravelRoutes = (Set<TravelRoute>)values[0];
      final Set<TravelRoute> newTravelRoutes = (Set<TravelRoute>)values[1];
      ((TravelRouteQueryable.Listener)listener).updateTravelRoutes( oldTravelRoutes, newTravelRoutes );
      } // end processGenericUpdate()
    };

/**
 * Filter for listening to workflow status.
 */
private static class WorkflowStatusFilter implements GenericFilter, Serializable
{
  private final WorkflowId m_workflowId;

  public WorkflowStatusFilter( final WorkflowId workflowId )
  {
    Require.neqNull( workflowId, "workflowId" );
    m_workflowId = workflowId;
    } // end ctor

  public WorkflowId getWorkflowId()
  {
    return m_workflowId;
    } // end getWorkflowId()

  @Override
  public boolean equals( final Object that )
  {
    if ( this == that )
      return true;
    if ( null == that || getClass() != that.getClass() )
      return false;
    final WorkflowStatusFilter workflowStatusFilter = (WorkflowStatusFilter)that;
    if ( ! m_workflowId.equals( workflowStatusFilter.m_workflowId ) )
      return false;
    return true;
    } // end equals()

  @Override
  public int hashCode()
  {
    return m_workflowId.hashCode();
    } // end hashCode()
  }; // end class WorkflowStatusFilter

/**
 * Unpacks the three-element array sent by the workflow status listener in m_localSession and
 * passes each element to the listener unchanged.
 */
private static final Session.MessageDispatcher WORKFLOW_STATUS_QUERYABLE_MESSAGE_DISPATCHER =
  new Session.MessageDispatcher() {
    @Override
    @SuppressWarnings( "unchecked" )
    public void processGenericUpdate( final GenericFilter genericFilter, final Object listener, final Object message )
    throws ProtocolException
    {
      final Object[] values = (Object[])message;
      final HostId refreshHostId = (HostId)values[0];
      final Set<ServiceInvocationStatus> oldServiceInvocationStatuses = (Set<ServiceInvocationStatus>)values[1];
      final Set<ServiceInvocationStatus> newServiceInvocationStatuses = (Set<ServiceInvocationStatus>)values[2];
      ((WorkflowStatusQueryable.Listener)listener).updateWorkflowStatus(
        refreshHostId, oldServiceInvocationStatuses, newServiceInvocationStatuses
      );
      } // end processGenericUpdate()
    };

/**
 * Filter for listening to tasks allocations being sought.
 */
private static class SolicitingBidsFilter implements GenericFilter, Serializable
{
  private final AllocatableTask m_allocatableTask;

  public SolicitingBidsFilter( final AllocatableTask allocatableTask )
  {
    Require.neqNull( allocatableTask, "allocatableTask" );
    m_allocatableTask = allocatableTask;
    } // end ctor

  public AllocatableTask getTask()
  {
    return m_allocatableTask;
    } // end getTask()

  /**
   * Equal for equal allocatable tasks, so stopSolicitingBids matches the filter sent by
   * startSolicitingBids for the same task.
   */
  @Override
  public boolean equals( final Object that )
  {
    if ( this == that )
      return true;
    if ( null == that || getClass() != that.getClass() )
      return false;
    final SolicitingBidsFilter solicitingBidsFilter = (SolicitingBidsFilter)that;
    if ( ! m_allocatableTask.equals( solicitingBidsFilter.m_allocatableTask ) )
      return false;
    return true;
    } // end equals()

  @Override
  public int hashCode()
  {
    return m_allocatableTask.hashCode();
    } // end hashCode()
  }; // end class SolicitingBidsFilter

/**
 * Message to add (make available) a host's worker.
 */
static class AddWorkerUpdate implements Serializable
{
  /**
   * Key from the sending proxy's worker counter. It is echoed back in clear-schedule requests and
   * matched by the later RemoveWorkerUpdate.
   */
  public final long m_nWorkerKey;

  public AddWorkerUpdate( final long nWorkerKey )
  {
    m_nWorkerKey = nWorkerKey;
    } // end ctor
  }; // end class AddWorkerUpdate

/**
 * Message to remove (make unavailable) a host's worker.
 */
static class RemoveWorkerUpdate implements Serializable
{
  public final long m_nWorkerKey;

  public RemoveWorkerUpdate( final long nWorkerKey )
  {
    m_nWorkerKey = nWorkerKey;
    } // end ctor
  }; // end class RemoveWorkerUpdate

/**
 * Request to clear the schedule of the demo worker with the given key.
 */
private static class ClearScheduleRequest implements Serializable
{
  public final long m_nWorkerKey;

  public ClearScheduleRequest( final long nWorkerKey )
  {
    m_nWorkerKey = nWorkerKey;
    } // end ctor
  }; // end class ClearScheduleRequest

/**
 * Message to handle a given task bid.
 */
static class HandleBidAuctionUpdate implements Serializable
{
  /**
   * The key the answering AuctionBidReply must carry. The constructor takes the bid first and the
   * key second, the reverse of the field order.
   */
  public final long m_nBidderKey;
  public final TaskBid m_taskBid;

  public HandleBidAuctionUpdate( final TaskBid taskBid, final long nBidderKey )
  {
    m_taskBid = taskBid;
    m_nBidderKey = nBidderKey;
    } // end ctor
  }; // end class HandleBidAuctionUpdate

/**
 * Message to update the task-bid deadline.
 */
static class UpdateBidDeadlineAuctionUpdate implements Serializable
{
  /**
   * Both fields are passed straight to updateBidDeadline by the soliciting host's dispatcher.
   */
  public final HostId m_hostId;
  public final Time m_deadline;

  public UpdateBidDeadlineAuctionUpdate( final HostId hostId, final Time deadline )
  {
    m_hostId = hostId;
    m_deadline = deadline;
    } // end ctor
  }; // end class UpdateBidDeadlineAuctionUpdate

/**
 * Reply from a task allocator to whether or not to confirm a bid.
 */
static class AuctionBidReply implements Serializable
{
  /**
   * In processAuctionBidReply only SUCCEEDED confirms the bid; any other status, DENIED included,
   * rejects it.
   */
  public final long m_nBidderKey;
  public final ReplyStatus m_replyStatus;

  public AuctionBidReply( final long nBidderKey, final ReplyStatus replyStatus )
  {
    m_nBidderKey = nBidderKey;
    m_replyStatus = replyStatus;
    } // end ctor
  }; // end class AuctionBidReply

/**
 * The message is only the data, so the name comes from the filter. The cast holds because
 * subscribeData pairs this dispatcher with an ExecutionDataNameFilter.
 */
static final Session.MessageDispatcher EXECUTION_DATA_QUERYABLE_MESSAGE_DISPATCHER =
  new Session.MessageDispatcher() {
    @Override
    public void processGenericUpdate( final GenericFilter genericFilter, final Object listener, final Object message )
    throws ProtocolException
    {
      ((ExecutionDataQueryable.Listener)listener).handleData(
        ((ExecutionDataNameFilter)genericFilter).getExecutionDataName(), message
      );
      } // end processGenericUpdate()
    };

/**
 * The next task allocatable key, starting at 0 for each proxy. It is changed only under the lock
 * of the map below, which sends each live task allocatable key to its issuing listener.
 */
private long m_nNextTaskAllocatableKey;
private final Map<Long,MyTaskAllocatableListener> m_taskAllocatableKeyToMyTaskAllocatableListenerMap =
  new LinkedHashMap<Long,MyTaskAllocatableListener>();

/**
 * Proxy-wide bidder key counter, starting at 0. It changes only under the lock of the next map,
 * which sends each bidder key not yet answered or cancelled to the listener that issued it.
 */
private long m_nNextAuctionQueryableBidderKey;
private final Map<Long,MyAuctionQueryableListener> m_bidderKeyToMyAuctionQueryableBidderMap =
  new LinkedHashMap<Long,MyAuctionQueryableListener>();

/**
 * Listener which implements auction-queryable bid operations for a task bidder exposed for a given subscription.
 */
private class MyAuctionQueryableListener implements AuctionQueryable.Listener
{
  private final Session m_session;
  private final Object m_listenerKey;
  /**
   * Maps each bidder key this listener issued to the local bidder awaiting an answer. An entry
   * leaves when its reply arrives, and cancel() rejects whatever remains.
   */
  private final Map<Long,AuctionQueryable.Bidder> m_bidderKeyToAuctionQueryableBidderMap =
    new LinkedHashMap<Long,AuctionQueryable.Bidder>();
  /**
   * Read and written only under the shared bidder map's lock.
   */
  private boolean m_bCancelled;

  public MyAuctionQueryableListener( final Session session, final Object listenerKey )
  {
    m_session = session;
    m_listenerKey = listenerKey;
    } // end ctor

  @Override
  public void handleBid( final AuctionQueryable.Bidder bidder, final TaskBid taskBid )
  {
    // The flag is read and any key issued under one lock. So a bid either gets a key before
    // cancel() takes this listener's keys back, and cancel() then rejects it, or it sees the flag
    // and is rejected below once the lock is released.
    final boolean bCancelled;
    synchronized ( m_bidderKeyToMyAuctionQueryableBidderMap ) {
      bCancelled = m_bCancelled;
      if ( false == bCancelled ) {
        final long nNextAuctionQueryableBidderKey = m_nNextAuctionQueryableBidderKey++;
        // For example, with the counter at 4 this bid gets key 4 in both maps, the counter becomes
        // 5, and the update carries 4 to the soliciting host.
        m_bidderKeyToMyAuctionQueryableBidderMap.put( nNextAuctionQueryableBidderKey, this );
        m_bidderKeyToAuctionQueryableBidderMap.put( nNextAuctionQueryableBidderKey, bidder );
        m_session.processGenericUpdate(
          m_listenerKey, new HandleBidAuctionUpdate( taskBid, nNextAuctionQueryableBidderKey )
        );
        } // end if
      } // end synchronized
    if ( true == bCancelled ) {
      // Auction was cancelled; reject the bid.
      bidder.rejectBid();
      } // end if
    } // end handleBid()

  @Override
  public void updateBidDeadline( final HostId hostId, final Time deadline )
  {
    // Deadline updates carry no key. They are forwarded without the lock and without checking the
    // flag.
    m_session.processGenericUpdate( m_listenerKey, new UpdateBidDeadlineAuctionUpdate( hostId, deadline ) );
    } // end updateBidDeadline()

  /**
   * Called only after processGenericMessage removed the shared entry for the key. The bidder is
   * taken from this listener's map and answered exactly once, so a second reply for the same key
   * is dropped there.
   */
  public void processAuctionBidReply( final AuctionBidReply auctionBidReply )
  {
    final AuctionQueryable.Bidder bidder;
    synchronized ( m_bidderKeyToMyAuctionQueryableBidderMap ) {
      bidder = m_bidderKeyToAuctionQueryableBidderMap.remove( auctionBidReply.m_nBidderKey );
      } // end sync
    Assert.neqNull( bidder, "bidder" );
    if ( ReplyStatus.SUCCEEDED == auctionBidReply.m_replyStatus )
      bidder.confirmBid();
    else
      bidder.rejectBid();
    } // end processAuctionBidReply()

  /**
   * After the flag is set no new bid gets a key. This listener's keys are removed from the shared
   * map, so late AuctionBidReply messages for them are dropped. Every bid still outstanding is
   * then rejected outside the lock.
   */
  public void cancel()
  {
    synchronized ( m_bidderKeyToMyAuctionQueryableBidderMap ) {
      m_bCancelled = true;
      for ( final Long bidderKey : m_bidderKeyToAuctionQueryableBidderMap.keySet() ) {
        final MyAuctionQueryableListener myAuctionQueryableListener = m_bidderKeyToMyAuctionQueryableBidderMap.remove(
          bidderKey
        );
        Assert.eq( myAuctionQueryableListener, "myAuctionQueryableListener", this, "this" );
        } // end for
      } // end sync
    // Reject all outstanding bids.
    for ( final AuctionQueryable.Bidder bidder : m_bidderKeyToAuctionQueryableBidderMap.values() )
      bidder.rejectBid();
    } // end cancel()
  }; // end class MyAuctionQueryableListener

/**
 * Execution-data-name filter.
 */
static class ExecutionDataNameFilter implements GenericFilter, Serializable
{
  private final ExecutionDataName m_executionDataName;

  public ExecutionDataNameFilter( final ExecutionDataName executionDataName )
  {
    Require.neqNull( executionDataName, "executionDataName" );
    m_executionDataName = executionDataName;
    } // end ctor

  public ExecutionDataName getExecutionDataName()
  {
    return m_executionDataName;
    } // end getExecutionDataName()

  /**
   * Equal for equal execution data names. The filter rebuilt in unsubscribeData matches the
   * subscribe one, and the shared dispatcher reads the name from it.
   */
  @Override
  public boolean equals( final Object that )
  {
    if ( this == that )
      return true;
    if ( null == that || getClass() != that.getClass() )
      return false;
    final ExecutionDataNameFilter executionDataNameFilter = (ExecutionDataNameFilter)that;
    if ( ! m_executionDataName.equals( executionDataNameFilter.m_executionDataName ) )
      return false;
    return true;
    } // end equals()

  @Override
  public int hashCode()
  {
    return m_executionDataName.hashCode();
    } // end hashCode()
  }; // end class ExecutionDataNameFilter

/**
 * Generic filter for listener for demo workers.
 */
static class DemoWorkerFilter implements GenericFilter, Serializable
{
  public DemoWorkerFilter()
  {
    // Do nothing.
    }

  /**
   * Like TaskAllocatablesFilter it has no fields, so every instance equals every other and all
   * share the class's hash code.
   */
  @Override
  public boolean equals( final Object that )
  {
    if ( this == that )
      return true;
    if ( null == that || getClass() != that.getClass() )
      return false;
    return true;
    } // end equals()

  @Override
  public int hashCode()
  {
    return DemoWorkerFilter.class.hashCode();
    } // end hashCode()
  }; // end class DemoWorkerFilter

/**
 * Proxy-wide worker key counter, starting at 0. It and the next map are guarded by that map's
 * lock, and the map sends each live worker key to the listener that issued it, for
 * processGenericRequest.
 */
private long m_nNextDemoControllableWorkerKey;
private final Map<Long,MyDemoControllableListener> m_workerKeyToMyDemoControllableListenerMap =
  new LinkedHashMap<Long,MyDemoControllableListener>();

/**
 * Listener which implements demo-controllable operations for a worker exposed for a given subscription.
 */
private class MyDemoControllableListener implements DemoControllable.Listener
{
  private final Session m_session;
  private final Object m_listenerKey;
  /**
   * Two maps in opposite directions: key to worker serves clear-schedule requests, and worker to
   * key lets removeWorker find the key it announced.
   */
  private final Map<Long,DemoControllable.Worker> m_workerKeyToDemoControllableWorkerMap = new LinkedHashMap<Long,DemoControllable.Worker>();
  private final Map<DemoControllable.Worker,Long> m_demoControllableWorkerToWorkerKeyMap = new LinkedHashMap<DemoControllable.Worker,Long>();
  private boolean m_bCancelled;

  public MyDemoControllableListener( final Session session, final Object listenerKey )
  {
    m_session = session;
    m_listenerKey = listenerKey;
    } // ctor

  @Override
  public void addWorker( final DemoControllable.Worker worker )
  {
    // Same scheme as addTaskAllocatable. The key comes from the shared counter under the shared
    // lock, and the AddWorkerUpdate is sent before the lock is released. For example, with the
    // counter at 2 this worker becomes key 2 and the next gets 3.
    synchronized ( m_workerKeyToMyDemoControllableListenerMap ) {
      if ( false == m_bCancelled ) {
        final long nNextDemoControllableWorkerKey = m_nNextDemoControllableWorkerKey++;
        m_workerKeyToMyDemoControllableListenerMap.put( nNextDemoControllableWorkerKey, this );
        m_workerKeyToDemoControllableWorkerMap.put( nNextDemoControllableWorkerKey, worker );
        m_demoControllableWorkerToWorkerKeyMap.put( worker, nNextDemoControllableWorkerKey );
        m_session.processGenericUpdate( m_listenerKey, new AddWorkerUpdate( nNextDemoControllableWorkerKey ) );
        } // end if
      } // end synchronized
    } // end addWorker()

  @Override
  public void removeWorker( final DemoControllable.Worker worker )
  {
    synchronized ( m_workerKeyToMyDemoControllableListenerMap ) {
      // A remove for a worker this listener never keyed fails the assertion. Otherwise the key
      // leaves all three maps before RemoveWorkerUpdate is sent.
      final Long workerKey = m_demoControllableWorkerToWorkerKeyMap.remove( worker );
      Assert.neqNull( workerKey, "workerKey" );
      m_workerKeyToMyDemoControllableListenerMap.remove( workerKey );
      m_workerKeyToDemoControllableWorkerMap.remove( workerKey );
      m_session.processGenericUpdate( m_listenerKey, new RemoveWorkerUpdate( workerKey ) );
      } // end synchronized
    } // end removeWorker()

  /**
   * Withdraws every worker key this listener issued from the shared map, so clear-schedule
   * requests for them now get a ProtocolException. The assertion checks each removed entry pointed
   * to this listener.
   */
  public void cancel()
  {
    synchronized ( m_workerKeyToMyDemoControllableListenerMap ) {
      m_bCancelled = true;
      for ( final Long workerKey : m_workerKeyToDemoControllableWorkerMap.keySet() ) {
        final MyDemoControllableListener myDemoControllableListener = m_workerKeyToMyDemoControllableListenerMap.remove(
          workerKey
        );
        Assert.eq( myDemoControllableListener, "myDemoControllableListener", this, "this" );
        } // end for
      } // end synchronized
    } // end cancel()

  /**
   * The worker is looked up under the shared lock, and clearSchedule is called after the lock is
   * released, with the reply listener processGenericRequest built.
   */
  public void clearSchedule( final Long workerKey, final ReplyListener<Nothing> replyListener, final Object extra )
  {
    final DemoControllable.Worker worker;
    synchronized ( m_workerKeyToMyDemoControllableListenerMap ) {
      worker = m_workerKeyToDemoControllableWorkerMap.get( workerKey );
      } // end synchronized
    Assert.neqNull( worker, "worker" );
    worker.clearSchedule( replyListener, extra );
    } // end clearSchedule()
  }; // end class MyDemoControllableListener

/**
 * Request type codes that processGenericRequest compares with ==. DEMO_CONTROLLABLE_CLEAR_SCHEDULE
 * carries one Long worker key, and TASK_ALLOCATABLE_ALLOCATE carries a Long key and an
 * AllocatableTask. Any other code is answered with a ProtocolException.
 */
public interface RequestTypes
{
public static final int DEMO_CONTROLLABLE_CLEAR_SCHEDULE = 0;
public static final int TASK_ALLOCATABLE_ALLOCATE = 1;
}; // end interface RequestTypes
}; // end class SocketCommProxy
