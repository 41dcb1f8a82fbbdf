package edu.dalremex.cse.mobilab.openworkflow.comm;

/**
 * Interface to support the TaskAvailabilityQueryable interface.
 */
public interface TaskAvailabilityQueryableSupport
{
  /**
   * Gets the task availability queryable.
   *
   * @return task availability queryable
   */
  TaskAvailabilityQueryable getTaskAvailabilityQueryable();

  /**
   * Adds a task availability queryable.
   *
   * @param taskAvailabilityQueryable task availability queryable
   */
  void addTaskAvailabilityQueryable(TaskAvailabilityQueryable
    taskAvailabilityQueryable);

  /**
   * Removes a task availability queryable.
   *
   * @param taskAvailabilityQueryable task availability queryable
   */
  void removeTaskAvailabilityQueryable(TaskAvailabilityQueryable
    taskAvailabilityQueryable);
}
