/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread that
 * the constructor starts. execute appends to a list shared under m_oStateLock and wakes the
 * thread. dispatchTasks takes tasks from the head under that lock but runs them outside it, so
 * callers can keep queueing during a long task. Either shutdown method queues a marker (after
 * clearing the list for shutDownNow) and joins the thread, returning once the loop reaches the
 * marker.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class SingleThreadQueuedExecutor implements Executor
{
    private final Object m_oStateLock = new Object();
    private final List<Runnable> m_taskList = new LinkedList<Runnable>();
    /**
     * Stays null until shutdown, then holds the execution thread object, used only as an identity
     * marker in the queue.
     */
    private Runnable m_terminationIndicator;

    private Thread m_executionThread;

    public SingleThreadQueuedExecutor(String sName)
    {
        m_executionThread = new Thread(new Runnable()
        {
            public void run()
            {
                dispatchTasks();
            }
        }, "SingleThreadQueuedExecutor for " + sName);
        m_executionThread.start();
    }

    //----- Executor implementation

    public void execute(Runnable runnable)
    {
        Require.neqNull(runnable, "runnable");

        synchronized (m_oStateLock)
        {
            m_taskList.add(runnable);
            // notify is enough because the dispatch thread is the only waiter.
            m_oStateLock.notify();
        }
    }

    //----- Other public methods

    public void waitForQueueEmptyAndShutDown()
    {
        shutdownInternal(false);
    }

    public void shutDownNow()
    {
        shutdownInternal(true);
    }

    public void setName(String name)
    {
        Require.neqNull(name, "name");
        m_executionThread.setName(name);
    }

    //----- Private methods

    private void dispatchTasks()
    {
        while (true)
        {
            Runnable task;
            synchronized (m_oStateLock)
            {
                // A loop rather than an if, so a wakeup with nothing queued goes back to waiting.
                while (m_taskList.isEmpty())
                {
                    try
                    {
                        m_oStateLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Assert.exceptionNeverCaught(e);
                    }
                }
                task = m_taskList.remove(0);
                // Compared by reference, so the marker ends the loop and is never run.
                if (task == m_terminationIndicator)
                {
                    break;
                }
            }
            try
            {
                task.run();
            }
            catch (RuntimeException e)
            {
                // Only RuntimeException is handed to the thread's handler, after which the loop
                // goes on with the next task.
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
            }
            // Drops the finished task so it is not held while the thread waits.
            task = null;
        }
    }

    private void shutdownInternal(boolean shutdownNow)
    {
        synchronized (m_oStateLock)
        {
            // A second shutdown call fails here because the marker is already set.
            Require.eqNull(m_terminationIndicator, "m_terminationIndicator");
            m_terminationIndicator = m_executionThread;
            if (shutdownNow)
            {
                // Queued tasks are discarded, but a task already running still completes before
                // join returns.
                m_taskList.clear();
            }
            // Calling execute while holding the lock works because Java monitors are reentrant.
            execute(m_terminationIndicator);
        }
        try
        {
            m_executionThread.join();
        }
        catch (InterruptedException e)
        {
            Assert.exceptionNeverCaught(e);
        }
    }
}
