package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

/**
 * Indicates the current geographic location, and tells subscribers when
 * it changes.
 */
public interface CurrentLocationManager extends Disposable
{
   /**
    * Tells the current geographic location as determined by this manager.
    */
   Location getCurrentLocation();

   /**
    * Causes the current geographic location manager to update its current
    * geographic location.
    */
   void setCurrentLocation(Location location);

   /**
    * Receives notifications from a CurrentLocationManager about changes
    * in the current geographic location.
    */
   interface Listener
   {
      /**
       * Notifies the subscriber that the current geographic location has
       * changed.
       */
      void updateCurrentLocation(Location location);
   }

   /**
    * Subscribes a listener to receive notifications about changes in the
    * current geographic location.  This will invoke updateCurrentLocation
    * immediately.
    */
   void subscribeCurrentLocation(Listener listener);

   /**
    * Stops a listener from receiving notifications about changes in the
    * current geographic location.
    */
   void unsubscribeCurrentLocation(Listener listener);
}
