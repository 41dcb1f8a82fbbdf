/*
 * Merges any number of DemoControllable sources into one DemoControllable facade for downstream
 * listeners. Each subscribed listener is held as a DemoControllableSubscription that registers
 * itself with every source, so every source-listener pair gets subscribed whether the source or
 * the listener arrives first. Workers a source reports are wrapped before they reach the listener,
 * and clearSchedule on a wrapper goes back to the real worker. Each hop to a source, listener or
 * worker is queued on the shared Executor, while registry changes happen under m_stateLock.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class SimpleDemoControllableSupport implements DemoControllableSupport {
    /**
     * Guards both registries, so each add or remove and the fan-out tasks it queues work from one
     * consistent view of sources and subscriptions.
     */
    private final Object m_stateLock = new Object();

    private final Executor m_executor;
    /**
     * Returned by getDemoControllable; a RequirementFailure from the private methods is passed
     * through adjustForDelegatingMethodAndSyntheticAccessor before being rethrown.
     */
    private final DemoControllable m_demoControllable = new DemoControllable() {
        public void subscribeDemoWorkers(Listener listener) {
            try {
                SimpleDemoControllableSupport.this.subscribeDemoWorkers(listener);
            } catch (RequirementFailure requirementFailure) {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }

        public void unsubscribeDemoWorkers(Listener listener) {
            try {
                SimpleDemoControllableSupport.this.unsubscribeDemoWorkers(listener);
            } catch (RequirementFailure requirementFailure) {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }
    };
    private final Set<DemoControllable> m_demoControllables = new LinkedHashSet<DemoControllable>();
    /**
     * Maps each subscription to itself, so a throwaway key that is equal by listener can retrieve
     * the stored instance. That instance owns the worker map and is the one the sources know as
     * their listener.
     */
    private final Map<DemoControllableSubscription,DemoControllableSubscription> m_demoControllableSubscriptions
            = new LinkedHashMap<DemoControllableSubscription, DemoControllableSubscription>();

    public SimpleDemoControllableSupport(Executor executor) {
        Require.neqNull(executor, "executor");

        m_executor = executor;
    }

    public DemoControllable getDemoControllable() {
        return m_demoControllable;
    }

    /**
     * Fails on a source already added, before any state changes. Otherwise it queues a subscribe
     * of every existing subscription to the new source, in subscription order.
     */
    public void addDemoControllable(DemoControllable demoControllable) {
        Require.neqNull(demoControllable, "demoControllable");

        synchronized (m_stateLock) {
            Require.eqFalse(m_demoControllables.contains(demoControllable), "m_demoControllables.contains(demoControllable)");
            m_demoControllables.add(demoControllable);
            for (DemoControllableSubscription demoControllableSubscription
                    : m_demoControllableSubscriptions.values()) {
                demoControllableSubscription.subscribe(demoControllable);
            }
        }
    }

    /**
     * Queues an unsubscribe of each subscription from the source; a subscription's worker map only
     * shrinks when a source calls removeWorker on it.
     */
    public void removeDemoControllable(DemoControllable demoControllable) {
        Require.neqNull(demoControllable, "demoControllable");

        synchronized (m_stateLock) {
            Require.eqTrue(m_demoControllables.contains(demoControllable), "m_demoControllables.contains(demoControllable)");
            m_demoControllables.remove(demoControllable);
            for (DemoControllableSubscription demoControllableSubscription
                    : m_demoControllableSubscriptions.values()) {
                demoControllableSubscription.unsubscribe(demoControllable);
            }
        }
    }

    /**
     * Stores the subscription before queuing its subscribe to each current source; sources added
     * later reach it through addDemoControllable instead. An equal listener subscribed twice fails
     * the eqFalse check.
     */
    private void subscribeDemoWorkers(DemoControllable.Listener listener) {
        Require.neqNull(listener, "listener");

        synchronized (m_stateLock) {
            final DemoControllableSubscription demoControllableSubscription = new DemoControllableSubscription(listener);
            Require.eqFalse(m_demoControllableSubscriptions.containsKey(demoControllableSubscription), "m_demoControllableSubscriptions.containsKey(demoControllableSubscription)");
            m_demoControllableSubscriptions.put(demoControllableSubscription, demoControllableSubscription);
            for (DemoControllable demoControllable : m_demoControllables) {
                demoControllableSubscription.subscribe(demoControllable);
            }
        }
    }

    private void unsubscribeDemoWorkers(DemoControllable.Listener listener) {
        Require.neqNull(listener, "listener");

        synchronized (m_stateLock) {
            // The throwaway key matches because equality uses the listener alone, and the stored
            // instance it returns is the one the sources registered. A listener never subscribed
            // yields null and fails the check below.
            final DemoControllableSubscription demoControllableSubscription
                    = m_demoControllableSubscriptions.remove(new DemoControllableSubscription(listener));
            Require.neqNull(demoControllableSubscription, "demoControllableSubscription");
            for (DemoControllable demoControllable : m_demoControllables) {
                demoControllableSubscription.unsubscribe(demoControllable);
            }
        }
    }

    /**
     * Seen by sources as their Listener. It records each reported worker so the downstream
     * listener receives the same wrapper on add and on remove.
     */
    private class DemoControllableSubscription implements DemoControllable.Listener {
        private final DemoControllable.Listener m_listener;

        private final Object m_subscriptionStateLock = new Object();

        private final Map<DemoControllable.Worker,DemoControllableWorkerWrapper> m_workerToWorkerWrapperMap
                = new LinkedHashMap<DemoControllable.Worker, DemoControllableWorkerWrapper>();

        public DemoControllableSubscription(DemoControllable.Listener listener) {
            m_listener = listener;
        }

        /**
         * Listener-only equality, ignoring the worker map, is what lets a new subscription act as
         * a lookup key.
         */
        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            final DemoControllableSubscription demoControllableSubscription = (DemoControllableSubscription)that;

            return m_listener.equals(demoControllableSubscription.m_listener);
        }

        @Override
        public int hashCode() {
            return m_listener.hashCode();
        }

        /**
         * A worker already recorded fails the check and no notification is queued. Otherwise the
         * listener gets the wrapper, not the raw worker, on the executor.
         */
        public void addWorker(final DemoControllable.Worker worker) {
            Require.neqNull(worker, "worker");

            final DemoControllableWorkerWrapper demoControllableWorkerWrapper = new DemoControllableWorkerWrapper(worker);

            synchronized (m_subscriptionStateLock) {
                Require.eqFalse(m_workerToWorkerWrapperMap.containsKey(worker), "m_workerToWorkerWrapperMap.containsKey(worker)");
                m_workerToWorkerWrapperMap.put(worker, demoControllableWorkerWrapper);
            }

            m_executor.execute(new Runnable() {
                public void run() {
                    m_listener.addWorker(demoControllableWorkerWrapper);
                }
            });
        }

        /**
         * Removing from the map returns the wrapper made in addWorker, so the listener is told
         * about the exact object it was given.
         */
        public void removeWorker(final DemoControllable.Worker worker) {
            Require.neqNull(worker, "worker");

            final DemoControllableWorkerWrapper demoControllableWorkerWrapper;

            synchronized (m_subscriptionStateLock) {
                Require.eqTrue(m_workerToWorkerWrapperMap.containsKey(worker), "m_workerToWorkerWrapperMap.containsKey(worker)");
                demoControllableWorkerWrapper = m_workerToWorkerWrapperMap.remove(worker);
            }

            m_executor.execute(new Runnable() {
                public void run() {
                    m_listener.removeWorker(demoControllableWorkerWrapper);
                }
            });
        }

        /**
         * Queued rather than called directly because callers hold m_stateLock here; the source
         * sees this subscription instance as the listener.
         */
        public void subscribe(final DemoControllable demoControllable) {
            m_executor.execute(new Runnable() {
                public void run() {
                    demoControllable.subscribeDemoWorkers(DemoControllableSubscription.this);
                }
            });
        }

        public void unsubscribe(final DemoControllable demoControllable) {
            m_executor.execute(new Runnable() {
                public void run() {
                    demoControllable.unsubscribeDemoWorkers(DemoControllableSubscription.this);
                }
            });
        }
    }

    private class DemoControllableWorkerWrapper implements DemoControllable.Worker {
        private final DemoControllable.Worker m_demoControllableWorker;

        public DemoControllableWorkerWrapper(DemoControllable.Worker demoControllableWorker) {
            Require.neqNull(demoControllableWorker, "demoControllableWorker");

            m_demoControllableWorker = demoControllableWorker;
        }

        /**
         * Two wrappers around equal workers compare equal even when they are different objects.
         */
        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            final DemoControllableWorkerWrapper demoControllableWorkerWrapper = (DemoControllableWorkerWrapper)that;

            return m_demoControllableWorker.equals(demoControllableWorkerWrapper.m_demoControllableWorker);
        }

        @Override
        public int hashCode() {
            return m_demoControllableWorker.hashCode();
        }

        /**
         * Returns at once; the wrapped worker's clearSchedule runs later on the executor with the
         * same replyListener and extra.
         */
        public void clearSchedule(final ReplyListener<Nothing> replyListener, final Object extra) {
            m_executor.execute(new Runnable() {
                public void run() {
                    m_demoControllableWorker.clearSchedule(replyListener, extra);
                }
            });
        }
    }
}
