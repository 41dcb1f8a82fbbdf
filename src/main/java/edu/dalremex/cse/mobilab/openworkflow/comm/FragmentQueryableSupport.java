package edu.dalremex.cse.mobilab.openworkflow.comm;

/**
 * Adding a duplicate, or removing an absent FragmentQueryable, violates the stated requirements.
 */
public interface FragmentQueryableSupport {
	/**
	 * @return FragmentQueryable associated with this object.
	 */
	FragmentQueryable getFragmentQueryable();
	
	/**
	 * @param fragmentQueryable must not be null.
	 * Requires that no equivalent fragmentQueryable has been added before
	 */
	void addFragmentQueryable(FragmentQueryable fragmentQueryable);
	
	/**
	 * @param fragmentQueryable must not be null.
	 * Requires that an equivalent fragmentQueryable has previously been added
	 */
	void removeFragmentQueryable(FragmentQueryable fragmentQueryable);
}
