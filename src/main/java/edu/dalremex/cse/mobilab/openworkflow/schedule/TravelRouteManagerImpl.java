/*
 * Loads all travel routes once, at construction, from the XML element persisted under
 * TRAVEL_ROUTE_STORE_NAME and keys each by its (start, end) pair in an insertion-ordered map.
 * Lookups and subscriptions are then answered from that map. A pair with no stored route gets a
 * fresh default route built from the two UNKNOWN constants. Subscribers for this manager's own
 * host receive the whole route set on subscribing, while subscriptions naming another host are
 * only recorded. Every public method except the map getter checks through ThreadChecker that it
 * runs on the expected thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.comm.TravelRouteQueryable;
import edu.dalremex.cse.mobilab.openworkflow.shell.PersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;
import edu.dalremex.cse.mobilab.openworkflow.util.XmlDeserializationException;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * A manager of travel routes between locations.
 *
 */

public class TravelRouteManagerImpl implements TravelRouteManager {
    // If a travel route is unknown, this default value would be used.
    public static final DurationImpl UNKNOWN_TRAVEL_DURATION = new DurationImpl(3600000L);

    /**
     * Default advance warning, paired with UNKNOWN_TRAVEL_DURATION, for any route missing from the
     * store.
     */
    public static final DurationImpl UNKNOWN_ADVANCE_WARNING_DURATION = new DurationImpl(900000L);

    private final PersistenceProvider m_persistenceProvider;

    private final HostId m_hostId;

    private final Logger m_logger;

    private final ThreadChecker m_threadChecker;

    // Map from a pair of start and end locations to a TravelRoute describing information regarding to a route between the locations and the associated automatic transition properties.
    private final Map<Tuple2<Location, Location>, TravelRoute> m_startLocationEndLocationToTravelRouteMap = new LinkedHashMap<>();

    /**
     * Read-only view over the same backing map, so it always reflects its contents; this is the
     * object the map getter hands out.
     */
    private final Map<Tuple2<Location, Location>, TravelRoute> m_unmodifiableStartLocationEndLocationToTravelRouteMap = Collections.unmodifiableMap(m_startLocationEndLocationToTravelRouteMap);

    /**
     * Listeners subscribed under this manager's own host id; duplicates are rejected on subscribe.
     */
    private final List<Listener> m_rightHostListeners = new LinkedList<>();

    /**
     * Listeners subscribed under some other host id, kept with that id; uniqueness is per (host,
     * listener) pair, so one listener may appear under several hosts.
     */
    private final List<Tuple2<HostId, Listener>> m_wrongHostListeners = new LinkedList<>();

    public TravelRouteManagerImpl(PersistenceProvider persistenceProvider, HostId hostId, Logger logger, ThreadChecker threadChecker) {
        Require.neqNull(persistenceProvider, "persistenceProvider");
        Require.neqNull(hostId, "hostId");
        Require.neqNull(logger, "logger");
        Require.neqNull(threadChecker, "threadChecker");

        m_persistenceProvider = persistenceProvider;
        m_hostId = hostId;
        m_logger = logger;
        m_threadChecker = threadChecker;

        Element element;
        try {
            // It's an assertion failure if the element does not exist.
            element = m_persistenceProvider.loadXmlByName(TRAVEL_ROUTE_STORE_NAME);
        }
        catch (PersistenceProvider.NameNotFoundException e) {
            throw Assert.exceptionNeverCaught(e);
        }

        SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();
        // Only child elements are read, so whitespace text and comments in the stored content
        // are skipped.
        for (Element child : element.getChildren()) {
            try {
                TravelRoute travelRoute = simpleXmlSerializer.deserializeTravelRoute(child);
                // Each route is keyed by its own start and end. If the store holds two routes for
                // the same pair, the later one replaces the earlier but keeps the first one's
                // place in iteration order.
                m_startLocationEndLocationToTravelRouteMap.put(new Tuple2<>(travelRoute.getStartLocation(), travelRoute.getEndLocation()), travelRoute);
            }
            catch (XmlDeserializationException e) {
                // A child that fails to deserialize aborts construction the same way a missing
                // store does, so no partially loaded manager is returned.
                throw Assert.exceptionNeverCaught(e);
            }
        }
    }

