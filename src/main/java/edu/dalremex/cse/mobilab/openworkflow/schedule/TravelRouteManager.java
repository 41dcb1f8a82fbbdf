/*
 * Travel route manager contract combining queries, disposal and direct map access, plus the
 * persistence name its routes are stored under.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.comm.TravelRouteQueryable;
import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

/**
 * A manager of travel routes between locations.
 *
 */

public interface TravelRouteManager extends TravelRouteQueryable, Disposable, TravelRouteDirectQueryable {
    static final String TRAVEL_ROUTE_STORE_NAME = "TravelRouteStore";
}
