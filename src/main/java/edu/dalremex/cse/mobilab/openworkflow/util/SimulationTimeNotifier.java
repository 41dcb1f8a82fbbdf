/*
 * Keeps the current simulated time and calls listeners once the time they subscribed for is
 * reached. Subscriptions wait in a sorted map of future times. Whenever time advances or a
 * subscription is added, each entry at or before the current time moves to a map of past times and
 * its listeners are notified, earliest time first. Time may only move forward, and each change and
 * subscription must come from the thread that the ThreadChecker accepts.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SimulationTimeNotifier implements TimeNotifier, SystemTimeProvider, SimulationTimeDriver.Listener
{

    public SimulationTimeNotifier(Time systemTime, ThreadChecker threadChecker)
    {
        Require.neqNull(systemTime,"systemTime");
        Require.neqNull(threadChecker,"threadChecker");
        m_systemTime=systemTime;
        m_threadChecker=threadChecker;
    }

    public void setSystemTime(Time systemTime)
    {
        Require.neqNull(systemTime,"systemTime");
        // Moving time backward fails this requirement; an equal time is accepted but returns below
        // without notifying.
        Require.leqZero(m_systemTime.compareTo(systemTime),"m_systemTime.compareTo(systemTime)");
        m_threadChecker.requireIsCorrectThread();
        if(m_systemTime.equals(systemTime))
            return;
        m_systemTime=systemTime;
        notifyReadyTimeListeners();
    }

    public Time getSystemTime()
    { return m_systemTime; }

    public void subscribeTimeNotification(Time time, TimeNotifier.Listener listener)
    {
        Require.neqNull(time,"time");
        Require.neqNull(listener,"timeNotifierListener");
        m_threadChecker.requireIsCorrectThread();
        Set<TimeNotifier.Listener> timeNotifierListeners = m_timeToFutureListenersMap.get(time);
        // Sets are created on first use for each time and keep subscription order, so listeners
        // for the same time are called in the order they subscribed.
        if(null==timeNotifierListeners)
        {
            timeNotifierListeners=new LinkedHashSet<TimeNotifier.Listener>();
            m_timeToFutureListenersMap.put(time,timeNotifierListeners);
        }
        // A listener may subscribe for several times, but only once for each time.
        Require.eqFalse(timeNotifierListeners.contains(listener),"timeNotifierListeners.contains(timeNotifierListener)");
        timeNotifierListeners.add(listener);
        // A time at or before the current one is notified at once, within this call.
        notifyReadyTimeListeners();
    }

    public void unsubscribeTimeNotification(Time time, TimeNotifier.Listener listener)
    {
        Require.neqNull(time,"time");
        Require.neqNull(listener,"timeNotifierListener");
        m_threadChecker.requireIsCorrectThread();
        SortedMap<Time, Set<TimeNotifier.Listener>> timeToTimeListenerMap;
        // Notified subscriptions stay in the past map, so they can still be unsubscribed; the time
        // must be in one of the two maps or the requirement fails.
        if(m_timeToFutureListenersMap.containsKey(time))
            timeToTimeListenerMap=m_timeToFutureListenersMap;
        else
        {
            Require.eqTrue(m_timeToPastListenersMap.containsKey(time),"m_timeToPastListenersMap.containsKey(time)");
            timeToTimeListenerMap=m_timeToPastListenersMap;
        }
        Set<TimeNotifier.Listener> timeNotifierListeners = timeToTimeListenerMap.get(time);
        Require.eqTrue(timeNotifierListeners.contains(listener),"timeNotifierListeners.contains(timeNotifierListener)");
        timeNotifierListeners.remove(listener);
        // Empty sets are dropped, so no time keeps an entry without listeners.
        if(timeNotifierListeners.isEmpty())
            timeToTimeListenerMap.remove(time);
    }

    private void notifyReadyTimeListeners()
    {
        // First collect any listeners that are ready for notification and move them to the map of past due time
        // listeners, then notify them.  Ready entries are removed from the future listeners map and added to the
        // past listeners map before any notification, so a listener that re-entrantly subscribes while being
        // notified is not notified twice for the same time.
        List<Tuple2<TimeNotifier.Listener, Time>> pendingNotifications=new LinkedList<Tuple2<TimeNotifier.Listener, Time>>();
        Iterator<Map.Entry<Time,Set<TimeNotifier.Listener>>> itr=m_timeToFutureListenersMap.entrySet().iterator();
        while(itr.hasNext())
        {
            Map.Entry<Time, Set<TimeNotifier.Listener>> entry = itr.next();
            Time desiredTime=entry.getKey();
            // The map is sorted ascending, so the first key after the current time ends the scan,
            // since every later key is later still.
            if(desiredTime.compareTo(m_systemTime) > 0)
                break;
            // Removing through the iterator avoids a ConcurrentModificationException from the
            // TreeMap.
            itr.remove();
            Set<TimeNotifier.Listener> futureTimeNotifierListeners=entry.getValue();
            for(TimeNotifier.Listener timeNotifierListener : futureTimeNotifierListeners)
                pendingNotifications.add(new Tuple2<TimeNotifier.Listener, Time>(timeNotifierListener,desiredTime));
            if(m_timeToPastListenersMap.containsKey(desiredTime))
            {
                Set<TimeNotifier.Listener> pastTimeNotifierListeners=m_timeToPastListenersMap.get(desiredTime);
                // If the time is already in the past map, the new listeners are merged into its
                // set; otherwise the future set itself is moved over.
                pastTimeNotifierListeners.addAll(futureTimeNotifierListeners);
            }
            else
                m_timeToPastListenersMap.put(desiredTime,futureTimeNotifierListeners);
        }
        for(Tuple2<TimeNotifier.Listener, Time> pendingNotification : pendingNotifications)
            pendingNotification.getA().notifyTimeReached(pendingNotification.getB());
    }

    private final SortedMap<Time, Set<TimeNotifier.Listener>> m_timeToFutureListenersMap=new TreeMap<Time, Set<TimeNotifier.Listener>>();
    private final SortedMap<Time, Set<TimeNotifier.Listener>> m_timeToPastListenersMap=new TreeMap<Time, Set<TimeNotifier.Listener>>();
    /**
     * Volatile so that getSystemTime on other threads sees the latest time written on the checked
     * thread.
     */
    private volatile Time m_systemTime;
    private final ThreadChecker m_threadChecker;

}
