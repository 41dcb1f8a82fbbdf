/*
 * Bundles the support interfaces for each queryable kind with Disposable, so one object manages
 * and releases them all.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

public interface CommProxy extends FragmentQueryableSupport, TaskAvailabilityQueryableSupport, TravelRouteQueryableSupport, WorkflowStatusQueryableSupport, AuctionQueryableSupport, ExecutionDataQueryableSupport, DemoControllableSupport, Disposable {
	
}
