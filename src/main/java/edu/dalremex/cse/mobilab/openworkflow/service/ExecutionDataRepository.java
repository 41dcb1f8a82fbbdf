/*
 * Routes named execution data values from the code that produces them to listeners. subscribeData
 * registers a (name, listener) pair, rejects duplicates, and at once delivers any value already
 * waiting under that name. handleOutputData stores a value and hands it to a matching subscription
 * that has not yet been notified. A delivered value is removed from storage, and each subscription
 * records through its notified flag that it has received data. declareData only checks its
 * argument.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.comm.ExecutionDataQueryable;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ExecutionDataName;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ExecutionDataRepository implements ExecutionDataQueryable {
  /**
   * Insertion-ordered, so handleOutputData scans subscriptions in the order they were added.
   * Entries stay after notification, so subscribing the same pair again fails until
   * unsubscribeData removes it.
   */
  private final Set<ExecutionDataSubscription> m_executionDataSubscriptions = new LinkedHashSet<ExecutionDataSubscription>();
  /**
   * Holds values produced before a subscriber could take them; an entry is removed as soon as it
   * is delivered.
   */
  private final Map<ExecutionDataName,Object> m_executionDataNameToDataMap = new LinkedHashMap<ExecutionDataName,Object>();

  public void subscribeData(ExecutionDataName executionDataName, Listener listener) {
    Require.neqNull(executionDataName, "executionDataName");
    Require.neqNull(listener, "replyListener");

    ExecutionDataSubscription executionDataSubscription = new ExecutionDataSubscription(executionDataName, listener);
    // Subscriptions are equal when both name and listener are equal, so subscribing one listener
    // twice to the same name fails here.
    Require.eqFalse(m_executionDataSubscriptions.contains(executionDataSubscription),
                    "m_executionDataSubscriptions.contains(executionDataSubscription)");
    m_executionDataSubscriptions.add(executionDataSubscription);

    // Uses containsKey rather than a null check on get, so a stored null value is still delivered.
    if (m_executionDataNameToDataMap.containsKey(executionDataName)) {
      Object data = m_executionDataNameToDataMap.remove(executionDataName);
      executionDataSubscription.handleData(data);
    }
  }

  public void unsubscribeData(ExecutionDataName executionDataName, Listener listener) {
    Require.neqNull(executionDataName, "executionDataName");
    Require.neqNull(listener, "listener");

    // A fresh instance finds the registered one because equals and hashCode compare only name and
    // listener, not the notified flag.
    ExecutionDataSubscription executionDataSubscription = new ExecutionDataSubscription(executionDataName, listener);
    Require.eqTrue(m_executionDataSubscriptions.contains(executionDataSubscription),
                   "m_executionDataSubscriptions.contains(executionDataSubscription)");
    m_executionDataSubscriptions.remove(executionDataSubscription);
  }

  public void declareData(ExecutionDataName executionDataName) {
    Require.neqNull(executionDataName, "executionDataName");
  }

  public void handleOutputData(ExecutionDataName executionDataName, Object data) {
    Require.neqNull(executionDataName, "executionDataName");
    // A second value for the same name is only accepted after the first has been delivered and
    // removed.
    Assert.eqFalse(m_executionDataNameToDataMap.containsKey(executionDataName),
                   "m_executionDataNameToDataMap.containsKey(executionDataName)");

    m_executionDataNameToDataMap.put(executionDataName, data);
    // Only the first matching subscription not yet notified, in insertion order, receives the
    // value; with no match the value waits for a later subscribeData.
    for (ExecutionDataSubscription executionDataSubscription : m_executionDataSubscriptions) {
      if (executionDataSubscription.getExecutionDataName().equals(executionDataName)
          && !executionDataSubscription.m_bNotified) {
        executionDataSubscription.handleData(data);
        m_executionDataNameToDataMap.remove(executionDataName);
        break;
      }
    }
  }

  private static class ExecutionDataSubscription {
    private final ExecutionDataName m_executionDataName;
    private final Listener m_listener;
    /**
     * Set on first delivery and left out of equals and hashCode, so set lookups still match after
     * notification.
     */
    private boolean m_bNotified;

    private ExecutionDataSubscription(ExecutionDataName executionDataName, Listener listener) {
      Require.neqNull(executionDataName, "executionDataName");
      Require.neqNull(listener,"listener");

      m_executionDataName = executionDataName;
      m_listener = listener;
    }

    public ExecutionDataName getExecutionDataName() {
      return m_executionDataName;
    }

    public void handleData(Object data) {
      // Guards against delivering data to the same subscription twice.
      Assert.eqFalse(m_bNotified, "m_bNotified");
      m_bNotified = true;
      m_listener.handleData(m_executionDataName, data);
    }

    public boolean equals(Object that) {
      if (this == that) {
        return true;
      }
      if (that == null || getClass() != that.getClass()) {
        return false;
      }

      ExecutionDataSubscription executionDataSubscription = (ExecutionDataSubscription) that;

      if (!m_executionDataName.equals(executionDataSubscription.m_executionDataName)) {
        return false;
      }
      if (!m_listener.equals(executionDataSubscription.m_listener)) {
        return false;
      }

      return true;
    }

    /**
     * Uses only name and listener, matching the fields compared by equals.
     */
    public int hashCode() {
      int result;
      result = m_executionDataName.hashCode();
      result = 31 * result + m_listener.hashCode();
      return result;
    }
  }
}
