/*
 * Immutable, serializable description of a directed route: a start location, a different end
 * location, a non-negative travel duration and a non-negative advance-warning duration. The
 * constructor validates all four before storing them. equals and hashCode cover all four fields,
 * so routes that differ only in a duration are unequal.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

/**
 * The data regarding the route between two locations.
 *
 */

public class TravelRouteImpl implements TravelRoute, Serializable {
    private final Location m_startLocation;
    private final Location m_endLocation;
    private final Duration m_travelDuration;
    private final Duration m_advanceWarningDuration;

    public TravelRouteImpl(Location startLocation, Location endLocation, Duration travelDuration, Duration advanceWarningDuration) {
        Require.neqNull(startLocation, "startLocation");
        Require.neqNull(endLocation, "endLocation");
        // A route from a location to itself is refused here, so every instance links two distinct
        // endpoints.
        Require.notEquals(startLocation, "startLocation", endLocation, "endLocation");
        Require.neqNull(travelDuration, "travelDuration");
        // A zero value passes a greater-or-equal-to-zero test, so a route with no travel time or
        // no advance warning can be built.
        Require.geqZero(travelDuration.getValue(), "travelDuration.getValue()");
        Require.neqNull(advanceWarningDuration, "advanceWarningDuration");
        Require.geqZero(advanceWarningDuration.getValue(), "advanceWarningDuration.getValue()");

        m_startLocation = startLocation;
        m_endLocation = endLocation;
        m_travelDuration = travelDuration;
        m_advanceWarningDuration = advanceWarningDuration;
    }

    public Location getStartLocation() {
        return m_startLocation;
    }

    public Location getEndLocation() {
        return m_endLocation;
    }

    public Duration getTravelDuration() {
        return m_travelDuration;
    }

    public Duration getAdvanceWarningDuration() {
        return m_advanceWarningDuration;
    }

    public boolean equals(Object that) {
        if (this == that) return true;
        // Because of the getClass test, a subclass of TravelRouteImpl never equals a direct
        // instance.
        if (that == null || getClass() != that.getClass()) return false;

        TravelRouteImpl travelRouteImpl = (TravelRouteImpl)that;

        if (!m_advanceWarningDuration.equals(travelRouteImpl.m_advanceWarningDuration)) return false;
        if (!m_endLocation.equals(travelRouteImpl.m_endLocation)) return false;
        if (!m_startLocation.equals(travelRouteImpl.m_startLocation)) return false;
        if (!m_travelDuration.equals(travelRouteImpl.m_travelDuration)) return false;

        return true;
    }

    public int hashCode() {
        // The order is start, end, travel, warning; swapping start and end generally changes the
        // hash, matching the directional equality.
        int result = m_startLocation.hashCode();
        result = 31 * result + m_endLocation.hashCode();
        result = 31 * result + m_travelDuration.hashCode();
        result = 31 * result + m_advanceWarningDuration.hashCode();
        return result;
    }

    public String toString() {
        return "{TravelRoute start:" + m_startLocation + " end:" + m_endLocation + " travel:" + m_travelDuration + " warning:" + m_advanceWarningDuration + '}';
    }
}
