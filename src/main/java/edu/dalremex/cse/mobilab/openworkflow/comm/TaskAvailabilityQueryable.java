package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.schedule.TaskAvailability;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.util.Set;

/**
 * Interface to support queries for task availabilities and task
 * allocatables.
 */
public interface TaskAvailabilityQueryable
{
  /**
   * Interface for task availability listeners.
   */
  interface TaskAvailabilityListener
  {
    /**
     * Updates task availabilities (called on an implementation defined
     * thread).
     *
     * @param oldTaskAvailabilities task availabilities (or {@code null})
     * @param newTaskAvailabilities new task availabilities (or {@code
     *  null})
     */
    void updateTaskAvailability(Set<TaskAvailability> oldTaskAvailabilities,
      Set<TaskAvailability> newTaskAvailabilities);
  }

  /**
   * Interface for task allocatables.
   */
  interface TaskAllocatable
  {
    /**
     * Allocates a task.
     *
     * @param allocatableTask allocatable task
     * @param replyListener interprocess or inter-thread reply receiver
     *  (or {@code null})
     * @param replyKey key in {@code replyListener} to distinguish each reply
     */
    void allocate(AllocatableTask allocatableTask,ReplyListener<Nothing>
      replyListener,Object replyKey);
  }

  /**
   * Interface for task allocatable listeners.
   */
  interface TaskAllocatableListener
  {
    /**
     * Adds a task allocatable (called on an implementation defined thread).
     *
     * @param taskAllocatable task allocatable
     * @param declarerHostId ID of the declarer host
     */
    void addTaskAllocatable(TaskAllocatable taskAllocatable,HostId
      declarerHostId);

    /**
     * Removes a task allocatable (called on an implementation defined
     * thread).
     *
     * @param taskAllocatable task allocatable
     */
    void removeTaskAllocatable(TaskAllocatable taskAllocatable);
  }

  /**
   * Subscribes to task availabilities.
   *
   * @param task task
   * @param taskAvailabilityListener task availability listener
   */
  void subscribeTaskAvailability(Task task,TaskAvailabilityListener
    taskAvailabilityListener);

  /**
   * Unsubscribes task availabilities.
   *
   * @param task task
   * @param taskAvailabilityListener task availability listener
   */
  void unsubscribeTaskAvailability(Task task,TaskAvailabilityListener
    taskAvailabilityListener);

  /**
   * Subscribes to task allocatables.
   *
   * @param taskAllocatableListener task allocatable listener
   */
  void subscribeTaskAllocatables(TaskAllocatableListener
    taskAllocatableListener);

  /**
   * Unsubscribes task allocatables.
   *
   * @param taskAllocatableListener task allocatable listener
   */
  void unsubscribeTaskAllocatables(TaskAllocatableListener
    taskAllocatableListener);
}