    public void dispose() {
        m_threadChecker.requireIsCorrectThread();
        // Nothing to do.
    }

    public TravelRoute getTravelRoute(Location startLocation, Location endLocation) {
        Require.neqNull(startLocation, "startLocation");
        Require.neqNull(endLocation, "endLocation");
        // Distinct endpoints are required here to match the same notEquals check in
        // TravelRouteImpl's constructor, which the fallback below must pass.
        Require.notEquals(startLocation, "startLocation", endLocation, "endLocation");
        m_threadChecker.requireIsCorrectThread();

        // The lookup is directional: a stored route from A to B does not answer a query from B to
        // A.
        TravelRoute travelRoute = m_startLocationEndLocationToTravelRouteMap.get(new Tuple2<Location, Location>(startLocation, endLocation));
        if (null == travelRoute) {
            m_logger.warn("TravelRouteManagerImpl: Unknown travel duration from " + startLocation + " to " + endLocation + ".");
            // The fallback is neither stored nor cached, so every miss logs a warning and
            // allocates a new route, and the map stays unchanged.
            travelRoute = new TravelRouteImpl(startLocation, endLocation, UNKNOWN_TRAVEL_DURATION, UNKNOWN_ADVANCE_WARNING_DURATION);
        }

        return travelRoute;
    }

    public Map<Tuple2<Location, Location>, TravelRoute> getStartLocationEndLocationToTravelRouteMap() {
        // There is no thread check here; the same view object is returned on every call.
        return m_unmodifiableStartLocationEndLocationToTravelRouteMap;
    }

    public void subscribeTravelRoutes(HostId hostId, Listener listener) {
        Require.neqNull(hostId, "hostId");
        Require.neqNull(listener, "listener");
        m_threadChecker.requireIsCorrectThread();

        if (!m_hostId.equals(hostId)) {
            Tuple2<HostId, Listener> listenerTuple = new Tuple2<>(hostId, listener);
            Require.eqFalse(m_wrongHostListeners.contains(listenerTuple), "m_wrongHostListeners.contains(listenerTuple)");
            // Subscriptions for other hosts are only recorded; this method sends them no routes.
            m_wrongHostListeners.add(listenerTuple);
        }
        else {
            Require.eqFalse(m_rightHostListeners.contains(listener), "m_rightHostListeners.contains(listener)");
            // The listener is added before the initial snapshot, which is a LinkedHashSet copy of
            // the map values in load order, passed with null as the first argument.
            m_rightHostListeners.add(listener);

            // Send the new listener all known routes right away.
            listener.updateTravelRoutes(null, new LinkedHashSet<>(m_startLocationEndLocationToTravelRouteMap.values()));

            m_logger.debug("TravelRouteManagerImpl: Subscription added.");
        }
    }

    public void unsubscribeTravelRoutes(HostId hostId, Listener listener) {
        Require.neqNull(hostId, "hostId");
        Require.neqNull(listener, "listener");
        m_threadChecker.requireIsCorrectThread();

        if (!m_hostId.equals(hostId)) {
            Tuple2<HostId, Listener> listenerTuple = new Tuple2<>(hostId, listener);
            // Unsubscribing requires the exact (host, listener) pair given on subscribe, so a pair
            // that was never registered fails this check.
            Require.eqTrue(m_wrongHostListeners.contains(listenerTuple), "m_wrongHostListeners.contains(listenerTuple)");
            m_wrongHostListeners.remove(listenerTuple);
        }
        else {
            Require.eqTrue(m_rightHostListeners.contains(listener), "m_rightHostListeners.contains(listener)");
            m_rightHostListeners.remove(listener);

            m_logger.debug("TravelRouteManagerImpl: Subscription removed.");
        }
    }

}
