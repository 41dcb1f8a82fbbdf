package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;

/**
 * TimeNotifier
 */
public interface TimeNotifier
{
    //----- Listener

    public interface Listener
    {
        /**
         * SimulationTimeNotifier passes the subscribed time here, which may be earlier than the
         * current system time.
         */
        void notifyTimeReached(Time time);
    }

    //----- Public methods

    /**
     * Registers time notification.
     * This method may be called before or after the given time is reached. All listeners that
     * subscribe to a particular point in time will be notified when that point in time is reached
     * or a later point in time occurs.
     *
     * @param time time to be notified of
     * @param listener listener to be called with notifications
     */
    void subscribeTimeNotification(Time time, Listener listener);

    /**
     * Unregisters time notification.
     * If there are no more listeners subscribing to the specified point in time, then this method
     * will unregister for that notification from the underlying system.
     *
     * @param time time
     * @param listener listener to remove
     */
    void unsubscribeTimeNotification(Time time, Listener listener);
}
