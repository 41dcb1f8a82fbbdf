/*
 * Builds and keeps current a small Swing status bar that shows the system time, the current
 * location and a drop-down of travel destinations. The constructor must run on the AWT thread and
 * hands its subscription work to the executor. The time, location and travel-route listeners first
 * check they are on the thread the ThreadChecker guards, then move their work to the AWT thread
 * with invokeLater. So the widgets, the current location and the route map are only read and
 * written on the AWT thread. getComponent builds the panel lazily and creates the labels and date
 * format that the update methods write, so it has to be called before those updates land. Choosing
 * an enabled menu item opens a TravelRequestTab through the TabManager.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.comm.TravelRouteQueryable;
import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ui.TravelRequestTab;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.TimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.TimeUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class SystemStatusBar {
    private final CurrentLocationManager m_currentLocationManager;
    private final TravelRouteManager m_travelRouteManager;
    private final TabManager m_tabManager;
    private final Executor m_executor;
    private final SystemTimeProvider m_systemTimeProvider;
    private final TimeNotifier m_timeNotifier;
    private final ThreadChecker m_threadChecker;
    /**
     * Created in getComponent; null until then.
     */
    private JLabel m_systemTimeLabel;
    private DateFormat m_systemTimeLabelDateFormat;
    /**
     * Stored by the constructor and copied onto the date format when getComponent creates it.
     */
    private TimeZone m_timeZone;
    private JPanel m_panel;
    /**
     * Last location pushed by the CurrentLocationManager, null until the first update; it is the
     * start point of every route lookup in the travel menu.
     */
    private Location m_currentLocation;
    private JLabel m_currentLocationLabel;
    // each (start location, end location) pair maps to the travel route between them
    private final Map<Tuple2<Location, Location>, TravelRoute> m_startLocationEndLocationToTravelRouteMap =
            new LinkedHashMap<Tuple2<Location, Location>, TravelRoute>();
    
    /**
     * Every argument except simulatorHostId is checked for null; simulatorHostId selects whose
     * travel routes are subscribed to.
     */
    public SystemStatusBar(
            CurrentLocationManager currentLocationManager,
            TravelRouteManager travelRouteManager,
            TabManager tabManager,
            Executor executor,
            SystemTimeProvider systemTimeProvider,
            TimeNotifier timeNotifier,
            ThreadChecker threadChecker,
            TimeZone timeZone,
            final HostId simulatorHostId) {
        Require.neqNull(currentLocationManager, "currentLocationManager");
        Require.neqNull(travelRouteManager, "travelRouteManager");
        Require.neqNull(tabManager, "tabManager");
        Require.neqNull(executor, "executor");
        Require.neqNull(systemTimeProvider, "systemTimeProvider");
        Require.neqNull(timeNotifier, "timeNotifier");
        Require.neqNull(threadChecker, "threadChecker");
        Require.neqNull(timeZone, "timeZone");

        Require.isAwtThread();
        m_currentLocationManager = currentLocationManager;
        m_travelRouteManager = travelRouteManager;
        m_tabManager = tabManager;
        m_executor = executor;
        m_systemTimeProvider = systemTimeProvider;
        m_timeNotifier = timeNotifier;
        m_threadChecker = threadChecker;
        
        Require.neqNull(timeZone, "timeZone");
        m_timeZone = timeZone;
        // Subscriptions run on the executor, not the AWT thread. m_timeNotifierListener is already
        // set here: field initializers run before the constructor body, even though that field is
        // declared further down.
        m_executor.execute(new Runnable() {
            public void run() {
                // The first tick is scheduled at the time TimeUtil derives from the current system
                // time; the listener then reschedules itself on each tick.
                m_timeNotifier.subscribeTimeNotification(TimeUtil.calcNextCurrentTimeUpdateTick(m_systemTimeProvider), m_timeNotifierListener);
                
                m_currentLocationManager.subscribeCurrentLocation(new CurrentLocationManager.Listener() {
                    public void updateCurrentLocation(final Location location) {
                        // The location is applied on the AWT thread because applying it touches a
                        // JLabel and m_currentLocation.
                        m_threadChecker.requireIsCorrectThread();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                SystemStatusBar.this.updateCurrentLocation(location);
                            }
                        });
                    }
                });

                // Old and new route sets arrive together so the map can drop stale entries before
                // adding fresh ones.
                m_travelRouteManager.subscribeTravelRoutes(simulatorHostId, new TravelRouteQueryable.Listener() {
                    public void updateTravelRoutes(final Set<TravelRoute> oldTravelRoutes, final Set<TravelRoute> newTravelRoutes) {
                        m_threadChecker.requireIsCorrectThread();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                SystemStatusBar.this.updateTravelRoutes(oldTravelRoutes, newTravelRoutes);
                            }
                        });
                    }
                });
            }
        });
    }

    public Component getComponent() {
        // Built once; later calls return the same panel.
        if (null == m_panel) {
            // hh together with aa gives a 12-hour clock with an AM/PM marker.
            m_systemTimeLabelDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
            m_systemTimeLabelDateFormat.setTimeZone(m_timeZone); 
            
            // JLabel's preferred size is sufficient for the current time's preferred size
            m_systemTimeLabel = new JLabel("2009-03-01 12:00 AM");
            
            m_currentLocationLabel = new JLabel("Current Location:");
            final JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.addPopupMenuListener(new PopupMenuListener() {
                // Items are rebuilt each time the menu opens, so they reflect the routes and
                // current location at that moment rather than when the panel was built.
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // find all unique locations
                    Set<Location> locationSet = new LinkedHashSet<Location>();
                    for (TravelRoute travelRoute : m_startLocationEndLocationToTravelRouteMap.values()) {
                        locationSet.add(travelRoute.getStartLocation());
                        locationSet.add(travelRoute.getEndLocation());
                    }
                    // Sorting by display name gives an alphabetical menu whatever order routes
                    // arrived in; routes A→C and C→B yield items A, B, C.
                    Location[] locationArray = locationSet.toArray(new Location[locationSet.size()]);
                    Arrays.sort(locationArray, new Comparator<Location>() {
                        public int compare(Location leftLocation, Location rightLocation) {
                            return leftLocation.getDisplayName().compareTo(rightLocation.getDisplayName());
                        }
                    });
                    popupMenu.removeAll();
                    for (final Location location : locationArray) {
                        JMenuItem menuItem = new JMenuItem("Travel to " + location.getDisplayName());
                        // Only a route that starts at the current location counts. With current
                        // location A and routes A→B and B→C, item B is enabled while A and C are
                        // shown but disabled. The lookup uses a fresh Tuple2, so it relies on
                        // Tuple2 comparing by contents.
                        final TravelRoute travelRoute = m_startLocationEndLocationToTravelRouteMap.get(new Tuple2<Location, Location>(
                                m_currentLocation,
                                location));
                        if (null == travelRoute) {
                            menuItem.setEnabled(false);
                        } else {
                            menuItem.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    // m_currentLocation is read when the item is clicked, not when
                                    // the menu was built. The tab gets the route's travel duration
                                    // and the shared services, and is added as a dynamic tab
                                    // brought to the foreground.
                                    m_tabManager.addTab(
                                            new TravelRequestTab(
                                                    m_currentLocation,
                                                    location,
                                                    travelRoute.getTravelDuration(),
                                                    m_tabManager,
                                                    m_currentLocationManager,
                                                    m_systemTimeProvider,
                                                    m_timeNotifier,
                                                    m_executor,
                                                    m_threadChecker),
                                            TabManager.Category.DYNAMIC,
                                            TabManager.FocusStyle.FOREGROUND);
                                }
                            });
                        }
                        popupMenu.add(menuItem);
                    }
                }
                
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
                
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                }
            });
            // The arrow button only opens the popup; turning off focusability leaves keyboard
            // focus where it was.
            final JButton travelButton = new JButton(ImageIconCache.getImageIconFromResource("down_arrow.png"));
            travelButton.setFocusable(false);
            travelButton.setMargin(new Insets(0, 0, 0, 0));
            travelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Offsetting by the button's height places the menu just below it.
                    popupMenu.show(travelButton, 0, travelButton.getHeight());
                }
            });
            
            JPanel locationPanel = new JPanel();
            locationPanel.setLayout(new BoxLayout(locationPanel, BoxLayout.X_AXIS));
            locationPanel.add(m_currentLocationLabel);
            locationPanel.add(Box.createHorizontalStrut(5));
            locationPanel.add(travelButton);
            
            final int PAD = 2;
            JPanel topPanel = new JPanel(new BorderLayout());
            topPanel.setBorder(BorderFactory.createEmptyBorder(PAD, PAD, PAD, PAD));
            // Centred alignment matters for the BoxLayout in outerPanel, which lines this panel up
            // with the shaded strip.
            topPanel.setAlignmentX(0.5f);
            topPanel.add(locationPanel, BorderLayout.WEST);
            topPanel.add(m_systemTimeLabel, BorderLayout.EAST);

            // Paints a vertical gradient from the panel's background at the top to its foreground
            // at the bottom, drawing a thin shaded strip under the status row.
            JPanel shadedPanel = new JPanel() {
                @Override
                public void paintComponent(Graphics g) {
                    ((Graphics2D)g).setPaint(new GradientPaint(0, 0, getBackground(), 0, getHeight(), getForeground()));
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            };
            shadedPanel.setForeground(TabManagerImpl.TAB_BACKGROUND);
            shadedPanel.setAlignmentX(0.5f);
            shadedPanel.setLayout(new BoxLayout(shadedPanel, BoxLayout.Y_AXIS));
            // The strut is the panel's only child and so sets its height.
            final int SHADE_HEIGHT = 3;
            shadedPanel.add(Box.createVerticalStrut(SHADE_HEIGHT));

            JPanel outerPanel = new JPanel();
            outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
            outerPanel.add(topPanel);
            outerPanel.add(shadedPanel);
            
            m_panel = outerPanel;
        }

        return m_panel;
    }
    
    /**
     * DateFormat.format takes the value as milliseconds since the epoch and renders it in the
     * format's current time zone.
     */
    private void updateCurrentTime(long currentTime) {
        Require.isAwtThread();
        m_systemTimeLabel.setText(m_systemTimeLabelDateFormat.format(currentTime));
    }
    
    /**
     * Changes the zone used for later time updates; the label text itself only changes at the next
     * tick.
     */
    private void updateTimeZone(TimeZone timeZone) {
        Require.isAwtThread();
        m_timeZone = timeZone;
        m_systemTimeLabelDateFormat.setTimeZone(timeZone);
    }
    
    /**
     * location must be non-null, since its display name is read for the label.
     */
    private void updateCurrentLocation(Location location) {
        Require.isAwtThread();
        m_currentLocation = location;
        m_currentLocationLabel.setText("Current Location: " + location.getDisplayName());
    }
    
    /**
     * Removals run before insertions, so a route whose endpoints appear in both sets ends up
     * mapped to the new route. For example, old {A→B} and new {A→B with a new duration} removes
     * key (A,B) and then puts it back with the new route. Either set may be null and is then
     * skipped.
     */
    private void updateTravelRoutes(Set<TravelRoute> oldTravelRoutes, Set<TravelRoute> newTravelRoutes) {
        Require.isAwtThread();
        // remove old travel routes from map
        if (null != oldTravelRoutes) {
            for (TravelRoute oldTravelRoute : oldTravelRoutes) {
                m_startLocationEndLocationToTravelRouteMap.remove(new Tuple2<Location, Location>(oldTravelRoute.getStartLocation(), oldTravelRoute.getEndLocation()));
            }
        }
        if (null != newTravelRoutes) {
            // add new travel routes to map
            for (TravelRoute newTravelRoute : newTravelRoutes) {
                m_startLocationEndLocationToTravelRouteMap.put(new Tuple2<Location, Location>(newTravelRoute.getStartLocation(), newTravelRoute.getEndLocation()), newTravelRoute);
            }
        }
    }

    /**
     * Self-rescheduling tick listener: each notification drops its subscription for the reached
     * time, queues a label refresh on the AWT thread, and subscribes for the next tick, so one
     * subscription follows another.
     */
    private TimeNotifier.Listener m_timeNotifierListener = new TimeNotifier.Listener() {
        public void notifyTimeReached(Time time) {
            m_threadChecker.requireIsCorrectThread();
            m_timeNotifier.unsubscribeTimeNotification(time, m_timeNotifierListener);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The shown time is read from the provider when this runnable runs, not taken
                    // from the reached tick.
                    updateCurrentTime(m_systemTimeProvider.getSystemTime().getValue());
                }
            });
            // The next tick is computed from the system time at this moment, after the label
            // refresh has been queued.
            m_timeNotifier.subscribeTimeNotification(TimeUtil.calcNextCurrentTimeUpdateTick(m_systemTimeProvider), m_timeNotifierListener);
        }
    };
}
