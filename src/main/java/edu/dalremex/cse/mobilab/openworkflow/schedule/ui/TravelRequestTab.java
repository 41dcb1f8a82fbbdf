/*
 * Offers a trip from the start location to a destination, showing how long it takes and when the
 * user would arrive if leaving now. The constructor builds the Swing view and fills it on the AWT
 * thread, then subscribes on the executor to time ticks and location changes, whose listeners hand
 * updates back to the AWT thread. Each tick recomputes the arrival time from the current clock.
 * The travel button replaces this tab with a TravelingTab; cancel or any location other than the
 * start just closes it.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Tab that shows the travel time to a destination and lets the user start or cancel the trip.
 */
public class TravelRequestTab implements TabModel {

    /**
     * Route and duration fixed at construction; there is no departure time, since the arrival
     * shown is always counted from the current clock.
     */
    private final Location m_startLocation;
    private final Location m_endLocation;
    private final Duration m_travelDuration;

    private final TabManager m_tabManager;
    private final Executor m_executor;
    private final ThreadChecker m_threadChecker;

    private final CurrentLocationManager m_currentLocationManager;

    private final SystemTimeProvider m_systemTimeProvider;
    private final TimeNotifier m_timeNotifier;

    private JComponent m_component;
    /**
     * Touched only on the AWT thread in closeThisTab; it keeps a cancel click, the travel button
     * and a location change from each removing the tab and repeating cleanup.
     */
    private boolean m_bGuiClosed;
    /**
     * Set by the cleanup task on the executor; the time listener checks it only after
     * unsubscribing, so one more firing may occur after closing but no new subscription follows
     * it.
     */
    private boolean m_bStopTimeNotifierListener;

