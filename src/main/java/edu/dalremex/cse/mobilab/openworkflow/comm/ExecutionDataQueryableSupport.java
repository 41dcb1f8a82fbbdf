package edu.dalremex.cse.mobilab.openworkflow.comm;

/**
 * Equivalence is by equals, so adding an equal but distinct ExecutionDataQueryable counts as a
 * duplicate.
 */
public interface ExecutionDataQueryableSupport {
	/**
	 * @return ExecutionDataQueryable associated with this object.
	 */
	ExecutionDataQueryable getExecutionDataQueryable();
	
	/**
	 * @param executionDataQueryable must not be null.
	 * Requires that no equivalent executionDataQueryable has been added before
	 */
	void addExecutionDataQueryable(ExecutionDataQueryable executionDataQueryable);
	
	/**
	 * @param executionDataQueryable must not be null.
	 * Requires that an equivalent executionDataQueryable has previously been added
	 */
	void removeExecutionDataQueryable(ExecutionDataQueryable executionDataQueryable);
}
