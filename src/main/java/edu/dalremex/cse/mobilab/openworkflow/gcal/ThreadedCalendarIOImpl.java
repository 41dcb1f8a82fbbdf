/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread that
 * the constructor starts. execute wraps each task and adds it to an unbounded queue. run takes
 * tasks from that queue until kill clears the alive flag. Each task is checked to be running off
 * the AWT thread before it runs.
 */
package edu.dalremex.cse.mobilab.openworkflow.gcal;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ThreadedCalendarIOImpl implements CalendarIO, Runnable {
    private static final int WAIT_INTERVAL = 1000;
    private Logger m_logger;
    private BlockingQueue<Executable> m_executionQueue;
    /**
     * Volatile so that the write in kill, made on a caller's thread, is seen by the loop in run.
     */
    private volatile boolean m_bAlive;

    public ThreadedCalendarIOImpl(final Logger logger) {
        m_logger = logger;
        m_bAlive = true;
        m_executionQueue = new LinkedBlockingQueue<Executable>();
        Thread thread = new Thread(this);
        thread.start();
    }

    public void kill() {
        m_bAlive = false;
    }

    public void run() {
        while (m_bAlive) {
            Executable executable = null;
            try {
                // The timed poll lets the loop recheck m_bAlive even when the queue stays empty,
                // so the thread notices kill() within about WAIT_INTERVAL (1000 ms) after its
                // current task ends.
                executable = m_executionQueue.poll(WAIT_INTERVAL, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            if (null != executable) {
                Assert.isNotAwtThread();
                executable.execute();
            }
        }
    }

    private class Executable {
        private Runnable m_runnable;

        public Executable(final Runnable runnable) {
            m_runnable = runnable;
        }

        public void execute() {
            m_runnable.run();
        }
    }

    public void execute(final Runnable runnable) {
        m_executionQueue.add(new Executable(runnable));
    }
}