    /**
     * Each firing swaps the subscription for the time that fired for one at the next tick, so the
     * arrival estimate moves forward as the clock advances.
     */
    private TimeNotifier.Listener m_timeNotifierListener
        = new TimeNotifier.Listener() {
            @Override public void notifyTimeReached(Time targetTime) {
                // We're already on the correct thread, but this allows us to verify it's true.
                m_threadChecker.requireIsCorrectThread();
                m_timeNotifier.unsubscribeTimeNotification(targetTime, m_timeNotifierListener);

                if (m_bStopTimeNotifierListener) {
                    return;
                }

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The clock is read again on the AWT thread, so the arrival time uses the
                        // moment the text is rebuilt rather than targetTime.
                        updateCurrentTime(m_systemTimeProvider.getSystemTime().getValue());
                    }
                });
                m_timeNotifier.subscribeTimeNotification(
                    TimeUtil.calcNextCurrentTimeUpdateTick(m_systemTimeProvider), m_timeNotifierListener);
            }
        };

    /**
     * Location changes arrive on the thread guarded by m_threadChecker and are posted to the AWT
     * thread, where the tab may be closed.
     */
    private CurrentLocationManager.Listener m_currentLocationListener
        = new CurrentLocationManager.Listener () {
        @Override public void updateCurrentLocation(final Location location) {
            m_threadChecker.requireIsCorrectThread();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    TravelRequestTab.this.updateCurrentLocation(location);
                }
            });
        }
    };

    private DateFormat m_dateFormat;
    private JTextArea m_textArea;

    public TravelRequestTab(Location startLocation,
                            Location endLocation,
                            Duration travelDuration,
                            TabManager tabManager,
                            CurrentLocationManager currentLocationManager,
                            SystemTimeProvider systemTimeProvider,
                            TimeNotifier timeNotifier,
                            Executor executor,
                            ThreadChecker threadChecker) {
        Require.neqNull(startLocation, "startLocation");
        Require.neqNull(endLocation, "endLocation");
        Require.neqNull(travelDuration, "travelDuration");
        Require.neqNull(tabManager, "tabManager");
        Require.neqNull(currentLocationManager, "currentLocationManager");
        Require.neqNull(systemTimeProvider, "systemTimeProvider");
        Require.neqNull(timeNotifier, "timeNotifier");
        Require.neqNull(executor, "executor");
        Require.neqNull(threadChecker, "threadChecker");
        Require.isAwtThread();

        m_startLocation = startLocation;
        m_endLocation = endLocation;
        m_travelDuration = travelDuration;
        m_tabManager = tabManager;
        m_currentLocationManager = currentLocationManager;
        m_systemTimeProvider = systemTimeProvider;
        m_timeNotifier = timeNotifier;
        m_executor = executor;
        m_threadChecker = threadChecker;

        m_component = createComponent();
        // Fills the text before any tick arrives; later refreshes depend on the subscription made
        // on the executor below.
        updateCurrentTime(m_systemTimeProvider.getSystemTime().getValue());

        // Subscribing on the executor keeps the AWT thread free; until this task runs the tab
        // shows only the text from construction.
        m_executor.execute(new Runnable() {
            public void run() {
                m_timeNotifier.subscribeTimeNotification(
                    TimeUtil.calcNextCurrentTimeUpdateTick(m_systemTimeProvider), m_timeNotifierListener);
                m_currentLocationManager.subscribeCurrentLocation(m_currentLocationListener);
            }
        });
    }

    @Override
    public String getName() {
        Require.isAwtThread();
        return "Travel";
    }

    @Override
    public Component getComponent() {
        Require.isAwtThread();
        return m_component;
    }

    private JComponent createComponent() {
        // Hour, minutes and AM/PM marker in the simulation time zone, so arrival times follow
        // simulated rather than host time.
        m_dateFormat = new SimpleDateFormat("h:mm aa");
        m_dateFormat.setTimeZone(AppUtil.getSimulationTimeZone());

        m_textArea = new JTextArea();
        m_textArea.setWrapStyleWord(true);
        m_textArea.setLineWrap(true);
        m_textArea.setEditable(false);

        JButton travelButton = new JButton("Travel to " + m_endLocation.getDisplayName());
        travelButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // The TravelingTab takes the same route, duration and collaborators; it is added
                // in the foreground before this tab closes itself.
                m_tabManager.addTab(
                    new TravelingTab(
                        m_startLocation,
                        m_endLocation,
                        m_travelDuration,
                        m_tabManager,
                        m_currentLocationManager,
                        m_systemTimeProvider,
                        m_timeNotifier,
                        m_executor,
                        m_threadChecker),
                    TabManager.Category.DYNAMIC, TabManager.FocusStyle.FOREGROUND);
                closeThisTab();
            }
        });

        // Cancel only closes this tab; no replacement tab is opened.
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                closeThisTab();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBackground(Color.white);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(travelButton);
        // With glue only on the left, both buttons sit at the right edge, separated by a 4-pixel
        // gap.
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add(cancelButton);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBackground(Color.white);
        innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        innerPanel.add(m_textArea);
        innerPanel.add(Box.createVerticalStrut(4));
        innerPanel.add(buttonPanel);

        JPanel outerPanel = new JPanel(new BorderLayout());
        // NORTH keeps the inner panel at its preferred height at the top of the tab.
        outerPanel.add(innerPanel, BorderLayout.NORTH);
        outerPanel.setBackground(Color.white);
        outerPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        return outerPanel;
    }

    /**
     * Private, so only the buttons and the location listener close this tab; repeated calls after
     * the first do nothing.
     */
    private void closeThisTab() {
        Require.isAwtThread();
        if (!m_bGuiClosed) {
            m_bGuiClosed = true;
            m_tabManager.removeTab(this);

            // Cleanup stuff that shouldn't block the GUI.
            m_executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The time subscription is left to expire: this flag stops the listener from
                    // renewing itself at its next firing.
                    m_bStopTimeNotifierListener = true;
                    m_currentLocationManager.unsubscribeCurrentLocation(m_currentLocationListener);
                }
            });
        }
    }

    private void updateCurrentTime(long nCurrentTime) {
        Require.isAwtThread();
        // Minutes are truncated while the arrival adds the full duration: a duration of 1,530,000
        // ms shows 25 minutes, and leaving at 2:10:00 PM gives 2:35:30, printed as 2:35 PM.
        m_textArea.setText(
            "Traveling from " + m_startLocation.getDisplayName()
                + " to " + m_endLocation.getDisplayName()
                + " will take " + m_travelDuration.getValue() / (60 * 1000) + " minutes."
                + " You will arrive at " + m_dateFormat.format(nCurrentTime + m_travelDuration.getValue()) + "."
        );
    }

    private void updateCurrentLocation(Location location) {
        Require.isAwtThread();
        // Any location other than the start means the user has moved, so the offer is withdrawn;
        // updates reporting the start location leave it open.
        if (!location.equals(m_startLocation)) {
            closeThisTab();
        }
    }
}
