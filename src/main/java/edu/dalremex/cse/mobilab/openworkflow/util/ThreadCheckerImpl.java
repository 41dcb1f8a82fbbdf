/*
 * Records one thread and later checks that the caller is on it. A checker is bound either by
 * calling rememberThread on the wanted thread, or through createThreadCheckerBoundToExecutor,
 * which runs rememberThread as a task on the executor and waits on a ReplyCatcher until that task
 * has replied. The recorded thread is therefore whichever thread the executor used, or the
 * caller's own thread if the executor runs tasks directly. Both check methods compare the current
 * thread with the recorded one, through Assert and Require respectively.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.concurrent.Executor;

public class ThreadCheckerImpl implements ThreadChecker
{
    /**
     * Null until rememberThread runs, so a check made before then compares the current thread
     * against null.
     */
    private Thread m_thread;

    public ThreadCheckerImpl rememberThread()
    {
        m_thread = Thread.currentThread();
        return this;
    }

    public void assertIsCorrectThread()
    {
        Assert.eq( Thread.currentThread(), "Thread.currentThread()", m_thread, "m_thread" );
    }

    public void requireIsCorrectThread()
    {
        Require.eq( Thread.currentThread(), "Thread.currentThread()", m_thread, "m_thread", 1 );
    }

    public static ThreadChecker createThreadCheckerBoundToExecutor( Executor executor )
    {
        final ThreadCheckerImpl threadChecker = new ThreadCheckerImpl();

        final ReplyCatcher<Nothing> replyCatcher = new ReplyCatcher<Nothing>();

        executor.execute(
            new Runnable()
            {
                public void run()
                {
                    threadChecker.rememberThread();
                    replyCatcher.replyNotification( ReplyStatus.SUCCEEDED, null, null );
                }
            }
        );

        // wait for the Runnable to execute to prevent the thread checker from incorrectly believing later invocations to be the right thread
        replyCatcher.waitForReply();

        return threadChecker;
    }
}
