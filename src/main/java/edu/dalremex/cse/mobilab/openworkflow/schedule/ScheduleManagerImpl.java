/*
 * Keeps one traveller's schedule: internal commitments sorted by start time, external commitments
 * in insertion order, and a set of listeners for each kind. An internal commitment is accepted
 * only if the travel time from the commitment before it, and to the commitment after it, fits in
 * the gap between them. Travel times come from the travel route manager, and are zero when both
 * locations are equal. Location and loitering queries find the commitments on either side of a
 * time. They then compare that time with the previous commitment's end and with the moment one
 * must leave for the next. Listeners receive each addition as (null, new), each removal as (old,
 * null) and each replacement as (old, new), and they are sent the current contents when they
 * subscribe.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ScheduleManagerImpl implements ScheduleManager {
    /**
     * Returned by getScheduledLocation once the leave time for the next commitment has passed.
     * getTimeToLeaveForCommitment refuses it as a starting point.
     */
    private static final Location IN_TRANSIT = new LocationImpl("In transit");

    /**
     * Flags for the private add and remove overloads. The public calls notify listeners, while
     * replaceInternalCommitment suppresses these notifications so that listeners see a single
     * (old, new) update.
     */
    private static final boolean NOTIFY_LISTENERS = true;
    private static final boolean NO_NOTIFICATION = false;

    /**
     * Orders commitments by start time alone. In the TreeSet this means two commitments with the
     * same start time count as one element, and remove and contains match by start time rather
     * than by equals.
     */
    private static final Comparator<Commitment> BY_START_TIME_COMMITMENT_COMPARATOR =
        new Comparator<Commitment>() {
            @Override
            public int compare(Commitment leftCommitment, Commitment rightCommitment) {
                return leftCommitment.getTimePeriod().getStartTime()
                    .compareTo(rightCommitment.getTimePeriod().getStartTime());
            }
        };

    private final TravelRouteManager m_travelRouteManager;
    /**
     * Stands before all internal commitments. It supplies the start location and acts as the
     * previous commitment in travel details.
     */
    private final InitialPlaceholderCommitment m_initialPlaceholderCommitment;
    private final ThreadChecker m_threadChecker;

    /**
     * External commitments get no travel or overlap checks. They are only stored and reported to
     * listeners.
     */
    private final Set<ExternalCommitment> m_externalCommitments = new LinkedHashSet<ExternalCommitment>();
    private final SortedSet<InternalCommitment> m_internalCommitments =
        new TreeSet<InternalCommitment>(BY_START_TIME_COMMITMENT_COMPARATOR);
    private final Set<InternalCommitmentListener> m_internalCommitmentListeners =
        new LinkedHashSet<InternalCommitmentListener>();
    private final Set<ExternalCommitmentListener> m_externalCommitmentListeners =
        new LinkedHashSet<ExternalCommitmentListener>();

    /**
     * The start location is wrapped in the initial placeholder. The route manager and thread
     * checker must be non-null.
     */
    public ScheduleManagerImpl(TravelRouteManager travelRouteManager, Location startLocation,
                               ThreadChecker threadChecker) {
        Require.neqNull(travelRouteManager, "travelRouteManager");
        Require.neqNull(threadChecker, "threadChecker");

        m_travelRouteManager = travelRouteManager;

        m_initialPlaceholderCommitment = new InitialPlaceholderCommitment(startLocation);
        m_threadChecker = threadChecker;
    }

    public void dispose() {
        m_threadChecker.requireIsCorrectThread();

    }

    /**
     * Iterates over a copy because removing from the TreeSet while iterating over it would throw
     * ConcurrentModificationException. Each removal goes through the public method, so it checks
     * the thread and notifies listeners. External commitments are left in place.
     */
    public void clear() {
        List<InternalCommitment> commitments = new LinkedList<InternalCommitment>(m_internalCommitments);
        for (InternalCommitment commitment : commitments) {
            removeInternalCommitmentFromSchedule(commitment);
        }
    }

    @Override
    public boolean addInternalCommitmentToSchedule(InternalCommitment internalCommitment) {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(internalCommitment, "internalCommitment");
        // Zero-length commitments are rejected. The private overload repeats this check for
        // internal callers.
        Require.notEquals(internalCommitment.getTimePeriod().getDuration(),
                          "internalCommitment.getTimePeriod().getDuration()",
                          Duration.NONE, "Duration.NONE");
        return addInternalCommitmentToSchedule(internalCommitment, NOTIFY_LISTENERS);
    }

    @Override
    public void removeInternalCommitmentFromSchedule(InternalCommitment internalCommitment) {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(internalCommitment, "internalCommitment");

        removeInternalCommitmentFromSchedule(internalCommitment, NOTIFY_LISTENERS);
    }

    /**
     * Swaps one internal commitment for another atomically. If the new one does not fit, the old
     * one is restored, false is returned and listeners hear nothing.
     */
    @Override
    public boolean replaceInternalCommitment(InternalCommitment oldInternalCommitment,
                                             InternalCommitment newInternalCommitment) {
        m_threadChecker.requireIsCorrectThread();
        Require.neqNull(oldInternalCommitment, "oldInternalCommitment");
        Require.neqNull(newInternalCommitment, "newInternalCommitment");
        Require.notEquals(newInternalCommitment.getTimePeriod().getDuration(),
                          "newInternalCommitment.getTimePeriod().getDuration()",
                          Duration.NONE, "Duration.NONE");

        // The old commitment is removed first, so its own slot cannot block the new one. For
        // example, a commitment moved by ten minutes is checked only against the neighbours around
        // it.
        removeInternalCommitmentFromSchedule(oldInternalCommitment, NO_NOTIFICATION);
        if (addInternalCommitmentToSchedule(newInternalCommitment, NO_NOTIFICATION)) {
            for (InternalCommitmentListener internalCommitmentListener : m_internalCommitmentListeners) {
                internalCommitmentListener.updateInternalCommitment(oldInternalCommitment, newInternalCommitment);
            }
            return true;
        } else {
            // With the new commitment rejected, the old one's neighbours are the same as when it
            // was first accepted, so re-adding it is expected to succeed.
            Require.eqTrue(addInternalCommitmentToSchedule(oldInternalCommitment, NO_NOTIFICATION),
                           "addInternalCommitmentToSchedule(oldInternalCommitment, NO_NOTIFICATION)");
            return false;
        }
    }

    @Override
    public void subscribeInternalCommitments(InternalCommitmentListener internalCommitmentListener) {
        Require.neqNull(internalCommitmentListener, "internalCommitmentListener");
        Require.eqFalse(m_internalCommitmentListeners.contains(internalCommitmentListener),
                        "m_internalCommitmentListeners.contains(internalCommitmentListener)");
        m_threadChecker.requireIsCorrectThread();

        m_internalCommitmentListeners.add(internalCommitmentListener);
        // Existing commitments are sent to the new listener as additions, in start-time order.
        for (InternalCommitment commitment : m_internalCommitments) {
            internalCommitmentListener.updateInternalCommitment(null, commitment);
        }
    }

    @Override
    public void unsubscribeInternalCommitments(InternalCommitmentListener internalCommitmentListener) {
        Require.neqNull(internalCommitmentListener, "internalCommitmentListener");
        Require.eqTrue(m_internalCommitmentListeners.contains(internalCommitmentListener),
                       "m_internalCommitmentListeners.contains(internalCommitmentListener)");
        m_threadChecker.requireIsCorrectThread();

        m_internalCommitmentListeners.remove(internalCommitmentListener);
    }

    @Override
    public Location getStartLocation() {
        return m_initialPlaceholderCommitment.getLocation();
    }

    @Override
    public Location getScheduledLocation(Time time) {
        Require.neqNull(time, "time");
        m_threadChecker.requireIsCorrectThread();

        Tuple2<InternalCommitment, InternalCommitment> neighbors = findNeighborCommitments(time);
        InternalCommitment previousCommitment = neighbors.getA();
        InternalCommitment nextCommitment = neighbors.getB();
        // A commitment that starts exactly at the given time counts as the current one. The search
        // restarts at its end, so that commitment becomes the previous one.
        if (null != nextCommitment && nextCommitment.getTimePeriod().getStartTime().equals(time)) {
            neighbors = findNeighborCommitments(nextCommitment.getTimePeriod().getEndTime());
            previousCommitment = neighbors.getA();
            nextCommitment = neighbors.getB();
        }
        // No commitment started before the given time, so the traveller is still at the start
        // location.
        if (null == previousCommitment) {
            return m_initialPlaceholderCommitment.getLocation();
        }
        Location previousLocation = previousCommitment.getLocation();
        // The time falls inside the previous commitment or exactly at its end.
        if (previousCommitment.getTimePeriod().getEndTime().compareTo(time) >= 0) {
            return previousLocation;
        }
        Time leaveTime = getTimeToLeaveForCommitment(previousLocation, nextCommitment);
        // A null leave time means there is no next commitment. Leaving exactly at the given time
        // still counts as being at the previous location, because the comparison is strict.
        if (null != leaveTime && leaveTime.compareTo(time) < 0) {
            return IN_TRANSIT;
        } else {
            return previousLocation;
        }
    }

    @Override
    public Time getEndOfScheduledLoiteringWindow(Time time) {
        Require.neqNull(time, "time");
        m_threadChecker.requireIsCorrectThread();

        Tuple2<InternalCommitment, InternalCommitment> neighbors = findNeighborCommitments(time);
        InternalCommitment previousCommitment = neighbors.getA();
        InternalCommitment nextCommitment = neighbors.getB();
        if (null != nextCommitment && nextCommitment.getTimePeriod().getStartTime().equals(time)) {
            neighbors = findNeighborCommitments(nextCommitment.getTimePeriod().getEndTime());
            previousCommitment = neighbors.getA();
            nextCommitment = neighbors.getB();
        }
        if (null == nextCommitment) {
            return null;
        }
        Location previousLocation = null == previousCommitment ? m_initialPlaceholderCommitment.getLocation() :
                previousCommitment.getLocation();
        Time leaveTime = getTimeToLeaveForCommitment(previousLocation, nextCommitment);
        // The leave time is non-null here because nextCommitment was checked above.
        if (leaveTime.compareTo(time) < 0) {
            leaveTime = time;
        }
        return leaveTime;
    }

    @Override
    public CommitmentTravelDetails getInternalCommitmentTravelDetails(InternalCommitment selectedCommitment) {
        Require.neqNull(selectedCommitment, "selectedCommitment");
        m_threadChecker.requireIsCorrectThread();

        InternalCommitment previousCommitment = m_initialPlaceholderCommitment;
        boolean bFound = false;
        InternalCommitment nextCommitment = FinalPlaceholderCommitment.INSTANCE;
        for (InternalCommitment commitment : m_internalCommitments) {
            if (bFound) {
                nextCommitment = commitment;
                break;
            }
            if (commitment.equals(selectedCommitment)) {
                bFound = true;
            } else {
                previousCommitment = commitment;
            }
        }
        Require.eqTrue(bFound, "bFound");
        return new MyCommitmentTravelDetails(previousCommitment, nextCommitment);
    }

    @Override
    public void addExternalCommitmentToSchedule(ExternalCommitment commitment) {
        Require.neqNull(commitment, "commitment");
        m_threadChecker.requireIsCorrectThread();
        // Adding a duplicate fails the requirement rather than being ignored.
        Require.eqFalse(m_externalCommitments.contains(commitment), "m_externalCommitments.contains(commitment)");

        m_externalCommitments.add(commitment);
        for (ExternalCommitmentListener externalCommitmentListener : m_externalCommitmentListeners) {
            externalCommitmentListener.updateExternalCommitment(null, commitment);
        }
    }

    @Override
    public void removeExternalCommitmentFromSchedule(ExternalCommitment commitment) {
        Require.neqNull(commitment, "commitment");
        m_threadChecker.requireIsCorrectThread();
        Require.eqTrue(m_externalCommitments.contains(commitment), "m_externalCommitments.contains(commitment)");

        m_externalCommitments.remove(commitment);
        for (ExternalCommitmentListener externalCommitmentListener : m_externalCommitmentListeners) {
            externalCommitmentListener.updateExternalCommitment(commitment, null);
        }
    }

    @Override
    public void subscribeExternalCommitments(ExternalCommitmentListener externalCommitmentListener) {
        Require.neqNull(externalCommitmentListener, "externalCommitmentListener");
        Require.eqFalse(m_externalCommitmentListeners.contains(externalCommitmentListener),
                        "m_externalCommitmentListeners.contains(externalCommitmentListener)");
        m_threadChecker.requireIsCorrectThread();

        m_externalCommitmentListeners.add(externalCommitmentListener);
        for (ExternalCommitment commitment : m_externalCommitments) {
            externalCommitmentListener.updateExternalCommitment(null, commitment);
        }
    }

    @Override
    public void unsubscribeExternalCommitments(ExternalCommitmentListener externalCommitmentListener) {
        Require.neqNull(externalCommitmentListener, "externalCommitmentListener");
        Require.eqTrue(m_externalCommitmentListeners.contains(externalCommitmentListener),
                       "m_externalCommitmentListeners.contains(externalCommitmentListener)");
        m_threadChecker.requireIsCorrectThread();

        m_externalCommitmentListeners.remove(externalCommitmentListener);
    }

    private Time getTimeToLeaveForCommitment(Location location, InternalCommitment nextCommitment) {
        // The starting location must be a real place, never IN_TRANSIT.
        Require.neq(IN_TRANSIT, "IN_TRANSIT", location);

        if (nextCommitment == null) {
            return null;
        }
        final Duration travelDuration = getTravelDuration(location, nextCommitment.getLocation());
        // Example: if the next commitment starts at 12:00 and travel takes 30 minutes, the leave
        // time is 11:30.
        return nextCommitment.getTimePeriod().getStartTime().minus(travelDuration);
    }

    /**
     * Only the immediate neighbours by start time are checked, because the set is kept in start
     * order. Example: the previous commitment ends at 10:00 at X, the new one starts at 10:20 at
     * Y, and travel takes 30 minutes. The 20-minute gap is too short, so false is returned. A gap
     * exactly equal to the travel time is accepted. An overlapping neighbour gives a negative gap.
     */
    private boolean addInternalCommitmentToSchedule(InternalCommitment internalCommitment, boolean notifyListeners) {
        Require.neqNull(internalCommitment, "internalCommitment");
        final TimePeriod commitmentTimePeriod = internalCommitment.getTimePeriod();
        Require.notEquals(commitmentTimePeriod.getDuration(), "commitmentTimePeriod.getDuration()",
                          Duration.NONE, "Duration.NONE");

        Tuple2<InternalCommitment, InternalCommitment> neighbors =
            findNeighborCommitments(commitmentTimePeriod.getStartTime());
        final InternalCommitment previousInternalCommitment = neighbors.getA();
        final InternalCommitment nextInternalCommitment = neighbors.getB();

        if (null != previousInternalCommitment) {
            final Duration interCommitmentDuration =
                commitmentTimePeriod.getStartTime().minus(previousInternalCommitment.getTimePeriod().getEndTime());
            final Duration travelDuration =
                getTravelDuration(previousInternalCommitment.getLocation(), internalCommitment.getLocation());
            if (travelDuration.compareTo(interCommitmentDuration) > 0) {
                // Not enough time to get here from the previous commitment.
                return false;
            }
        }
        if (null != nextInternalCommitment) {
            final Duration interCommitmentDuration =
                nextInternalCommitment.getTimePeriod().getStartTime().minus(commitmentTimePeriod.getEndTime());

            final Duration travelDuration =
                getTravelDuration(internalCommitment.getLocation(), nextInternalCommitment.getLocation());
            if (travelDuration.compareTo(interCommitmentDuration) > 0) {
                // Not enough time to get from here to the next commitment.
                return false;
            }
        }

        // The set is changed only after both gap checks pass, so a rejected commitment leaves the
        // schedule and listeners untouched.
        m_internalCommitments.add(internalCommitment);
        if (notifyListeners) {
            for (InternalCommitmentListener internalCommitmentListener : m_internalCommitmentListeners) {
                internalCommitmentListener.updateInternalCommitment(null, internalCommitment);
            }
        }
        return true;
    }

    private Duration getTravelDuration(Location firstLocation, Location secondLocation) {
        // Equal locations skip the route lookup and cost no travel time.
        if (firstLocation.equals(secondLocation)) {
            return Duration.NONE;
        } else {
            return m_travelRouteManager.getTravelRoute(firstLocation, secondLocation).getTravelDuration();
        }
    }

    private void removeInternalCommitmentFromSchedule(InternalCommitment internalCommitment, boolean notifyListeners) {
        Require.neqNull(internalCommitment, "internalCommitment");
        // TreeSet removal uses the start-time comparator. Any commitment with the same start time
        // is removed, and one must be present.
        boolean bWasInSet = m_internalCommitments.remove(internalCommitment);
        Require.eqTrue(bWasInSet, "bWasInSet");
        if (notifyListeners) {
            for (InternalCommitmentListener internalCommitmentListener : m_internalCommitmentListeners) {
                internalCommitmentListener.updateInternalCommitment(internalCommitment, null);
            }
        }
    }

    /**
     * Scans in start order. The previous commitment is the last one starting strictly before the
     * given time, and the next is the first starting at or after it. Either can be null. Example:
     * with starts at 9:00 and 12:00, a time of 12:00 gives (9:00, 12:00) and 12:01 gives (12:00,
     * null).
     */
    private Tuple2<InternalCommitment, InternalCommitment> findNeighborCommitments(Time time) {
        InternalCommitment previousCommitment = null;
        InternalCommitment nextCommitment = null;
        for (InternalCommitment commitment : m_internalCommitments) {
            if (commitment.getTimePeriod().getStartTime().compareTo(time) < 0) {
                previousCommitment = commitment;
            } else if (commitment.getTimePeriod().getStartTime().compareTo(time) >= 0) {
                nextCommitment = commitment;
                break;
            }
        }
        return new Tuple2<InternalCommitment, InternalCommitment>(previousCommitment, nextCommitment);
    }

    /**
     * An immutable pair of the selected commitment's neighbours. Both must be non-null, which is
     * why placeholders fill in at the ends.
     */
    private static class MyCommitmentTravelDetails implements CommitmentTravelDetails {
        private final InternalCommitment m_previousInternalCommitment;
        private final InternalCommitment m_nextInternalCommitment;

        public MyCommitmentTravelDetails(InternalCommitment previousInternalCommitment,
                                         InternalCommitment nextInternalCommitment) {
            Require.neqNull(previousInternalCommitment, "previousInternalCommitment");
            Require.neqNull(nextInternalCommitment, "nextInternalCommitment");
            m_previousInternalCommitment = previousInternalCommitment;
            m_nextInternalCommitment = nextInternalCommitment;
        }

        @Override
        public InternalCommitment getPreviousCommitment() {
            return m_previousInternalCommitment;
        }

        @Override
        public InternalCommitment getNextCommitment() {
            return m_nextInternalCommitment;
        }
    }
}
