/*
 * Shows a "Traveling" tab while the user moves between two locations. The constructor records the
 * start time, computes the end time from the travel duration and builds a text area and progress
 * bar. On the executor it then sets a placeholder current location and subscribes two time
 * listeners. The tick listener refreshes the display on the Swing thread and re-subscribes for the
 * next tick until a shared flag is set. The end-time listener sets the end location, sets that
 * flag and removes the tab on the Swing thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.LocationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.shell.AppUtil;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabManager;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabModel;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.TimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.TimeUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class TravelingTab implements TabModel
{
    private final Location m_startLocation;
    private final Location m_endLocation;
    private final TabManager m_tabManager;
    private final ThreadChecker m_threadChecker;
    private final CurrentLocationManager m_currentLocationManager;
    private final SystemTimeProvider m_systemTimeProvider;
    private final TimeNotifier m_timeNotifier;

    private JComponent m_component;
    /**
     * Written by the end-time listener and read by the tick listener; once true, the next tick
     * neither refreshes the display nor re-subscribes, which ends the tick chain.
     */
    private boolean m_bStopTimeNotifierListener;

    /**
     * Refreshes the displayed time on every update tick and re-subscribes
     * itself until travel has ended.
     */
    private TimeNotifier.Listener m_timeNotifierListener
    = new TimeNotifier.Listener()
    {
        public void notifyTimeReached(Time time)
        {
            m_threadChecker.requireIsCorrectThread();

            // The tick that just fired is unsubscribed first, so each subscription fires once; the
            // next one is added at the end only while travel is ongoing.
            m_timeNotifier.unsubscribeTimeNotification(time, m_timeNotifierListener);

            if (m_bStopTimeNotifierListener)
            {
                return;
            }

            // The listener is not on the AWT thread, and updateCurrentTime requires it, so the
            // refresh is posted with invokeLater; it reads the system time when the runnable runs,
            // not the tick time passed in.
            SwingUtilities.invokeLater
            (
                new Runnable()
                {
                    public void run()
                    {
                        updateCurrentTime(m_systemTimeProvider.getSystemTime().getValue());
                    }
                }
            );

            // The next tick is computed from the current system time, so each notification
            // schedules exactly one successor.
            m_timeNotifier.subscribeTimeNotification
            (
                TimeUtil.calcNextCurrentTimeUpdateTick(m_systemTimeProvider),
                m_timeNotifierListener
            );
        }
    };

    /**
     * @all.threadConfined awt
     */
    private DateFormat m_dateFormat;

    /**
     * @all.threadConfined awt
     */
    private JTextArea m_textArea;

    /**
     * @all.threadConfined awt
     */
    private final Time m_startTime;

    /**
     * Fixed at construction as start time plus travel duration; both the progress bar range and
     * the remaining-time text are measured against it.
     */
    private final Time m_endTime;

    /**
     * @all.threadConfined awt
     */
    private JProgressBar m_progressBar;

    public TravelingTab
    (
        Location startLocation,
        Location endLocation,
        Duration travelDuration,
        TabManager tabManager,
        CurrentLocationManager currentLocationManager,
        SystemTimeProvider systemTimeProvider,
        TimeNotifier timeNotifier,
        Executor executor,
        ThreadChecker threadChecker
    )
    {
        Require.neqNull(startLocation, "startLocation");
        Require.neqNull(endLocation, "endLocation");
        Require.neqNull(travelDuration, "travelDuration");
        Require.neqNull(tabManager, "tabManager");
        Require.neqNull(currentLocationManager, "currentLocationManager");
        Require.neqNull(systemTimeProvider, "systemTimeProvider");
        Require.neqNull(timeNotifier, "timeNotifier");
        Require.neqNull(executor, "executor");
        Require.neqNull(threadChecker, "threadChecker");
        // Must be on the AWT thread because Swing components are built and updateCurrentTime is
        // called directly below.
        Require.isAwtThread();

        m_startLocation = startLocation;
        m_endLocation = endLocation;
        m_tabManager = tabManager;
        m_currentLocationManager = currentLocationManager;
        m_systemTimeProvider = systemTimeProvider;
        m_timeNotifier = timeNotifier;
        m_threadChecker = threadChecker;

        // The start time is read once, so the departure shown and the progress bar origin never
        // change afterwards.
        m_startTime = m_systemTimeProvider.getSystemTime();
        m_endTime = m_startTime.plus(travelDuration);

        // createComponent must run before updateCurrentTime, which uses the date format, text area
        // and progress bar it creates.
        m_component = createComponent();

        // The display is filled in at once with zero elapsed time, so the tab is not blank before
        // the first tick arrives.
        updateCurrentTime(m_startTime.getValue());

        // The location change and the subscriptions run on the executor, off the AWT thread; the
        // constructor returns without waiting for them.
        executor.execute
        (
            new Runnable()
            {
                public void run()
                {
                    // A placeholder location is used for the duration of the trip. The end-time
                    // listener replaces it with the end location, at once if the end time has
                    // already passed when it subscribes below.
                    m_currentLocationManager.setCurrentLocation
                    (
                        new LocationImpl
                        (
                            "(traveling from " + m_startLocation.getDisplayName() + " to " + m_endLocation.getDisplayName()+ ")"
                        )
                    );

                    // Starts the repeating refresh chain that m_timeNotifierListener keeps going
                    // by re-subscribing itself.
                    m_timeNotifier.subscribeTimeNotification
                    (
                        TimeUtil.calcNextCurrentTimeUpdateTick(m_systemTimeProvider),
                        m_timeNotifierListener
                    );

                    m_timeNotifier.subscribeTimeNotification
                    (
                        m_endTime,
                        new TimeNotifier.Listener()
                        {
                            public void notifyTimeReached(Time time)
                            {
                                // The end-time listener removes its own subscription, so it acts
                                // only once.
                                m_timeNotifier.unsubscribeTimeNotification(m_endTime, this);

                                m_currentLocationManager.setCurrentLocation(m_endLocation);
                                // Setting the flag after the location change stops further ticks,
                                // so the display is not refreshed after arrival.
                                m_bStopTimeNotifierListener = true;

                                SwingUtilities.invokeLater
                                (
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            Require.isAwtThread();

                                            // Tab removal touches Swing state, so it is posted to
                                            // the AWT thread and checked there.
                                            m_tabManager.removeTab(TravelingTab.this);
                                        }
                                    }
                                );
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * @all.runsInEventDispatchThread
     */
    public String getName()
    {
        Require.isAwtThread();

        return "Traveling";
    }

    /**
     * @all.runsInEventDispatchThread
     */
    public Component getComponent()
    {
        Require.isAwtThread();

        return m_component;
    }






    /**
     * @all.runsInEventDispatchThread
     * @all.calledBy #<init>
     */
    private JComponent createComponent()
    {
        // Times are shown as hour, minutes and AM/PM marker in the simulation time zone rather
        // than the machine's default zone.
        m_dateFormat = new SimpleDateFormat("h:mm aa");
        m_dateFormat.setTimeZone(AppUtil.getSimulationTimeZone());

        m_textArea = new JTextArea();
        m_textArea.setWrapStyleWord(true);
        m_textArea.setLineWrap(true);
        m_textArea.setEditable(false);

        m_progressBar = new JProgressBar();
        m_progressBar.setMinimum(0);
        // The range is the trip length in milliseconds cast to int; for example, a 30-minute trip
        // gives a maximum of 1,800,000.
        m_progressBar.setMaximum((int)(m_endTime.getValue() - m_startTime.getValue()));
        m_progressBar.setStringPainted(true);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBackground(Color.white);
        innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        innerPanel.add(m_textArea);
        innerPanel.add(Box.createVerticalStrut(4));
        innerPanel.add(m_progressBar);

        JPanel outerPanel = new JPanel(new BorderLayout());
        outerPanel.add(innerPanel, BorderLayout.NORTH);
        outerPanel.setBackground(Color.white);
        outerPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        return outerPanel;
    }

    /**
     * @param nCurrentTime in milliseconds
     * @all.runsInEventDispatchThread
     * @all.calledBy #TravelingTab
     * @all.calledBy m_timeNotifierListener
     */
    private void updateCurrentTime(long nCurrentTime)
    {
        Require.isAwtThread();

        // Time left until arrival in milliseconds, measured from the time passed in rather than
        // from a fresh clock read.
        long nRemainingMilliseconds = m_endTime.getValue() - nCurrentTime;

        // The text is rebuilt in full on every call, although only the progress bar depends on the
        // current time.
        m_textArea.setText
        (
            "Traveling from " + m_startLocation.getDisplayName() + " to " + m_endLocation.getDisplayName() + ".\n" +
            "Departed at " + m_dateFormat.format(m_startTime.getValue()) + ". " + "Arriving at " + m_dateFormat.format(m_endTime.getValue()) + "."
        );

        // The bar value is the elapsed time, computed as maximum minus remaining; with a maximum
        // of 1,800,000 and 600,000 remaining it shows 1,200,000.
        m_progressBar.setValue(m_progressBar.getMaximum() - (int)nRemainingMilliseconds);
        // Integer division truncates the minutes, so 599,999 ms remaining reads as "9 minutes
        // remaining".
        m_progressBar.setString(nRemainingMilliseconds / (1000L * 60L) + " minutes remaining");
    }
}
