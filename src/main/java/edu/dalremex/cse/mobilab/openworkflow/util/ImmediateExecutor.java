package edu.dalremex.cse.mobilab.openworkflow.util;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the caller's thread.
 */
public class ImmediateExecutor implements Executor
{
    public static final ImmediateExecutor INSTANCE = new ImmediateExecutor();

    private ImmediateExecutor()
    {
    }

    @Override
    public void execute(Runnable runnable)
    {
        runnable.run();
    }
}
