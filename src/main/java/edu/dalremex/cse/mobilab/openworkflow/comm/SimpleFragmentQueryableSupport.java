/*
 * Exposes one FragmentQueryable facade whose subscriptions, keyed by partial condition and
 * listener, are forwarded to every registered FragmentQueryable source. Each subscription is a
 * FragmentQueryableSubscription that registers itself with the sources and relays each fragment
 * they report to its listener through the Executor. Adding a source subscribes every existing
 * subscription to it, and removing one unsubscribes them. Both happen under m_stateLock, so
 * sources and subscriptions may appear in either order.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Fragment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.PartialCondition;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class SimpleFragmentQueryableSupport implements FragmentQueryableSupport {
    /**
     * Held while either collection changes and while the resulting tasks are queued.
     */
    private final Object m_stateLock = new Object();

    private final Executor m_executor;
    /**
     * Handed out by getFragmentQueryable; a RequirementFailure from the private methods is
     * rethrown after adjustForDelegatingMethodAndSyntheticAccessor.
     */
    private final FragmentQueryable m_fragmentQueryable = new FragmentQueryable() {
        public void subscribeFragmentsWithPartialCondition(PartialCondition partialCondition, Listener listener) {
            try {
                SimpleFragmentQueryableSupport.this.subscribeFragmentsWithPartialCondition(partialCondition, listener);
            } catch (RequirementFailure requirementFailure) {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }

        public void unsubscribeFragmentsWithPartialCondition(PartialCondition partialCondition, Listener listener) {
            try {
                SimpleFragmentQueryableSupport.this.unsubscribeFragmentsWithPartialCondition(partialCondition, listener);
            } catch (RequirementFailure requirementFailure) {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }
    };
    private final Set<FragmentQueryable> m_fragmentQueryables = new LinkedHashSet<FragmentQueryable>();
    /**
     * Self-keyed map: a fresh subscription that is equal by condition and listener finds and
     * removes the stored one the sources registered.
     */
    private final Map<FragmentQueryableSubscription,FragmentQueryableSubscription> m_fragmentQueryableSubscriptions
            = new LinkedHashMap<FragmentQueryableSubscription, FragmentQueryableSubscription>();

    public SimpleFragmentQueryableSupport(Executor executor) {
        Require.neqNull(executor, "executor");

        m_executor = executor;
    }

    public FragmentQueryable getFragmentQueryable() {
        return m_fragmentQueryable;
    }

    /**
     * A duplicate source fails before it is added; each current subscription then queues a
     * subscribe to it with its own partial condition.
     */
    public void addFragmentQueryable(FragmentQueryable fragmentQueryable) {
        Require.neqNull(fragmentQueryable, "fragmentQueryable");

        synchronized (m_stateLock) {
            Require.eqFalse(m_fragmentQueryables.contains(fragmentQueryable), "m_fragmentQueryables.contains(fragmentQueryable)");
            m_fragmentQueryables.add(fragmentQueryable);
            for (FragmentQueryableSubscription fragmentQueryableSubscription
                    : m_fragmentQueryableSubscriptions.values()) {
                fragmentQueryableSubscription.subscribe(fragmentQueryable);
            }
        }
    }

    /**
     * Requires the source to be registered, then queues each subscription's unsubscribe from it.
     */
    public void removeFragmentQueryable(FragmentQueryable fragmentQueryable) {
        Require.neqNull(fragmentQueryable, "fragmentQueryable");

        synchronized (m_stateLock) {
            Require.eqTrue(m_fragmentQueryables.contains(fragmentQueryable), "m_fragmentQueryables.contains(fragmentQueryable)");
            m_fragmentQueryables.remove(fragmentQueryable);
            for (FragmentQueryableSubscription fragmentQueryableSubscription
                    : m_fragmentQueryableSubscriptions.values()) {
                fragmentQueryableSubscription.unsubscribe(fragmentQueryable);
            }
        }
    }

    /**
     * Allows one subscription per condition and listener pair: the same listener with two
     * different conditions gives two entries, and the same pair twice fails. The new entry is
     * stored before its subscribe tasks are queued for every current source.
     */
    private void subscribeFragmentsWithPartialCondition(PartialCondition partialCondition, FragmentQueryable.Listener listener) {
        Require.neqNull(partialCondition, "partialCondition");
        Require.neqNull(listener, "listener");

        synchronized (m_stateLock) {
            final FragmentQueryableSubscription fragmentQueryableSubscription = new FragmentQueryableSubscription(partialCondition, listener);
            Require.eqFalse(m_fragmentQueryableSubscriptions.containsKey(fragmentQueryableSubscription), "m_fragmentQueryableSubscriptions.containsKey(fragmentQueryableSubscription)");
            m_fragmentQueryableSubscriptions.put(fragmentQueryableSubscription, fragmentQueryableSubscription);
            for (FragmentQueryable fragmentQueryable : m_fragmentQueryables) {
                fragmentQueryableSubscription.subscribe(fragmentQueryable);
            }
        }
    }

    private void unsubscribeFragmentsWithPartialCondition(PartialCondition partialCondition, FragmentQueryable.Listener listener) {
        Require.neqNull(partialCondition, "partialCondition");
        Require.neqNull(listener, "listener");

        synchronized (m_stateLock) {
            // Removing with a fresh, equal key returns the stored subscription, which is the
            // object the sources hold; null means the pair was never subscribed.
            final FragmentQueryableSubscription fragmentQueryableSubscription
                    = m_fragmentQueryableSubscriptions.remove(new FragmentQueryableSubscription(partialCondition, listener));
            Require.neqNull(fragmentQueryableSubscription, "fragmentQueryableSubscription");
            for (FragmentQueryable fragmentQueryable : m_fragmentQueryables) {
                fragmentQueryableSubscription.unsubscribe(fragmentQueryable);
            }
        }
    }

    /**
     * Listener given to each source. It keeps the condition so that it can both subscribe and
     * unsubscribe with the same arguments.
     */
    private class FragmentQueryableSubscription implements FragmentQueryable.Listener {
        private final PartialCondition m_partialCondition;
        private final FragmentQueryable.Listener m_listener;

        public FragmentQueryableSubscription(PartialCondition partialCondition, FragmentQueryable.Listener listener) {
            m_partialCondition = partialCondition;
            m_listener = listener;
        }

        /**
         * Equal only when both the condition and the listener are equal.
         */
        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            final FragmentQueryableSubscription fragmentQueryableSubscription = (FragmentQueryableSubscription)that;

            if (!m_partialCondition.equals(fragmentQueryableSubscription.m_partialCondition)) return false;
            if (!m_listener.equals(fragmentQueryableSubscription.m_listener)) return false;

            return true;
        }

        /**
         * Hash is 31 * condition hash + listener hash, so hashes 3 and 4 give 97; this matches
         * equals, which lets the map find equal keys.
         */
        @Override
        public int hashCode() {
            int result = m_partialCondition.hashCode();
            result = 31 * result + m_listener.hashCode();

            return result;
        }

        /**
         * Each fragment is handed to the listener unchanged as an executor task.
         */
        public void handleFragment(final Fragment fragment) {
            m_executor.execute(new Runnable() {
                public void run() {
                    m_listener.handleFragment(fragment);
                }
            });
        }

        /**
         * Queued on the executor because callers hold m_stateLock. Subscribe and unsubscribe pass
         * this same instance so the source can match them.
         */
        public void subscribe(final FragmentQueryable fragmentQueryable) {
            m_executor.execute(new Runnable() {
                public void run() {
                    fragmentQueryable.subscribeFragmentsWithPartialCondition(m_partialCondition, FragmentQueryableSubscription.this);
                }
            });
        }

        public void unsubscribe(final FragmentQueryable fragmentQueryable) {
            m_executor.execute(new Runnable() {
                public void run() {
                    fragmentQueryable.unsubscribeFragmentsWithPartialCondition(m_partialCondition, FragmentQueryableSubscription.this);
                }
            });
        }
    }
}
