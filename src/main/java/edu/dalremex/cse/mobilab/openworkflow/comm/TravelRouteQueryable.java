package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;

import java.util.Set;

/**
 * Interface to support queries for travel routes.
 */
public interface TravelRouteQueryable
{
  /**
   * Interface for travel route listeners.
   */
  interface Listener
  {
    /**
     * Updates travel routes (called on an implementation defined thread).
     *
     * @param oldTravelRoutes travel routes (or {@code null})
     * @param newTravelRoutes new travel routes (or {@code null})
     */
    void updateTravelRoutes(Set<TravelRoute> oldTravelRoutes,
      Set<TravelRoute> newTravelRoutes);
  }

  /**
   * Subscribes to travel routes.
   *
   * @param toHostId destination host ID
   * @param listener listener
   */
  void subscribeTravelRoutes(HostId toHostId,Listener listener);

  /**
   * Unsubscribes travel routes.
   *
   * @param toHostId destination host ID
   * @param listener listener
   */
  void unsubscribeTravelRoutes(HostId toHostId,Listener listener);
}
