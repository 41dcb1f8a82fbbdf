/*
 * Creates shell Thread objects, each backed by a named java.lang.Thread that does not run until
 * start() is called on the returned adapter.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

public class ThreadFactoryImpl implements Thread.Factory
{
    @Override
    public Thread createThread(Runnable runnable, String sName)
    {
        Require.neqNull(runnable, "runnable");
        Require.nonempty(sName, "sName");
        // Fully qualified because this package's own Thread interface shadows java.lang.Thread in
        // this file.
        java.lang.Thread thread = new java.lang.Thread(runnable, sName);
        return new ThreadAdapter(thread);
    }

    private static class ThreadAdapter implements Thread
    {
        private final java.lang.Thread m_thread;

        private ThreadAdapter(java.lang.Thread thread)
        {
            m_thread = thread;
        }

        @Override
        public void start()
        {
            m_thread.start();
        }
    }
}
