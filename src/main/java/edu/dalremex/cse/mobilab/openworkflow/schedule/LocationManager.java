package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

/**
 * Tracks location objects and performs location-related calculations.
 */
public interface LocationManager extends Disposable {
    /**
     * Returns a duration for the time it would take to go between the provided two locations
     * @param startLocation origin
     * @param endLocation destination
     * @return the amount of time it takes to travel between those two points
     */
    Duration getTravelTime( Location startLocation, Location endLocation);
}
