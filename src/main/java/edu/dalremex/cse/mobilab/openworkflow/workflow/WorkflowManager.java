/*
 * Declares a disposable manager that takes a problem as a Specification, a WorkflowId and a
 * WorkflowAllocationHelper and returns a Workspace for it. Listeners can be attached to the
 * manager, with callbacks for a workspace being created and a problem completing, and separately
 * to each workspace.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

public interface WorkflowManager extends Disposable
{
   public Workspace addProblem(Specification specification, WorkflowId workflowId,
                               WorkflowAllocationHelper workflowAllocationHelper);

   public void addListener(Listener listener);
   public void removeListener(Listener listener);

   public interface Listener
   {
      public void handleWorkspaceCreated(Workspace workspace);
      public void handleProblemCompleted(Workspace workspace);
   }

   public interface Workspace
   {
      /** @return the specification for this problem. */
      public Specification getSpecification();

      /** @return the identifier for the problem for this workspace. */
      public WorkflowId getWorkflowId();

      public void addListener(Listener listener);
      public void removeListener(Listener listener);

      public interface Listener
      {
      }

      public enum Color
      {
         BLUE,
         PURPLE,
         GREEN,
         RED,
         UNCOLORED
      }

      public enum Side
      {
         PRE, POST
      }
   }
}
