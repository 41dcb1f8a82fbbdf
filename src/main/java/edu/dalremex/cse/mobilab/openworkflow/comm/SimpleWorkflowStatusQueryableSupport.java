/*
 * Fans workflow-status subscriptions out across a changing set of WorkflowStatusQueryable sources,
 * behind the single queryable returned by getWorkflowStatusQueryable. Each subscribe records a
 * (workflow ID, listener) subscription and registers it with every source added so far. Sources
 * added later are given every existing subscription, and removals undo the matching registrations.
 * Calls to sources and updates forwarded to listeners are handed to the supplied executor as
 * tasks, while one lock guards both the source set and the subscription map.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationStatus;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Base implementation of the WorkflowStatusQueryableSupport interface.
 */
public class SimpleWorkflowStatusQueryableSupport implements WorkflowStatusQueryableSupport
{
  /**
   * The executor runs every registration call on a source and every update relayed to a listener,
   * so it must be non-null.
   */
  public SimpleWorkflowStatusQueryableSupport(Executor executor)
  {
    Require.neqNull(executor,"executor");
    m_executor = executor;
  }

  @Override
  public WorkflowStatusQueryable getWorkflowStatusQueryable()
  {
    // Returns the same facade instance on every call; its subscribe and unsubscribe route into the
    // methods of this class below.
    return m_workflowStatusQueryable;
  }

  @Override
  public void addWorkflowStatusQueryable(final WorkflowStatusQueryable
    workflowStatusQueryable)
  {
    Require.neqNull(workflowStatusQueryable,"workflowStatusQueryable");

    // The lock keeps the subscription map from changing while this loop walks it; the loop itself
    // only hands tasks to the executor.
    synchronized(m_stateLock)
    {
      // Adding the same source twice is a requirement failure rather than a no-op, so each source
      // holds each subscription at most once.
      Require.eqFalse(m_workflowStatusQueryables.contains(
        workflowStatusQueryable),
        "m_workflowStatusQueryables.contains(workflowStatusQueryable)");

      m_workflowStatusQueryables.add(workflowStatusQueryable);
      // Late sources get existing subscriptions here; without this loop, a source added after a
      // subscribe would never feed that listener.
      for (final WorkflowStatusQueryableSubscription
             workflowStatusQueryableSubscription :
        m_workflowStatusQueryableSubscriptions.values())
        workflowStatusQueryableSubscription.
          subscribe(workflowStatusQueryable);
    }
  }

  @Override
  public void removeWorkflowStatusQueryable(final WorkflowStatusQueryable
    workflowStatusQueryable)
  {
    Require.neqNull(workflowStatusQueryable,"workflowStatusQueryable");

    synchronized(m_stateLock)
    {
      // Removing a source that was never added, or was already removed, is a requirement failure.
      Require.eqTrue(m_workflowStatusQueryables.contains(
        workflowStatusQueryable),
        "m_workflowStatusQueryables.contains(workflowStatusQueryable)");

      m_workflowStatusQueryables.remove(workflowStatusQueryable);
      for (final WorkflowStatusQueryableSubscription
             workflowStatusQueryableSubscription :
        m_workflowStatusQueryableSubscriptions.values())
        workflowStatusQueryableSubscription.
          unsubscribe(workflowStatusQueryable);
    }
  }

  private void subscribeWorkflowStatus(final WorkflowId workflowId,
    final WorkflowStatusQueryable.Listener listener)
  {
    Require.neqNull(workflowId,"workflowId");
    Require.neqNull(listener,"listener");

    synchronized(m_stateLock)
    {
      // The subscription doubles as a lookup key: it is equal to another subscription only when
      // both hold the same workflow ID and listener, so one listener on two workflows makes two
      // entries.
      final WorkflowStatusQueryableSubscription
        workflowStatusQueryableSubscription = new
        WorkflowStatusQueryableSubscription(workflowId,listener);
      // Subscribing the same workflow ID and listener pair twice fails instead of registering
      // twice.
      Require.eqFalse(m_workflowStatusQueryableSubscriptions.containsKey(
        workflowStatusQueryableSubscription),
        "m_workflowStatusQueryableSubscriptions.containsKey(" +
          "workflowStatusQueryableSubscription)");

      // Each subscription maps to itself so that unsubscribe can fetch the stored instance using a
      // freshly built, equal key.
      m_workflowStatusQueryableSubscriptions.put(
        workflowStatusQueryableSubscription,
        workflowStatusQueryableSubscription);
      for (final WorkflowStatusQueryable workflowStatusQueryable :
        m_workflowStatusQueryables)
        workflowStatusQueryableSubscription.subscribe(workflowStatusQueryable);
    }
  }

