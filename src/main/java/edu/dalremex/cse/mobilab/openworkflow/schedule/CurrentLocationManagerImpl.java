/*
 * Holds one current location that changes only through setCurrentLocation, and pushes each new
 * value to subscribed listeners in the order they subscribed, which the LinkedHashSet preserves.
 * Subscribing delivers the current value at once, so a listener never needs a separate read to
 * start. Subscribe, unsubscribe, set and dispose check the thread through the ThreadChecker first;
 * getCurrentLocation does not.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps a current location that is set explicitly by callers.
 */
public class CurrentLocationManagerImpl
      implements CurrentLocationManager
{
   public CurrentLocationManagerImpl(
         Location                  startLocation,
         ThreadChecker             threadChecker)
   {
      Require.neqNull(startLocation, "startLocation");
      Require.neqNull(threadChecker, "threadChecker");

      m_currentLocation = startLocation;
      m_threadChecker = threadChecker;
   }

   public void dispose()
   {
      m_threadChecker.requireIsCorrectThread();
   }

   public void subscribeCurrentLocation(Listener listener)
   {
      Require.neqNull(listener, "listener");
      // Subscribing the same listener twice is rejected, so each listener is called at most once
      // per change.
      Require.eqFalse(m_listeners.contains(listener),
            "m_listeners.contains(listener)");
      m_threadChecker.requireIsCorrectThread();

      m_listeners.add(listener);

      // The listener is called only after it has been added, so if it sets a new location from
      // inside this callback, it also receives that update.
      listener.updateCurrentLocation(m_currentLocation);
   }

   public void unsubscribeCurrentLocation(Listener listener)
   {
      Require.neqNull(listener, "listener");
      Require.eqTrue(m_listeners.contains(listener),
            "m_listeners.contains(listener)");
      m_threadChecker.requireIsCorrectThread();

      m_listeners.remove(listener);
   }

   public Location getCurrentLocation()
   {
      return m_currentLocation;
   }

   public void setCurrentLocation(Location location)
   {
      Require.neqNull(location, "location");
      m_threadChecker.requireIsCorrectThread();

      // The field is assigned before any listener runs, so a listener that calls
      // getCurrentLocation sees the new value rather than the old one.
      m_currentLocation = location;

      // Iterate over a copy so listeners may unsubscribe while notified
      for (Listener listener : new ArrayList<Listener>(m_listeners))
      {
         listener.updateCurrentLocation(m_currentLocation);
      }
   }

   private final ThreadChecker                          m_threadChecker;
   private       Location                               m_currentLocation;
   private final Set <Listener>                         m_listeners =
         new LinkedHashSet <Listener>();
}
