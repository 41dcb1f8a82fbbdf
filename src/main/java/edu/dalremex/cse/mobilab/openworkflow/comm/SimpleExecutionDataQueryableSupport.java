/*
 * Fans one ExecutionDataQueryable facade out over any number of registered ExecutionDataQueryable
 * sources. A subscription for a data name and listener is kept as an
 * ExecutionDataQueryableSubscription, which subscribes itself to every source for that name and
 * relays the data it receives to the listener. Sources added later are subscribed by every
 * existing subscription. declareData is not tracked and goes only to the sources registered at the
 * moment of the call. All calls out to sources and listeners run as Executor tasks, queued while
 * m_stateLock guards the source set and the subscription map.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ExecutionDataName;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class SimpleExecutionDataQueryableSupport implements ExecutionDataQueryableSupport {
    /**
     * Guards the source set and the subscription map; declareData also holds it so that it
     * iterates a stable set.
     */
    private final Object m_stateLock = new Object();

    private final Executor m_executor;
    /**
     * Facade returned by getExecutionDataQueryable. It calls the public methods below and routes
     * any RequirementFailure through adjustForDelegatingMethodAndSyntheticAccessor before
     * rethrowing.
     */
    private final ExecutionDataQueryable m_executiondataQueryable = new ExecutionDataQueryable() {
        public void subscribeData(ExecutionDataName executionDataName, Listener listener) {
            try {
                SimpleExecutionDataQueryableSupport.this.subscribeData(executionDataName, listener);
            } catch (RequirementFailure requirementFailure) {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }

        public void unsubscribeData(ExecutionDataName executionDataName, Listener listener) {
            try {
                SimpleExecutionDataQueryableSupport.this.unsubscribeData(executionDataName, listener);
            } catch (RequirementFailure requirementFailure) {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }

        public void declareData(ExecutionDataName executionDataName) {
            try {
                SimpleExecutionDataQueryableSupport.this.declareData(executionDataName);
            } catch (RequirementFailure requirementFailure) {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }
    };
    /**
     * Insertion-ordered, so per-source tasks are queued in registration order.
     */
    private final Set<ExecutionDataQueryable> m_executiondataQueryables = new LinkedHashSet<ExecutionDataQueryable>();
    /**
     * Maps each subscription to itself, so an equal throwaway key built from name and listener can
     * fetch the stored instance the sources were given.
     */
    private final Map<ExecutionDataQueryableSubscription,ExecutionDataQueryableSubscription> m_executiondataQueryableSubscriptions
            = new LinkedHashMap<ExecutionDataQueryableSubscription, ExecutionDataQueryableSubscription>();

    public SimpleExecutionDataQueryableSupport(Executor executor) {
        Require.neqNull(executor, "executor");

        m_executor = executor;
    }

    public ExecutionDataQueryable getExecutionDataQueryable() {
        return m_executiondataQueryable;
    }

    /**
     * Rejects a source already registered; each existing subscription then queues its own
     * subscribe to the new source for its data name.
     */
    public void addExecutionDataQueryable(ExecutionDataQueryable executionDataQueryable) {
        Require.neqNull(executionDataQueryable, "executionDataQueryable");

        synchronized (m_stateLock) {
            Require.eqFalse(m_executiondataQueryables.contains(executionDataQueryable), "m_executiondataQueryables.contains(executionDataQueryable)");
            m_executiondataQueryables.add(executionDataQueryable);
            for (ExecutionDataQueryableSubscription executiondataQueryableSubscription
                    : m_executiondataQueryableSubscriptions.values()) {
                executiondataQueryableSubscription.subscribe(executionDataQueryable);
            }
        }
    }

    /**
     * The source must be registered; every subscription queues an unsubscribe from it, and nothing
     * else is kept per source.
     */
    public void removeExecutionDataQueryable(ExecutionDataQueryable executionDataQueryable) {
        Require.neqNull(executionDataQueryable, "executionDataQueryable");

        synchronized (m_stateLock) {
            Require.eqTrue(m_executiondataQueryables.contains(executionDataQueryable), "m_executiondataQueryables.contains(executionDataQueryable)");
            m_executiondataQueryables.remove(executionDataQueryable);
            for (ExecutionDataQueryableSubscription executiondataQueryableSubscription
                    : m_executiondataQueryableSubscriptions.values()) {
                executiondataQueryableSubscription.unsubscribe(executionDataQueryable);
            }
        }
    }

    /**
     * The same listener may hold one subscription per data name: names A and B give two distinct
     * entries, but repeating A with that listener fails the eqFalse check.
     */
    public void subscribeData(ExecutionDataName executionDataName, ExecutionDataQueryable.Listener listener) {
        Require.neqNull(executionDataName, "executionDataName");
        Require.neqNull(listener, "listener");

        synchronized (m_stateLock) {
            final ExecutionDataQueryableSubscription executiondataQueryableSubscription = new ExecutionDataQueryableSubscription(executionDataName, listener);
            Require.eqFalse(m_executiondataQueryableSubscriptions.containsKey(executiondataQueryableSubscription), "m_executiondataQueryableSubscriptions.containsKey(executiondataQueryableSubscription)");
            m_executiondataQueryableSubscriptions.put(executiondataQueryableSubscription, executiondataQueryableSubscription);
            for (ExecutionDataQueryable executiondataQueryable : m_executiondataQueryables) {
                executiondataQueryableSubscription.subscribe(executiondataQueryable);
            }
        }
    }

    public void unsubscribeData(ExecutionDataName executionDataName, ExecutionDataQueryable.Listener listener) {
        Require.neqNull(executionDataName, "executionDataName");
        Require.neqNull(listener, "listener");

        synchronized (m_stateLock) {
            final ExecutionDataQueryableSubscription executiondataQueryableSubscription
                    = m_executiondataQueryableSubscriptions.remove(new ExecutionDataQueryableSubscription(executionDataName, listener));
            Require.neqNull(executiondataQueryableSubscription, "executiondataQueryableSubscription");
            for (ExecutionDataQueryable executiondataQueryable : m_executiondataQueryables) {
                executiondataQueryableSubscription.unsubscribe(executiondataQueryable);
            }
        }
    }

    /**
     * Queues one declareData task per currently registered source and records nothing, so a source
     * added afterwards never sees this declaration.
     */
    public void declareData(final ExecutionDataName executionDataName) {
        Require.neqNull(executionDataName, "executionDataName");

        synchronized (m_stateLock) {
            for (final ExecutionDataQueryable executiondataQueryable : m_executiondataQueryables) {
                m_executor.execute(new Runnable() {
                    public void run() {
                        executiondataQueryable.declareData(executionDataName);
                    }
                });
            }
        }
    }

    /**
     * Acts as the Listener each source sees; it carries the data name it was subscribed for and
     * the downstream listener.
     */
    private class ExecutionDataQueryableSubscription implements ExecutionDataQueryable.Listener {
        private final ExecutionDataName m_executionDataName;
        private final ExecutionDataQueryable.Listener m_listener;

        public ExecutionDataQueryableSubscription(ExecutionDataName executionDataName, ExecutionDataQueryable.Listener listener) {
            m_executionDataName = executionDataName;
            m_listener = listener;
        }

        /**
         * Both the name and the listener must be equal, so subscriptions differing in either one
         * are separate map entries.
         */
        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            final ExecutionDataQueryableSubscription executiondataQueryableSubscription = (ExecutionDataQueryableSubscription)that;

            if (!m_executionDataName.equals(executiondataQueryableSubscription.m_executionDataName)) return false;
            if (!m_listener.equals(executiondataQueryableSubscription.m_listener)) return false;

            return true;
        }

        /**
         * Combines the two hashes as 31 * name + listener; for example, hashes 2 and 5 give 67.
         */
        @Override
        public int hashCode() {
            int result = m_executionDataName.hashCode();
            result = 31 * result + m_listener.hashCode();

            return result;
        }

        /**
         * Passes on the name the source reports rather than m_executionDataName, and delivers it
         * to the listener as an executor task.
         */
        public void handleData(final ExecutionDataName executionDataName, final Object data) {
            m_executor.execute(new Runnable() {
                public void run() {
                    m_listener.handleData(executionDataName, data);
                }
            });
        }

        /**
         * Runs on the executor since callers hold m_stateLock. The source receives this
         * subscription as its listener, so a later unsubscribe passes the same object.
         */
        public void subscribe(final ExecutionDataQueryable executiondataQueryable) {
            m_executor.execute(new Runnable() {
                public void run() {
                    executiondataQueryable.subscribeData(m_executionDataName, ExecutionDataQueryableSubscription.this);
                }
            });
        }

        public void unsubscribe(final ExecutionDataQueryable executiondataQueryable) {
            m_executor.execute(new Runnable() {
                public void run() {
                    executiondataQueryable.unsubscribeData(m_executionDataName, ExecutionDataQueryableSubscription.this);
                }
            });
        }

    }
}