  public void unsubscribeWorkflowStatus(final WorkflowId workflowId,
    final WorkflowStatusQueryable.Listener listener)
  {
    Require.neqNull(workflowId,"workflowId");
    Require.neqNull(listener,"listener");

    synchronized(m_stateLock)
    {
      // The fresh key finds and removes the stored subscription; that stored instance is the one
      // sources registered, so it must be used to unregister them.
      final WorkflowStatusQueryableSubscription
        workflowStatusQueryableSubscription =
        m_workflowStatusQueryableSubscriptions.remove(new
        WorkflowStatusQueryableSubscription(workflowId,listener));
      // An unknown pair leaves remove returning null, and the failure raised here leaves both
      // collections unchanged.
      Require.neqNull(workflowStatusQueryableSubscription,
        "workflowStatusQueryableSubscription");

      for (final WorkflowStatusQueryable workflowStatusQueryable :
        m_workflowStatusQueryables)
        workflowStatusQueryableSubscription.unsubscribe(
          workflowStatusQueryable);
    }
  }

  /**
   * Guards both the source set and the subscription map.
   */
  private final Object m_stateLock = new Object();
  private final Executor m_executor;
  private final WorkflowStatusQueryable m_workflowStatusQueryable = new
    WorkflowStatusQueryable()
  {
    @Override
    public void subscribeWorkflowStatus(final WorkflowId workflowId,
      final Listener listener)
    {
      // A requirement failure from the outer method is passed through
      // adjustForDelegatingMethodAndSyntheticAccessor and rethrown, since the call goes through
      // this delegating method.
      try { SimpleWorkflowStatusQueryableSupport.this.subscribeWorkflowStatus(
        workflowId,listener); }
      catch(final RequirementFailure requirementFailure)
      { throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor(
        ); }
    }

    @Override
    public void unsubscribeWorkflowStatus(final WorkflowId workflowId,
      final Listener listener)
    {
      try { SimpleWorkflowStatusQueryableSupport.this.
        unsubscribeWorkflowStatus(workflowId,listener); }
      catch(final RequirementFailure requirementFailure)
      { throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor(
        ); }
    }
  };
  /**
   * The LinkedHashSet visits sources in the order they were added.
   */
  private final Set<WorkflowStatusQueryable> m_workflowStatusQueryables =
    new LinkedHashSet<WorkflowStatusQueryable>();
  private final Map<WorkflowStatusQueryableSubscription,
    WorkflowStatusQueryableSubscription>
    m_workflowStatusQueryableSubscriptions = new LinkedHashMap<
    WorkflowStatusQueryableSubscription,
    WorkflowStatusQueryableSubscription>();

  /**
   * Registered with each source as that source's listener, it relays every update to the wrapped
   * listener.
   */
  private class WorkflowStatusQueryableSubscription implements
    WorkflowStatusQueryable.Listener
  {
    private WorkflowStatusQueryableSubscription(final WorkflowId workflowId,
      final WorkflowStatusQueryable.Listener listener)
    {
      m_workflowId = workflowId;
      m_listener = listener;
    }

    @Override
    public boolean equals(final Object that)
    {
      if (this==that)
        return true;
      if (that==null||getClass()!=that.getClass())
        return false;
      final WorkflowStatusQueryableSubscription
        workflowStatusQueryableSubscription =
        (WorkflowStatusQueryableSubscription)that;

      // Both listener and workflow ID are compared with equals, matching the fields combined in
      // hashCode.
      if (!m_listener.equals(workflowStatusQueryableSubscription.m_listener))
        return false;
      if (!m_workflowId.equals(
        workflowStatusQueryableSubscription.m_workflowId))
        return false;

      return true;
    }

    @Override
    public int hashCode()
    {
      // Example: a workflow ID hash of 3 and a listener hash of 5 give 31 * 3 + 5 = 98.
      int result = m_workflowId.hashCode();
      result = 31 * result + m_listener.hashCode();
      return result;
    }

    @Override
    public void updateWorkflowStatus(final HostId refreshHostId,
      final Set<ServiceInvocationStatus> oldServiceInvocationStatuses,
      final Set<ServiceInvocationStatus> newServiceInvocationStatuses)
    {
      // Each update from any source becomes its own executor task, with all three arguments, nulls
      // included, passed to the wrapped listener as received.
      m_executor.execute(new Runnable()
      {
        public void run()
        { m_listener.updateWorkflowStatus(refreshHostId,
          oldServiceInvocationStatuses,newServiceInvocationStatuses); }
      });
    }

    public void subscribe(final WorkflowStatusQueryable
      workflowStatusQueryable)
    {
      m_executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          // Registers this subscription rather than the wrapped listener, so updates return
          // through updateWorkflowStatus above and the executor.
          workflowStatusQueryable.subscribeWorkflowStatus(m_workflowId,WorkflowStatusQueryableSubscription.this);
        }
      });
    }

    public void unsubscribe(final WorkflowStatusQueryable
      workflowStatusQueryable)
    {
      m_executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          // Passes the same instance that subscribe registered, so the source can match and drop
          // that registration.
          workflowStatusQueryable.unsubscribeWorkflowStatus(m_workflowId,
            WorkflowStatusQueryableSubscription.this);
        }
      });
    }

    private final WorkflowId m_workflowId;
    private final WorkflowStatusQueryable.Listener m_listener;
  }
}
