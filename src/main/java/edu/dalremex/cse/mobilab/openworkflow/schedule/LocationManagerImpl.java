/*
 * Answers travel-time queries between locations and keeps a persistence provider given at
 * construction.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.shell.PersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

public class LocationManagerImpl implements LocationManager {
    private final PersistenceProvider m_persistenceProvider;

    public LocationManagerImpl(PersistenceProvider persistenceProvider) {
        Require.neqNull(persistenceProvider, "persistenceProvider");

        m_persistenceProvider = persistenceProvider;
    }

    /**
     * The class holds only the provider reference, so dispose has nothing to release.
     */
    @Override
    public void dispose() {
    }

    @Override
    public Duration getTravelTime(Location startLocation, Location endLocation) {
        // Identical endpoints need no travel, so they return the shared zero Duration.NONE;
        // startLocation must not be null.
        if (startLocation.equals(endLocation)) return Duration.NONE;

        // TODO Implement

        throw Assert.statementNeverExecuted();
    }
}
