/*
 * Accepts Runnable tasks; each implementation decides how they run.
 */
package edu.dalremex.cse.mobilab.openworkflow.gcal;

public interface CalendarIO {
	public void execute(Runnable r);
}
