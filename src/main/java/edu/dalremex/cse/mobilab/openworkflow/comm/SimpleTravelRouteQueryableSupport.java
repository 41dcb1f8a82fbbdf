/*
 * Merges any number of upstream TravelRouteQueryable sources behind one facade queryable, with
 * subscriptions keyed by host id. Each client (host id, listener) subscription is stored as a
 * relay object that is the listener registered with every source. Adding a source subscribes all
 * stored relays to it, and removing it unsubscribes them. Source subscribe and unsubscribe calls
 * and client route updates are posted to the executor, while m_stateLock guards the source set and
 * the subscription map.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class SimpleTravelRouteQueryableSupport implements TravelRouteQueryableSupport
{
    private final Object m_stateLock = new Object();
    private final Executor m_executor;

    /**
     * Facade handed to clients. Each method forwards its HostId argument and listener to the
     * enclosing instance, and rethrows a RequirementFailure after passing it through
     * adjustForDelegatingMethodAndSyntheticAccessor.
     */
    private final TravelRouteQueryable m_travelRouteQueryable = new TravelRouteQueryable()
    {
        public void subscribeTravelRoutes(HostId task, Listener listener)
        {
            try
            {
                SimpleTravelRouteQueryableSupport.this.subscribeTravelRoutes(task, listener);
            }
            catch (RequirementFailure requirementFailure)
            {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }

        public void unsubscribeTravelRoutes(HostId task, Listener listener)
        {
            try
            {
                SimpleTravelRouteQueryableSupport.this.unsubscribeTravelRoutes(task, listener);
            }
            catch (RequirementFailure requirementFailure)
            {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }
    };

    /**
     * Registered sources, each at most once, kept in insertion order.
     */
    private final Set<TravelRouteQueryable> m_travelRouteQueryables = new LinkedHashSet<>();

    /**
     * Relays mapped to themselves, so unsubscribeTravelRoutes can find the stored relay using an
     * equal probe built from host id and listener. The stored relay is the object actually
     * registered with the sources.
     */
    private final Map<TravelRouteQueryableSubscription, TravelRouteQueryableSubscription> m_travelRouteQueryableSubscriptions =
            new LinkedHashMap<>();

    public SimpleTravelRouteQueryableSupport(Executor executor)
    {
        Require.neqNull(executor, "executor");
        m_executor = executor;
    }

    public TravelRouteQueryable getTravelRouteQueryable()
    {
        return m_travelRouteQueryable;
    }

    /**
     * Registers a source and posts a subscribe of every stored relay to it, so earlier client
     * subscriptions also cover the new source. A duplicate source fails before any change.
     */
    public void addTravelRouteQueryable(TravelRouteQueryable travelRouteQueryable)
    {
        Require.neqNull(travelRouteQueryable, "travelRouteQueryable");
        synchronized (m_stateLock)
        {
            Require.eqFalse(m_travelRouteQueryables.contains(travelRouteQueryable),
                    "m_travelRouteQueryables.contains(travelRouteQueryable)");
            m_travelRouteQueryables.add(travelRouteQueryable);

            for (TravelRouteQueryableSubscription travelRouteQueryableSubscription : m_travelRouteQueryableSubscriptions.values())
            {
                travelRouteQueryableSubscription.subscribe(travelRouteQueryable);
            }
        }
    }

    /**
     * Unregisters a source and posts unsubscribes of every stored relay from it; the relays stay
     * stored for the remaining sources. An unknown source fails the requirement.
     */
    public void removeTravelRouteQueryable(TravelRouteQueryable travelRouteQueryable)
    {
        Require.neqNull(travelRouteQueryable, "travelRouteQueryable");
        synchronized (m_stateLock)
        {
            Require.eqTrue(m_travelRouteQueryables.contains(travelRouteQueryable),
                    "m_travelRouteQueryables.contains(travelRouteQueryable)");
            m_travelRouteQueryables.remove(travelRouteQueryable);

            for (TravelRouteQueryableSubscription travelRouteQueryableSubscription : m_travelRouteQueryableSubscriptions.values())
            {
                travelRouteQueryableSubscription.unsubscribe(travelRouteQueryable);
            }
        }
    }

    /**
     * Stores a new relay for (host id, listener) and posts its registration to every current
     * source. An equal pair that is already stored fails the requirement, and nothing is added.
     */
    private void subscribeTravelRoutes(HostId hostId, TravelRouteQueryable.Listener listener)
    {
        Require.neqNull(hostId, "hostId");
        Require.neqNull(listener, "listener");
        synchronized (m_stateLock)
        {
            TravelRouteQueryableSubscription travelRouteQueryableSubscription =
                    new TravelRouteQueryableSubscription(hostId, listener);
            Require.eqFalse(m_travelRouteQueryableSubscriptions.containsKey(travelRouteQueryableSubscription),
                    "m_travelRouteQueryableSubscriptions.containsKey(travelRouteQueryableSubscription)");
            m_travelRouteQueryableSubscriptions.put(travelRouteQueryableSubscription, travelRouteQueryableSubscription);

            for (TravelRouteQueryable travelRouteQueryable : m_travelRouteQueryables)
            {
                travelRouteQueryableSubscription.subscribe(travelRouteQueryable);
            }
        }
    }

    /**
     * Removes the relay equal to (host id, listener) and posts unsubscribes of the stored relay
     * from every current source. If none is stored, remove returns null and the requirement fails.
     * Being public, this can be called directly as well as through the facade.
     */
    public void unsubscribeTravelRoutes(HostId hostId, TravelRouteQueryable.Listener listener)
    {
        Require.neqNull(hostId, "hostId");
        Require.neqNull(listener, "listener");
        synchronized (m_stateLock)
        {
            TravelRouteQueryableSubscription travelRouteQueryableSubscription =
                    m_travelRouteQueryableSubscriptions.remove(new TravelRouteQueryableSubscription(hostId, listener));
            Require.neqNull(travelRouteQueryableSubscription, "travelRouteQueryableSubscription");
            for (TravelRouteQueryable travelRouteQueryable : m_travelRouteQueryables)
            {
                travelRouteQueryableSubscription.unsubscribe(travelRouteQueryable);
            }
        }
    }

    /**
     * Relay registered with each source for one host id. It forwards every route update from any
     * source to the client listener on the executor, one call per source report, without naming
     * the source.
     */
    private class TravelRouteQueryableSubscription implements TravelRouteQueryable.Listener
    {
        private final HostId m_hostId;
        private final TravelRouteQueryable.Listener m_listener;

        private TravelRouteQueryableSubscription(HostId hostId, TravelRouteQueryable.Listener listener)
        {
            m_hostId = hostId;
            m_listener = listener;
        }

        /**
         * Equal when listener and host id are equal, which the probe lookup in
         * unsubscribeTravelRoutes relies on; hashCode combines the same two fields.
         */
        @Override
        public boolean equals(Object that)
        {
            if (this == that)
                return true;
            if (that == null || getClass() != that.getClass())
                return false;

            final TravelRouteQueryableSubscription travelRouteQueryableSubscription = (TravelRouteQueryableSubscription) that;
            if (!m_listener.equals(travelRouteQueryableSubscription.m_listener))
                return false;
            return m_hostId.equals(travelRouteQueryableSubscription.m_hostId);
        }

        @Override
        public int hashCode()
        {
            int result = m_hostId.hashCode();
            result = 31 * result + m_listener.hashCode();
            return result;
        }

        /**
         * Returns as soon as the forward is queued; the old and new route sets are passed on as
         * received.
         */
        public void updateTravelRoutes(final Set<TravelRoute> oldTravelRoutes, final Set<TravelRoute> newTravelRoutes)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    m_listener.updateTravelRoutes(oldTravelRoutes, newTravelRoutes);
                }
            });
        }

        /**
         * Registers this relay, not the client listener, with the source, so route updates come
         * back through updateTravelRoutes.
         */
        public void subscribe(final TravelRouteQueryable travelRouteQueryable)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    travelRouteQueryable.subscribeTravelRoutes(m_hostId, TravelRouteQueryableSubscription.this);
                }
            });
        }

        /**
         * Passes the same host id and relay object that subscribe registered.
         */
        public void unsubscribe(final TravelRouteQueryable travelRouteQueryable)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    travelRouteQueryable.unsubscribeTravelRoutes(m_hostId, TravelRouteQueryableSubscription.this);
                }
            });
        }
    }
}
