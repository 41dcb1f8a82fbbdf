package edu.dalremex.cse.mobilab.openworkflow.schedule;

/**
 * The data regarding the route between two locations.
 *
 */

public interface TravelRoute {
    /**
     * The start location of the route.
     * @return The start location.
     */
    Location getStartLocation();

    /**
     * The end location of the route.
     * @return The end location.
     */
    Location getEndLocation();

    /**
     * Gets the duration of travel along the route.
     * @return The travel duration.
     */
    Duration getTravelDuration();

    /**
     * Gets the duration that a notification must be sent before an automatic transition.
     * @return The advance-warning duration.
     */
    Duration getAdvanceWarningDuration();
}
