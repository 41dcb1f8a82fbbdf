/*
 * Produces TaskConstraints (a time period, a location and possibly a host) for allocating workflow
 * tasks. The distance-based getConstraint places tasks on a fixed grid measured from the start
 * time that beginAllocation derives from the clock, so beginAllocation has to run first or the
 * grid starts at zero. The availability-based getConstraint checks each host's window and travel
 * routes and keeps the host that finishes earliest.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SampleLocations;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TaskAvailability;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriodImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteDirectQueryable;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkflowAllocationHelperImpl implements WorkflowAllocationHelper
{
   public WorkflowAllocationHelperImpl(SystemTimeProvider systemTimeProvider, boolean bTravel,
                                       List<Location> allLocations)
   {
      Require.neqNull(systemTimeProvider, "systemTimeProvider");
      m_systemTimeProvider = systemTimeProvider;
      m_bTravel = bTravel;
      m_locations = allLocations;
   }

   public void beginAllocation()
   {
      long nTime = m_systemTimeProvider.getSystemTime().getValue();
      // Rounds down to a 15-minute boundary and starts at the next one: a time of 1,000,000 ms
      // rounds to 900,000, giving a start of 1,800,000.
      nTime -= nTime % (15 * 60 * 1000);
      m_nStartTime = nTime + (15 * 60 * 1000);
   }

   public TaskConstraint getConstraint(int nDistance)
   {
      final long nTaskDuration = 30 * 60 * 1000;
      final long nTravelDuration = m_bTravel ? (60 * 60 * 1000) : 0;
      // Task d starts d+1 slots after the start, a slot being 90 minutes with travel or 30
      // without; with travel, distance 1 starts 180 minutes in.
      final Time startTime = new TimeImpl(m_nStartTime + ((1 + nDistance) * (nTravelDuration + nTaskDuration)));
      // A 29-minute period leaves a one-minute gap between consecutive tasks when travel is off.
      final Duration duration = new DurationImpl(nTaskDuration - (1 * 60 * 1000));
      // Math.random() is below 1, so the index stays in range, but the list must be non-empty when
      // travel is on.
      final Location location = m_bTravel ? m_locations.get((int)(Math.random() * m_locations.size())) : SampleLocations.SAINT_LOUIS;
      // No host is assigned here.
      return new TaskConstraintImpl(startTime.periodOfDuration(duration), location, null);
   }

   public TaskConstraint getConstraint(Task specializedServiceTask, Time minStartTime,
                                       Set<TaskAvailability> taskAvailabilities,
                                       Map<HostId, ? extends TravelRouteDirectQueryable> hostIdToTravelRouteDirectQueryableMap)
   {
      Require.neqNull(specializedServiceTask, "serviceTask");
      Require.neqNull(taskAvailabilities, "serviceTaskToTaskAvailabilitiesMap");
      Require.neqNull(hostIdToTravelRouteDirectQueryableMap, "hostIdToTravelRouteDirectQueryableMap");

      // One location is chosen per call and used for every host compared.
      final Location location = m_bTravel ? m_locations.get((int)(Math.random() * m_locations.size())) : SampleLocations.SAINT_LOUIS;
      final Duration taskDuration = THIRTY_MINUTES_DURATION;
      // The start is no earlier than one hour from now, the given minimum and the host's own
      // available start.
      Time earliestStartTime = m_systemTimeProvider.getSystemTime().plus(ONE_HOUR_DURATION);
      if (null != minStartTime)
         earliestStartTime = earliestStartTime.max(minStartTime);

      Time bestEndTime = null;
      TaskConstraint bestTaskConstraint = null;
      for (TaskAvailability taskAvailability : taskAvailabilities)
      {
         Time startTime = earliestStartTime;
         if (null != taskAvailability.getStartTime())
            startTime = startTime.max(taskAvailability.getStartTime());

         // Travel from the host's initial location is added only when that location differs from
         // the task's; a host with no route provider or no route is skipped.
         if (!taskAvailability.getInitialLocation().equals(location))
         {
            final TravelRouteDirectQueryable travelRouteDirectQueryable =
               hostIdToTravelRouteDirectQueryableMap.get(taskAvailability.getHostId());
            if (null == travelRouteDirectQueryable)
               continue;

            final TravelRoute initialTravelRoute =
               travelRouteDirectQueryable.getTravelRoute(taskAvailability.getInitialLocation(), location);
            if (null == initialTravelRoute)
               continue;

            startTime = startTime.plus(initialTravelRoute.getTravelDuration());
         }

         Time endTime = startTime.plus(taskDuration);
         Time effectiveEndTime = endTime;
         // Without an end time the window is open, so the host fits however late the task ends.
         if (null != taskAvailability.getEndTime())
         {
            if (null != taskAvailability.getFinalLocation() && !taskAvailability.getFinalLocation().equals(location))
            {
               final TravelRouteDirectQueryable travelRouteDirectQueryable =
                  hostIdToTravelRouteDirectQueryableMap.get(taskAvailability.getHostId());
               if (null == travelRouteDirectQueryable)
                  continue;

               final TravelRoute finalTravelRoute =
                  travelRouteDirectQueryable.getTravelRoute(location, taskAvailability.getFinalLocation());
               if (null == finalTravelRoute)
                  continue;

               effectiveEndTime = effectiveEndTime.plus(finalTravelRoute.getTravelDuration());
            }

            // The trip to the final location counts against the window end, so a host is dropped
            // if the task plus that trip runs past it.
            if (effectiveEndTime.compareTo(taskAvailability.getEndTime()) > 0)
               continue;
         }

         // Only a strictly earlier effective end replaces the best, so on a tie the host met first
         // in the set's iteration order wins.
         if (null != bestEndTime && bestEndTime.compareTo(effectiveEndTime) <= 0)
            continue;

         bestEndTime = effectiveEndTime;
         // The period ends at endTime, not effectiveEndTime, so the trip afterwards is not part of
         // the constraint.
         bestTaskConstraint = new TaskConstraintImpl(new TimePeriodImpl(startTime, endTime), location,
                                                     taskAvailability.getHostId());
      }

      return bestTaskConstraint;
   }

   private final SystemTimeProvider m_systemTimeProvider;
   private final boolean m_bTravel;
   private final List<Location> m_locations;
   /**
    * Set by beginAllocation and read by the distance-based getConstraint.
    */
   private long m_nStartTime;
   private static final DurationImpl ONE_HOUR_DURATION = new DurationImpl(60 * 60 * 1000);
   private static final DurationImpl FIFTEEN_MINUTES_DURATION = new DurationImpl(15 * 60 * 1000);
   private static final DurationImpl THIRTY_MINUTES_DURATION = new DurationImpl(30 * 60 * 1000);
}
