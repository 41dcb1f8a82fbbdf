/*
 * Drives simulated time from the wall clock. A background thread samples real time at a fixed
 * interval and, through the given executor, converts it to simulated time and pushes it to each
 * registered listener. Simulated time is the real time elapsed since the scale origin, multiplied
 * by the scale factor, plus the offset.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public class SimulationTimeDriver
{
    public interface Listener
    {
        public void setSystemTime(Time systemTime);
    }

    public SimulationTimeDriver(long nSimTimeOffset, long nSimTimeScaleOrigin, long nSimSecondsPerRealSecond, long nInterTickRealDuration, Executor executor)
    {
        m_nSimTimeOffset=nSimTimeOffset;
        m_nSimTimeScaleOrigin=nSimTimeScaleOrigin;
        m_nSimSecondsPerRealSecond=nSimSecondsPerRealSecond;
        m_nInterTickRealDuration=nInterTickRealDuration;
        m_executor=executor;
    }

    /**
     * Listeners are kept in insertion order and may be added only once; removeListener fails for a
     * listener that is not registered.
     */
    public void addListener(Listener listener)
    {
        Require.neqNull(listener,"listener");
        Require.eqFalse(m_listeners.contains(listener),"m_listeners.contains(listener)");
        m_listeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        Require.neqNull(listener,"listener");
        Require.eqTrue(m_listeners.contains(listener),"m_listeners.contains(listener)");
        m_listeners.remove(listener);
    }

    public void start()
    {
        // Each call starts a further ticking thread with its own endless loop.
        Thread thread=new Thread(new Runnable()
        {
            public void run()
            {
                while(true)
                {
                    // Real time is read on the ticking thread and captured by the task, so a
                    // delayed executor still reports the moment of the tick.
                    final long nRealNowTime=System.currentTimeMillis();
                    m_executor.execute(new Runnable()
                    {
                        public void run()
                        {
                            // With origin 1000, scale 60 and offset 0, a real time of 3000 gives
                            // (3000-1000)*60 = 120000.
                            long nSimNowTime=(nRealNowTime-m_nSimTimeScaleOrigin)*m_nSimSecondsPerRealSecond+m_nSimTimeOffset;
                            for(Listener listener : m_listeners)
                                listener.setSystemTime(new TimeImpl(nSimNowTime));
                        }
                    });
                    try
                    {
                        Thread.sleep(m_nInterTickRealDuration);
                    }
                    catch(InterruptedException e)
                    {
                        // An interrupt is turned into the exception that
                        // Assert.exceptionNeverCaught returns, and throwing it ends this thread's
                        // loop.
                        throw Assert.exceptionNeverCaught(e);
                    }
                }
            }
        },"SimulationTimeDriver");
        thread.start();
    }

    private final long m_nSimTimeOffset;
    private final long m_nSimTimeScaleOrigin;
    private final long m_nSimSecondsPerRealSecond;
    private final long m_nInterTickRealDuration;
    private final Executor m_executor;
    private final Set<Listener> m_listeners=new LinkedHashSet<Listener>();

}
