/*
 * Supplies a system time that stays fixed until setSystemTime replaces it, so a simulation can
 * move time forward instead of reading the clock.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeDriver;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * {@link SystemTimeProvider} whose time is set explicitly, e.g. by a
 * simulation time driver.
 */
public class SimulationSystemTimeProvider implements SystemTimeProvider, SimulationTimeDriver.Listener
{
	private Time m_time;

	public SimulationSystemTimeProvider(Time time)
	{
		m_time = time;
		Require.neqNull(time, "time");
	}

	public void setSystemTime(Time time)
	{
		// The check precedes the write, so a null argument leaves the previous time in place.
		Require.neqNull(time, "time");
		m_time  = time;
	}
	
	public Time getSystemTime()
	{
		return m_time;
	}
}
