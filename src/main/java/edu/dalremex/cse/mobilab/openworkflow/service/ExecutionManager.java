/*
 * Bundles disposal with querying execution data and workflow status into one type that declares no
 * members of its own.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.comm.ExecutionDataQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.WorkflowStatusQueryable;
import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

public interface ExecutionManager extends
        Disposable,
        ExecutionDataQueryable,
        WorkflowStatusQueryable
{

}
