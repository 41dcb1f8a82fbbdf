/*
 * Checks that a TravelingTab still completes a trip that has already ended by the time the host's
 * single executor thread gets to it: the tab must be removed and the current location must become
 * the destination. The executor's first task blocks on a semaphore until the tab has been built on
 * the event thread, and then moves simulation time past the trip's end, so any work the tab queues
 * runs only after that jump.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SampleLocations;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabManager;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabModel;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.SingleThreadQueuedExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadCheckerImpl;

public class TravelingTabTest
{
    /** A trip that is over before the host's thread takes it up still ends at its destination. */
    @Test
    public void tripOverBeforeItIsTakenUpEndsAtTheDestination() throws Exception
    {
        // Everything bound to this thread checker must be used on this thread, which is why the
        // location is read through the executor at the end.
        Executor executor = new SingleThreadQueuedExecutor("Host");
        ThreadChecker threadChecker = ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);
        SimulationTimeNotifier timeNotifier = new SimulationTimeNotifier(new TimeImpl(0), threadChecker);
        CurrentLocationManagerImpl currentLocationManager = new CurrentLocationManagerImpl(SampleLocations.SAINT_LOUIS, threadChecker);
        BlockingQueue<TabModel> removedTabs = new LinkedBlockingQueue<TabModel>();
        // Records each removed tab so the test can wait for one; added tabs are ignored.
        TabManager tabManager = new TabManager() {
            public void addTab(TabModel model, Category category, FocusStyle focusStyle) { }
            public void removeTab(TabModel model) { removedTabs.add(model); }
        };

        // The host's thread is busy until twenty minutes into a ten-minute trip.
        Semaphore departed = new Semaphore(0);
        // Queued first, so it runs before anything queued while the tab is being built.
        executor.execute(() -> {
            departed.acquireUninterruptibly();
            // 20 minutes is 1,200,000 ms, twice the 600,000 ms trip.
            timeNotifier.setSystemTime(new TimeImpl(20 * 60 * 1000));
        });
        SwingUtilities.invokeAndWait(() -> new TravelingTab(SampleLocations.SAINT_LOUIS, SampleLocations.NEW_YORK,
            new DurationImpl(10 * 60 * 1000), tabManager, currentLocationManager, timeNotifier, timeNotifier, executor, threadChecker));
        // Released only after invokeAndWait returns, so the tab exists before time moves.
        departed.release();

        // Waits up to 20 s for a removeTab call.
        assertNotNull("The tab was not removed.", removedTabs.poll(20, TimeUnit.SECONDS));
        BlockingQueue<Location> location = new LinkedBlockingQueue<Location>();
        // The location is read on the host's thread, and the queue carries the value back to the
        // test thread.
        executor.execute(() -> location.add(currentLocationManager.getCurrentLocation()));
        assertEquals(SampleLocations.NEW_YORK, location.poll(20, TimeUnit.SECONDS));
    }
}
