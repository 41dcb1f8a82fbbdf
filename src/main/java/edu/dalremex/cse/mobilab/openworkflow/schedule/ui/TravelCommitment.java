/*
 * Immutable schedule entry for a trip: a time period plus the locations at its start and end, all
 * required non-null at construction. It has no single location, so getLocation fails through
 * Assert.statementNeverExecuted and callers must use getInitialLocation and getFinalLocation
 * instead.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriod;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

public class TravelCommitment implements ScheduleManager.InternalCommitment {

    private final TimePeriod m_timePeriod;
    private final Location m_initialLocation;
    private final Location m_finalLocation;

    /**
     * Stores the three values as given; the two locations are not compared, so a trip may start
     * and end at the same place.
     */
    public TravelCommitment(TimePeriod timePeriod, Location initialLocation,
                            Location finalLocation) {
        Require.neqNull(timePeriod, "timePeriod");
        Require.neqNull(initialLocation, "initialLocation");
        Require.neqNull(finalLocation, "finalLocation");
        m_timePeriod = timePeriod;
        m_initialLocation = initialLocation;
        m_finalLocation = finalLocation;
    }

    public TimePeriod getTimePeriod() {
        return m_timePeriod;
    }

    // A travel commitment has an initial and a final location instead of a single one.
    public Location getLocation() {
        throw Assert.statementNeverExecuted();
    }

    public Location getInitialLocation() {
        return m_initialLocation;
    }

    public Location getFinalLocation() {
        return m_finalLocation;
    }
}
