/*
 * Presents a single in-process CommProxy made of seven support objects, one for each kind of
 * queryable or controllable, all built on one executor. Each getter returns the facade of the
 * matching support. Each add or remove method checks its argument for null and then delegates to
 * that support, rethrowing any RequirementFailure after adjustForDelegatingMethod. The proxy keeps
 * no state beyond the seven support references.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;

import java.util.concurrent.Executor;

/**
 * Base implementation of the CommProxy interface for a single process.
 */
public class SingleProcessCommProxy implements CommProxy
{
  /**
   * All seven supports share this one executor, so callbacks of every kind are queued on the same
   * executor.
   */
  public SingleProcessCommProxy(final Executor executor)
  {
    // Checked before any support is built, so a null executor fails before any support is created.
    Require.neqNull(executor,"executor");

    m_fragmentQueryableSupport =  new SimpleFragmentQueryableSupport(executor);
    m_taskAvailabilityQueryableSupport = new
      SimpleTaskAvailabilityQueryableSupport(executor);
    m_travelRouteQueryableSupport = new
      SimpleTravelRouteQueryableSupport(executor);
    m_workflowStatusQueryableSupport = new
      SimpleWorkflowStatusQueryableSupport(executor);
    m_auctionQueryableSupport = new SimpleAuctionQueryableSupport(executor);
    m_executionDataQueryableSupport = new
      SimpleExecutionDataQueryableSupport(executor);
    m_demoControllableSupport = new SimpleDemoControllableSupport(executor);
  }

  /**
   * Has nothing to release itself and calls nothing on the supports.
   */
  @Override
  public void dispose()
  {
  }

  @Override
  public FragmentQueryable getFragmentQueryable()
  {
    return m_fragmentQueryableSupport.getFragmentQueryable();
  }

  @Override
  public TaskAvailabilityQueryable getTaskAvailabilityQueryable()
  {
    return m_taskAvailabilityQueryableSupport.getTaskAvailabilityQueryable();
  }

  @Override
  public TravelRouteQueryable getTravelRouteQueryable()
  { return m_travelRouteQueryableSupport.getTravelRouteQueryable(); }

  @Override
  public WorkflowStatusQueryable getWorkflowStatusQueryable()
  { return m_workflowStatusQueryableSupport.getWorkflowStatusQueryable(); }

  @Override
  public AuctionQueryable getAuctionQueryable()
  { return m_auctionQueryableSupport.getAuctionQueryable(); }

  @Override
  public ExecutionDataQueryable getExecutionDataQueryable()
  { return m_executionDataQueryableSupport.getExecutionDataQueryable(); }

  @Override
  public DemoControllable getDemoControllable()
  { return m_demoControllableSupport.getDemoControllable(); }

