package edu.dalremex.cse.mobilab.openworkflow.shell;

/**
 * Abstraction over a thread, so that thread creation can be substituted.
 */
public interface Thread
{
    public interface Factory
    {
        /**
         * Creates an unstarted java.lang.Thread on each call.
         */
        public static final Factory DEFAULT = new ThreadFactoryImpl();
        public Thread createThread(Runnable runnable, String sName);
    }

    /**
     * Runs the runnable on a new thread. The default implementation may be started only once.
     */
    public void start();
}
