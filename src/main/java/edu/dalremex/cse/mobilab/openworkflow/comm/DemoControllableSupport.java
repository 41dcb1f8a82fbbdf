package edu.dalremex.cse.mobilab.openworkflow.comm;

/**
 * Same add and remove contract as the other Support interfaces: add once, and remove only after
 * adding.
 */
public interface DemoControllableSupport {
	/**
	 * @return DemoControllable associated with this object.
	 */
	DemoControllable getDemoControllable();
	
	/**
	 * @param demoControllable must not be null.
	 * Requires that no equivalent demoControllable has been added before
	 */
	void addDemoControllable(DemoControllable demoControllable);
	
	/**
	 * @param demoControllable must not be null.
	 * Requires that an equivalent demoControllable has previously been added
	 */
	void removeDemoControllable(DemoControllable demoControllable);
}
