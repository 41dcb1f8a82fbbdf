package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TaskAvailability;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteDirectQueryable;

import java.util.Map;
import java.util.Set;

/**
 * Supplies time and place constraints for generated tasks. beginAllocation is expected once per
 * allocation run, before the other calls. The Task variant returns null when no host can finish
 * the task.
 */
public interface WorkflowAllocationHelper
{
   /**
    * Should be called once at the beginning of the transaction that allocates all the generated
    * tasks in a workflow.
    */
   void beginAllocation();

   /**
    * @param nDistance  the number of tasks away from the initiating task the task being allocated.
    * @return the TaskConstraint for the task at the given distance from the initiating task.
    */
   TaskConstraint getConstraint(int nDistance);

   /**
    * @return the constraint for the host that can finish the task earliest, or null if none can.
    */
   TaskConstraint getConstraint(Task task, Time minStartTime,
                                Set<TaskAvailability> taskAvailabilities,
                                Map<HostId, ? extends TravelRouteDirectQueryable> hostIdToTravelRouteDirectQueryableMap);
}