  @Override
  public void addFragmentQueryable(final FragmentQueryable fragmentQueryable)
  {
    // The null check runs here before delegation, so a null argument fails at this entry point.
    Require.neqNull(fragmentQueryable,"fragmentQueryable");
    // A failure raised inside the support is rethrown after adjustForDelegatingMethod, because the
    // call passes through this delegating method.
    try { m_fragmentQueryableSupport.addFragmentQueryable(fragmentQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void removeFragmentQueryable(final FragmentQueryable
    fragmentQueryable)
  {
    Require.neqNull(fragmentQueryable,"fragmentQueryable");
    // Removal goes to the same support instance that received the add, so adds and removes made
    // through this proxy stay paired.
    try { m_fragmentQueryableSupport.removeFragmentQueryable(
      fragmentQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void addTaskAvailabilityQueryable(final TaskAvailabilityQueryable
    taskAvailabilityQueryable)
  {
    Require.neqNull(taskAvailabilityQueryable,"taskAvailabilityQueryable");
    try { m_taskAvailabilityQueryableSupport.addTaskAvailabilityQueryable(
      taskAvailabilityQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void removeTaskAvailabilityQueryable(final TaskAvailabilityQueryable
    taskAvailabilityQueryable)
  {
    Require.neqNull(taskAvailabilityQueryable,"taskAvailabilityQueryable");
    try { m_taskAvailabilityQueryableSupport.removeTaskAvailabilityQueryable(
      taskAvailabilityQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void addTravelRouteQueryable(final TravelRouteQueryable
    travelRouteQueryable)
  {
    Require.neqNull(travelRouteQueryable,"travelRouteQueryable");
    try { m_travelRouteQueryableSupport.addTravelRouteQueryable(
      travelRouteQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void removeTravelRouteQueryable(final TravelRouteQueryable
    travelRouteQueryable)
  {
    Require.neqNull(travelRouteQueryable,"travelRouteQueryable");
    try { m_travelRouteQueryableSupport.removeTravelRouteQueryable(
      travelRouteQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void addWorkflowStatusQueryable(final WorkflowStatusQueryable
    workflowStatusQueryable)
  {
    Require.neqNull(workflowStatusQueryable,"workflowStatusQueryable");
    // With SimpleWorkflowStatusQueryableSupport, adding a queryable already present raises a
    // RequirementFailure, which is adjusted and rethrown from here.
    try { m_workflowStatusQueryableSupport.addWorkflowStatusQueryable(
      workflowStatusQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void removeWorkflowStatusQueryable(final WorkflowStatusQueryable
    workflowStatusQueryable)
  {
    Require.neqNull(workflowStatusQueryable,"workflowStatusQueryable");
    // With SimpleWorkflowStatusQueryableSupport, removing a queryable that was never added fails,
    // and this method rethrows that failure after adjustment.
    try { m_workflowStatusQueryableSupport.removeWorkflowStatusQueryable(
      workflowStatusQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void addAuctionQueryable(final AuctionQueryable auctionQueryable)
  {
    Require.neqNull(auctionQueryable,"auctionQueryable");
    // Follows the same check, delegate and rethrow pattern as the other add methods, applied to
    // the auction support.
    try { m_auctionQueryableSupport.addAuctionQueryable(auctionQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void removeAuctionQueryable(final AuctionQueryable auctionQueryable)
  {
    Require.neqNull(auctionQueryable,"auctionQueryable");
    try { m_auctionQueryableSupport.removeAuctionQueryable(auctionQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void addExecutionDataQueryable(final ExecutionDataQueryable
    executionDataQueryable)
  {
    Require.neqNull(executionDataQueryable,"executionDataQueryable");
    try { m_executionDataQueryableSupport.addExecutionDataQueryable(
      executionDataQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void removeExecutionDataQueryable(final ExecutionDataQueryable
    executionDataQueryable)
  {
    Require.neqNull(executionDataQueryable,"executionDataQueryable");
    // The execution data support built in the constructor handles this removal, and failures come
    // back through the same adjustment.
    try { m_executionDataQueryableSupport.removeExecutionDataQueryable(
      executionDataQueryable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void addDemoControllable(final DemoControllable demoControllable)
  {
    Require.neqNull(demoControllable,"demoControllable");
    try { m_demoControllableSupport.addDemoControllable(demoControllable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  @Override
  public void removeDemoControllable(final DemoControllable demoControllable)
  {
    Require.neqNull(demoControllable,"demoControllable");
    // This is the last delegating method, with the same null check and rethrow as those above it.
    try { m_demoControllableSupport.removeDemoControllable(demoControllable); }
    catch(final RequirementFailure requirementFailure)
    { throw requirementFailure.adjustForDelegatingMethod(); }
  }

  /**
   * Each support field is final and set exactly once in the constructor, so every getter and
   * delegating method reaches the same instance for the life of the proxy.
   */
  private final FragmentQueryableSupport m_fragmentQueryableSupport;
  private final TaskAvailabilityQueryableSupport
    m_taskAvailabilityQueryableSupport;
  private final TravelRouteQueryableSupport m_travelRouteQueryableSupport;
  private final WorkflowStatusQueryableSupport
    m_workflowStatusQueryableSupport;
  private final AuctionQueryableSupport m_auctionQueryableSupport;
  private final ExecutionDataQueryableSupport
    m_executionDataQueryableSupport;
  /**
   * Created with the shared executor like the six other supports.
   */
  private final DemoControllableSupport m_demoControllableSupport;
}
