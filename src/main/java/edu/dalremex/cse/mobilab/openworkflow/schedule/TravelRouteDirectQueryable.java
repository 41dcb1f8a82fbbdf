package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;

import java.util.Map;

/**
 * Allows direct access to all known travel routes.
 *
 */

public interface TravelRouteDirectQueryable {
    /**
     * Gets the travel route between two locations.
     * @param startLocation The start location.
     * @param endLocation The end location.
     * @return The travel route.
     */
    TravelRoute getTravelRoute(Location startLocation, Location endLocation);

    /**
     * Gets the map from a pair of start and end locations to a TravelRoute describing information regarding to a route between the locations and the associated automatic transition properties.
     * @return The map.  The caller is not allowed to modify the map.
     */
    Map<Tuple2<Location, Location>, TravelRoute> getStartLocationEndLocationToTravelRouteMap();
}
