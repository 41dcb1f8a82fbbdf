package edu.dalremex.cse.mobilab.openworkflow.comm;

/**
 * Interface to support the TravelRouteQueryable interface.
 */
public interface TravelRouteQueryableSupport
{
  /**
   * Gets the travel route queryable.
   *
   * @return travel route queryable
   */
  TravelRouteQueryable getTravelRouteQueryable();

  /**
   * Adds a travel route queryable.
   *
   * @param travelRouteQueryable travel route queryable
   */
  void addTravelRouteQueryable(TravelRouteQueryable travelRouteQueryable);

  /**
   * Removes a travel route queryable.
   *
   * @param travelRouteQueryable travel route queryable
   */
  void removeTravelRouteQueryable(TravelRouteQueryable travelRouteQueryable);
}
