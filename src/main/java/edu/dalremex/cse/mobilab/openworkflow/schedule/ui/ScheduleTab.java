/*
 * Builds the schedule view as a Swing panel. The centre shows a Timeline fed by
 * SimpleTimelineModel, beside a vertical scroll bar and page buttons that move a
 * DayViewableTimeModel window across a two-day page. A time-notifier listener re-arms itself for
 * each whole second and pushes the current time to the timeline on the AWT thread.
 * SimpleTimelineModel receives commitment updates on the executor thread and links internal
 * commitments to their neighbours through CommitmentAnnotation records. Wherever consecutive
 * commitments are at different locations, it adds a TravelCommitment and a TravelAlertHandler that
 * opens an alert tab at warning time. List changes are applied and announced to timeline listeners
 * only on the AWT thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.FinalPlaceholderCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.InitialPlaceholderCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteManager;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.ImageIconCache;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabManager;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabModel;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.TimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The schedule tab enables viewing commitments and their contexts as well as authoring new commitments to the schedule.
 */
public class ScheduleTab implements TabModel {


  // Constants
  private static final long CURRENT_TIME_INTERUPDATE_DURATION=1000L; //One second


  // Instance attributes
  private final ScheduleManager m_scheduleManager;
  private final CurrentLocationManager m_currentLocationManager;
  private final TravelRouteManager m_travelRouteManager;
  private final TabManager m_tabManager;
  private final Executor m_executor;
  private final SystemTimeProvider m_systemTimeProvider;
  private final TimeNotifier m_timeNotifier;
  private final ThreadChecker m_threadChecker;

  /**
   * Built by the first getComponent call; later calls return the same panel.
   */
  private JPanel m_panel;
  /**
   * Latest current time in milliseconds. It is read at construction and then replaced by each tick
   * posted to the AWT thread, and the scroll-to-now button recentres on it.
   */
  private long m_nCurrentTime;
  private JLabel m_pageLabel;
  private TimeZone m_timeZone;
  private Timeline m_timeline;
  /**
   * Holds which two-day page and which window start the timeline shows; the scroll bar, the page
   * buttons and the page label all read it, and the scroll bar and buttons also write it.
   */
  private ViewableTimeModel m_viewableTimeModel;

  /**
   * Must be constructed on the AWT thread. It stores the collaborators, centres the view model on
   * the current system time, then subscribes the per-second tick listener from the executor.
   */
  public ScheduleTab(ScheduleManager scheduleManager,CurrentLocationManager currentLocationManager,
                     TravelRouteManager travelRouteManager,TabManager tabManager,Executor executor,
                     SystemTimeProvider systemTimeProvider,TimeNotifier timeNotifier, ThreadChecker threadChecker,TimeZone timeZone) {
    Require.neqNull(scheduleManager,"scheduleManager");
    Require.neqNull(currentLocationManager,"currentLocationManager");
    Require.neqNull(travelRouteManager,"travelRouteManager");
    Require.neqNull(tabManager,"tabManager");
    Require.neqNull(executor,"executor");
    Require.neqNull(systemTimeProvider,"systemTimeProvider");
    Require.neqNull(timeNotifier,"timeNotifier");
    Require.neqNull(threadChecker,"threadChecker");
    Require.neqNull(timeZone,"timeZone");
    Require.isAwtThread();
    m_scheduleManager=scheduleManager;
    m_currentLocationManager=currentLocationManager;
    m_travelRouteManager=travelRouteManager;
    m_tabManager=tabManager;
    m_executor=executor;
    m_systemTimeProvider=systemTimeProvider;
    m_timeNotifier=timeNotifier;
    m_threadChecker=threadChecker;
    m_timeZone=timeZone;

    //Initialize the view model and subscribe for updates.
    m_nCurrentTime=m_systemTimeProvider.getSystemTime().getValue();
    m_viewableTimeModel=new DayViewableTimeModel();
    m_viewableTimeModel.setTimeZone(m_timeZone);
    m_viewableTimeModel.setOriginsByCurrentTime(m_nCurrentTime);
    // Rounds up to the next whole second strictly after now. At 12,345 ms, 12,345+1,000=13,345,
    // and subtracting 13,345%1,000=345 gives 13,000. At exactly 12,000 ms the result is 13,000,
    // never the current instant.
    long nNextTick=m_nCurrentTime+CURRENT_TIME_INTERUPDATE_DURATION;
    nNextTick-=nNextTick%CURRENT_TIME_INTERUPDATE_DURATION;
    // nNextTick is reassigned above, so a final copy is needed for the anonymous Runnable to
    // capture it.
    final long nFinalNextTick=nNextTick;

    // The subscription runs on the executor because the thread checker demands that thread.
    // m_timeNotifierListener is already set here, since field initialisers run before the
    // constructor body.
    m_executor.execute(new Runnable() {
      public void run() {
        m_threadChecker.requireIsCorrectThread();
        m_timeNotifier.subscribeTimeNotification(new TimeImpl(nFinalNextTick),m_timeNotifierListener);
      }
    });
  }

  public String getName() {
    return "Schedule";
  }

  /**
   * Builds the whole tab once: view toggles and date label on top, the timeline with its scroll
   * controls in the centre, and help text below. The top panel is built first so m_pageLabel
   * exists before any listener in the middle panel can update it.
   */
  public Component getComponent() {
    if(null==m_panel) {
      JPanel topPanel=createTopPanel();
      JPanel bottomPanel=createBottomPanel();
      JPanel middlePanel=createMiddlePanel();

      m_panel=new JPanel(new BorderLayout());
      m_panel.setOpaque(false);
      m_panel.add(topPanel,BorderLayout.NORTH);
      m_panel.add(middlePanel,BorderLayout.CENTER);
      m_panel.add(bottomPanel,BorderLayout.SOUTH);
    }
    return m_panel;
  }

  //////////////////
  // Implementation
  
  private JPanel createTopPanel() {
    // Day starts selected, matching the DayViewableTimeModel created in the constructor; the
    // ButtonGroup keeps the three toggles mutually exclusive.
    JToggleButton viewMonthToggleButton=new JToggleButton("Month");
    viewMonthToggleButton.setMargin(new Insets(0,0,0,0));
    JToggleButton viewWeekToggleButton=new JToggleButton("Week");
    viewWeekToggleButton.setMargin(new Insets(0,0,0,0));
    JToggleButton viewDayToggleButton=new JToggleButton(" Day ",true);
    viewDayToggleButton.setMargin(new Insets(0,0,0,0));
    final ButtonGroup buttonGroup=new ButtonGroup();
    buttonGroup.add(viewMonthToggleButton);
    buttonGroup.add(viewWeekToggleButton);
    buttonGroup.add(viewDayToggleButton);
    JLabel viewLabel=new JLabel("View one");
    viewLabel.setBorder(new EmptyBorder(0,4,0,0));

    JPanel viewPanel=new JPanel();
    viewPanel.setLayout(new BoxLayout(viewPanel,BoxLayout.LINE_AXIS));
    viewPanel.setOpaque(false);
    viewPanel.add(viewLabel);
    viewPanel.add(Box.createHorizontalStrut(3));
    viewPanel.add(viewMonthToggleButton);
    viewPanel.add(viewWeekToggleButton);
    viewPanel.add(viewDayToggleButton);

    // Shows the window origin's date as yyyy-MM-dd in the tab's time zone, and is refreshed by the
    // middle panel's update runnable after every scroll or page change.
    m_pageLabel=new JLabel(m_viewableTimeModel.getPageLabelText());

    JPanel panel=new JPanel(new BorderLayout());
    panel.setOpaque(false);
    panel.setBorder(new EmptyBorder(4,0,4,4));
    panel.add(viewPanel,BorderLayout.WEST);
    panel.add(m_pageLabel,BorderLayout.EAST);
    return panel;
  }

  private JPanel createMiddlePanel() {
    // The model starts receiving commitment updates from the schedule manager as soon as it is
    // constructed; the timeline reads commitments from it by index.
    SimpleTimelineModel simpleTimelineModel=new SimpleTimelineModel(m_scheduleManager,m_travelRouteManager,m_executor,m_threadChecker,m_travelAlertHandlerFactory);
    DayTimelineBackgroundRenderer dayTimelineBackgroundRenderer=new DayTimelineBackgroundRenderer(m_timeZone);
    DayTimelineModelRenderer dayTimelineModelEntryRenderer=new DayTimelineModelRenderer();

    m_timeline=new Timeline();
    // The grid origin is the page origin, while the window origin is the first instant drawn. Each
    // renderer gets the timeline as its metrics source so it can map times to pixels.
    m_timeline.setGridOriginTime(m_viewableTimeModel.getGridOriginTime());
    m_timeline.setWindowOriginTime(m_viewableTimeModel.getWindowOriginTime());
    m_timeline.setCurrentTime(m_nCurrentTime);
    m_timeline.setTimelineBackgroundRenderer(dayTimelineBackgroundRenderer);
    dayTimelineBackgroundRenderer.setTimelineMetrics(m_timeline);
    m_timeline.setTimelineModelEntryRenderer(dayTimelineModelEntryRenderer);
    dayTimelineModelEntryRenderer.setTimelineMetrics(m_timeline);
    m_timeline.setTimelineModel(simpleTimelineModel);

    JButton scrollToNowButton=new JButton(ImageIconCache.getImageIconFromResource("left_arrow.png"));
    tweakScrollButton(scrollToNowButton);
    JButton scrollUpPageButton=new JButton(ImageIconCache.getImageIconFromResource("up_page_arrow.png"));
    tweakScrollButton(scrollUpPageButton);
    JPanel topButtonsPanel=new JPanel();
    topButtonsPanel.setLayout(new BoxLayout(topButtonsPanel,BoxLayout.PAGE_AXIS));
    topButtonsPanel.add(scrollToNowButton);
    topButtonsPanel.add(scrollUpPageButton);

    // The scroll bar's range is in milliseconds relative to the page origin: minimum 0, maximum
    // the page duration, and value the window origin minus the page origin. For a page from noon
    // yesterday and a window at 15:30 today, the value is 27.5 h, that is 99,000,000 ms.
    JScrollBar scrollBar=new JScrollBar(JScrollBar.VERTICAL);
    final BoundedRangeModel boundedRangeModel=scrollBar.getModel();
    boundedRangeModel.setMinimum(0);
    boundedRangeModel.setMaximum(m_viewableTimeModel.getPageDuration());
    // Set before any change listener is attached, so this initial value does not trigger the page
    // recentring below.
    boundedRangeModel.setValue((int)(m_viewableTimeModel.getWindowOriginTime()-m_viewableTimeModel.getPageOriginTime()));
    // One arrow click or one wheel unit scrolls by one timeline line duration.
    scrollBar.setUnitIncrement((int)m_timeline.getLineDuration());

    // Copies the view model's state to the screen: the timeline window, the date label, and the
    // scroll bar's maximum and value. Every caller updates the model first, since this only reads
    // it.
    final Runnable updateScreenOnModelChangeRunnable=new Runnable() {
      public void run() {
        m_timeline.setWindowOriginTime(m_viewableTimeModel.getWindowOriginTime());
        m_pageLabel.setText(m_viewableTimeModel.getPageLabelText());
        boundedRangeModel.setMaximum(m_viewableTimeModel.getPageDuration());
        boundedRangeModel.setValue((int)(m_viewableTimeModel.getWindowOriginTime()-m_viewableTimeModel.getPageOriginTime()));
      }
    };

    JButton scrollDownPageButton=new JButton(ImageIconCache.getImageIconFromResource("down_page_arrow.png"));
    tweakScrollButton(scrollDownPageButton);

    // Recentres the page and window on the last known current time.
    scrollToNowButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_viewableTimeModel.setOriginsByCurrentTime(m_nCurrentTime);
        updateScreenOnModelChangeRunnable.run();
      }
    });
    // Moves both the page and the window one calendar day earlier.
    scrollUpPageButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_viewableTimeModel.handlePageUp();
        updateScreenOnModelChangeRunnable.run();
      }
    });
    // On each resize, the thumb's extent becomes the visible time span in milliseconds, and a
    // track-click step becomes three quarters of it; for example, an 8-hour visible span steps by
    // 6 hours.
    m_timeline.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        int extent=(int)m_timeline.getVisibleTimeExtent();
        boundedRangeModel.setExtent(extent);
        scrollBar.setBlockIncrement(extent*3/4);
      }
    });
    // Every scroll-bar movement becomes a new window origin: value plus page origin. When released
    // in the outer quarters of a 48-hour page, the page is recentred on the window origin so
    // scrolling can continue past the page edges. For a page starting at noon, those quarters lie
    // before the midnight that opens the middle day or after the midnight that ends it.
    boundedRangeModel.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        long nWindowOriginTime=boundedRangeModel.getValue()+m_viewableTimeModel.getPageOriginTime();
        m_viewableTimeModel.setWindowOriginTime(nWindowOriginTime);
        if(!boundedRangeModel.getValueIsAdjusting()) { //Only switch page if no interaction is ongoing.
          if(boundedRangeModel.getValue() < boundedRangeModel.getMaximum()/4 || boundedRangeModel.getValue() > boundedRangeModel.getMaximum()*3/4)
            m_viewableTimeModel.setOriginsByCurrentTime(nWindowOriginTime);
        }
        updateScreenOnModelChangeRunnable.run();
      }
    });
    // Moves both the page and the window one calendar day later.
    scrollDownPageButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_viewableTimeModel.handlePageDown();
        updateScreenOnModelChangeRunnable.run();
      }
    });

    JPanel scrollBarPanel=new JPanel(new BorderLayout());
    scrollBarPanel.add(topButtonsPanel,BorderLayout.NORTH);
    scrollBarPanel.add(scrollBar,BorderLayout.CENTER);
    scrollBarPanel.add(scrollDownPageButton,BorderLayout.SOUTH);

    JPanel middlePanel=new JPanel(new BorderLayout());
    middlePanel.add(m_timeline,BorderLayout.CENTER);
    middlePanel.add(scrollBarPanel,BorderLayout.EAST);

    // Handles only unit wheel scrolling. Each unit moves the value by the unit increment, with
    // negative units going toward earlier times. The bounded range model clamps the result to its
    // range, and the change listener above turns it into a window move.
    MouseWheelListener mouseWheelListener=new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        if(e.getScrollType()==MouseWheelEvent.WHEEL_UNIT_SCROLL)
          boundedRangeModel.setValue(boundedRangeModel.getValue()+scrollBar.getUnitIncrement()*e.getUnitsToScroll());
      }
    };
    // Attached to the whole middle panel so the wheel also works over the timeline area.
    middlePanel.addMouseWheelListener(mouseWheelListener);

    return middlePanel;
  }

  /**
   * Shrinks the margin around the arrow icon, and keeps the button from taking keyboard focus when
   * clicked.
   */
  private void tweakScrollButton(JButton button) {
    button.setMargin(new Insets(1,1,1,1));
    button.setFocusable(false);
  }

  /**
   * Builds the fixed help text shown under the timeline. A width of 1 lets the BorderLayout
   * stretch it to the panel's width, while its height stays at 100 pixels and words wrap inside.
   */
  private JPanel createBottomPanel() {
    JTextArea textArea=new JTextArea("Click a commitment to view details." +"\n"+
        "Drag out a period within the timeline to create a new commitment.");
    textArea.setPreferredSize(new Dimension(1,100));
    textArea.setMinimumSize(new Dimension(1,100));
    textArea.setEditable(false);
    textArea.setFocusable(false);
    textArea.setOpaque(false);
    textArea.setWrapStyleWord(true);
    textArea.setLineWrap(true);
    JPanel bottomPanel=new JPanel(new BorderLayout());
    bottomPanel.add(textArea,BorderLayout.SOUTH);
    bottomPanel.setOpaque(false);
    bottomPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2),
        BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(2,2,2,2))));
    return bottomPanel;
  }

  /**
   * Runs on the AWT thread, posted there by the tick listener; it stores the new time and moves
   * the timeline's current-time marker.
   */
  private void updateCurrentTime(long nCurrentTime) {
    Require.isAwtThread();
    m_nCurrentTime=nCurrentTime;
    m_timeline.setCurrentTime(nCurrentTime);
  }
  
  /**
   * Fires for each whole second on the notifier's thread. It drops the subscription for the time
   * just reached, reads the system time afresh, and posts that value to the AWT thread. It then
   * subscribes again for the next whole second, so exactly one tick subscription is pending at a
   * time.
   */
  private TimeNotifier.Listener m_timeNotifierListener=new TimeNotifier.Listener() {
    public void notifyTimeReached(Time time) {
      m_threadChecker.requireIsCorrectThread();
      m_timeNotifier.unsubscribeTimeNotification(time,this);
      long nCurrentTime=m_systemTimeProvider.getSystemTime().getValue();
      long nNextTick=nCurrentTime+CURRENT_TIME_INTERUPDATE_DURATION;
      // Same round-up as in the constructor: at 59,999 ms the next tick is 60,000, and at 60,000
      // it is 61,000.
      nNextTick-=(nNextTick%CURRENT_TIME_INTERUPDATE_DURATION);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          updateCurrentTime(nCurrentTime);
        }
      });
      m_timeNotifier.subscribeTimeNotification(new TimeImpl(nNextTick),m_timeNotifierListener);
    }
  };

  ///////////////
  //Inner Classes

  private static class SimpleTimelineModel implements TimelineModel {

    private final ScheduleManager m_scheduleManager;
    private final TravelRouteManager m_travelRouteManager;
    private final ThreadChecker m_threadChecker;
    /**
     * Timeline listeners told about every index that is added, removed or changed; used only on
     * the AWT thread.
     */
    private final List<Listener> m_listeners=new LinkedList<Listener>();
    /**
     * Internal commitments in display order, travel commitments included. They come first in
     * getCommitmentAt, and the list changes only on the AWT thread, in the order the
     * executor-thread updates were posted.
     */
    private final List<ScheduleManager.InternalCommitment> m_internalCommitments=new ArrayList<ScheduleManager.InternalCommitment>();
    /**
     * Executor-thread bookkeeping with one annotation per real internal commitment, holding its
     * neighbours and the travel leading into it. Placeholders and travel commitments have no
     * entry.
     */
    private final Map<ScheduleManager.InternalCommitment,CommitmentAnnotation> m_commitmentToAnnotationMap=new LinkedHashMap<ScheduleManager.InternalCommitment,CommitmentAnnotation>();
    /**
     * External commitments, indexed after all internal ones; changed only on the AWT thread.
     */
    private final List<ScheduleManager.ExternalCommitment> m_externalCommitments=new ArrayList<ScheduleManager.ExternalCommitment>();
    private final TravelAlertHandlerFactory m_travelAlertHandlerFactory;

    /**
     * Built on the AWT thread, but the subscriptions are made from the executor. Internal updates
     * are checked against that thread, and both update methods require it.
     */
    public SimpleTimelineModel(ScheduleManager scheduleManager,TravelRouteManager travelRouteManager,Executor executor,final ThreadChecker threadChecker,TravelAlertHandlerFactory travelAlertHandlerFactory) {
      Require.neqNull(scheduleManager,"scheduleManager");
      Require.neqNull(travelRouteManager,"travelRouteManager");
      Require.neqNull(threadChecker,"threadChecker");
      Require.neqNull(travelAlertHandlerFactory,"travelAlertHandlerFactory");
      Require.isAwtThread();
      m_scheduleManager=scheduleManager;
      m_travelRouteManager=travelRouteManager;
      m_threadChecker=threadChecker;
      m_travelAlertHandlerFactory=travelAlertHandlerFactory;

      executor.execute(new Runnable() {
        public void run() {
          threadChecker.requireIsCorrectThread();
          m_scheduleManager.subscribeInternalCommitments(new ScheduleManager.InternalCommitmentListener() {
            public void updateInternalCommitment(ScheduleManager.InternalCommitment oldInternalCommitment,ScheduleManager.InternalCommitment newInternalCommitment) {
              threadChecker.requireIsCorrectThread();
              SimpleTimelineModel.this.updateInternalCommitment(oldInternalCommitment,newInternalCommitment);
            }
          });
          m_scheduleManager.subscribeExternalCommitments(new ScheduleManager.ExternalCommitmentListener() {
            public void updateExternalCommitment(ScheduleManager.ExternalCommitment oldExternalCommitment,ScheduleManager.ExternalCommitment newExternalCommitment) {
              SimpleTimelineModel.this.updateExternalCommitment(oldExternalCommitment,newExternalCommitment);
            }
          });
        }
      });
    }

    /**
     * Rejects null and any listener already present, so each listener gets each event once.
     */
    public void addListener(Listener listener) {
      Require.isAwtThread();
      Require.neqNull(listener,"listener");
      Require.eqFalse(m_listeners.contains(listener),"m_listeners.contains(listener)");
      m_listeners.add(listener);
    }

    /**
     * The listener must currently be registered.
     */
    public void removeListener(Listener listener) {
      Require.isAwtThread();
      Require.neqNull(listener,"listener");
      Require.eqTrue(m_listeners.contains(listener),"m_listeners.contains(listener)");
      m_listeners.remove(listener);
    }

    public int getSize() {
      Require.isAwtThread();
      return m_internalCommitments.size()+m_externalCommitments.size();
    }

    /**
     * Maps one index space onto two lists, internal commitments first and then external ones. With
     * 4 internal and 3 external, index 2 is internal item 2 and index 5 is external item 1.
     */
    public ScheduleManager.Commitment getCommitmentAt(int nIndex) {
      Require.isAwtThread();
      Require.geqZero(nIndex,"nIndex");
      Require.lt(nIndex,"nIndex",m_internalCommitments.size()+m_externalCommitments.size(),
          "m_internalCommitments.size()+m_externalCommitments.size()");
      if(nIndex<m_internalCommitments.size())
        return m_internalCommitments.get(nIndex);
      else
        return m_externalCommitments.get(nIndex-m_internalCommitments.size());
    }

    /**
     * Applies one change from the schedule manager. A null old means an addition, a null new means
     * a removal, and both means a removal followed by an addition. Links and travel commitments
     * are rewired here on the executor thread, and the resulting removals and additions are
     * replayed on the AWT thread.
     */
    private void updateInternalCommitment(ScheduleManager.InternalCommitment oldInternalCommitment,ScheduleManager.InternalCommitment newInternalCommitment) {
      m_threadChecker.requireIsCorrectThread();
      // Collected here and applied on the AWT thread at the end, so m_internalCommitments is never
      // touched from this thread.
      final List<ScheduleManager.InternalCommitment> addInternalCommitments=new LinkedList<ScheduleManager.InternalCommitment>();
      final List<ScheduleManager.InternalCommitment> removeInternalCommitments=new LinkedList<ScheduleManager.InternalCommitment>();

      //Detach old internal commitment and related entities
      if(null!=oldInternalCommitment) {
        // The old commitment must have been added earlier through this method; otherwise its
        // annotation is missing and the assertion fails.
        CommitmentAnnotation oldCommitmentAnnotation=m_commitmentToAnnotationMap.get(oldInternalCommitment);
        Assert.neqNull(oldCommitmentAnnotation,"oldCommitmentAnnotation");
        ScheduleManager.InternalCommitment previousInternalCommitment=oldCommitmentAnnotation.m_previousInternalCommitment;
        ScheduleManager.InternalCommitment nextInternalCommitment=oldCommitmentAnnotation.m_nextInternalCommitment;

        //Do necessary updates
        if(null!=previousInternalCommitment) {
          // The previous commitment must currently point at the old one before it is made to skip
          // over it.
          CommitmentAnnotation previousCommitmentAnnotation=m_commitmentToAnnotationMap.get(previousInternalCommitment);
          Assert.neqNull(previousCommitmentAnnotation,"previousCommitmentAnnotation");
          Assert.eq(previousCommitmentAnnotation.m_nextInternalCommitment,"previousCommitmentAnnotation.m_nextInternalCommitment",
              oldInternalCommitment,"oldInternalCommitment");
          //Update the previous event to point as its next to what the next of old was pointing.
          previousCommitmentAnnotation.m_nextInternalCommitment=nextInternalCommitment;
        }
        // Start point for any travel into the next commitment: the previous commitment's location,
        // or the old commitment's own location when there is no previous one.
        Location previousLocation=(null!=previousInternalCommitment)?previousInternalCommitment.getLocation():oldInternalCommitment.getLocation();
        // The old commitment's travel is dropped and its alert cancelled. That travel's starting
        // location becomes the start point, so a trip from A to the removed commitment becomes a
        // trip from A to the following one.
        if(null!=oldCommitmentAnnotation.m_travelCommitment) {
            removeInternalCommitments.add(oldCommitmentAnnotation.m_travelCommitment);
            previousLocation=oldCommitmentAnnotation.m_travelCommitment.getInitialLocation();
            oldCommitmentAnnotation.m_travelCommitment=null;
            oldCommitmentAnnotation.m_travelAlertHandler.cancel();
            oldCommitmentAnnotation.m_travelAlertHandler=null;
        }
        if(null!=nextInternalCommitment) {
          // The next commitment must point back at the old one, and is relinked to the old one's
          // previous neighbour.
          CommitmentAnnotation nextCommitmentAnnotation=m_commitmentToAnnotationMap.get(nextInternalCommitment);
          Assert.neqNull(nextCommitmentAnnotation,"nextCommitmentAnnotation");
          Assert.eq(nextCommitmentAnnotation.m_previousInternalCommitment,"nextCommitmentAnnotation.m_previousInternalCommitment",
              oldInternalCommitment,"oldInternalCommitment");
          //Update the next event to point as its previous to what the previous of old was pointing.
          nextCommitmentAnnotation.m_previousInternalCommitment=oldCommitmentAnnotation.m_previousInternalCommitment;
          // The next commitment's travel started at the old location, so it is dropped and its
          // alert cancelled before a replacement is worked out.
          if(null!=nextCommitmentAnnotation.m_travelCommitment) {
              removeInternalCommitments.add(nextCommitmentAnnotation.m_travelCommitment);
              nextCommitmentAnnotation.m_travelCommitment=null;
              nextCommitmentAnnotation.m_travelAlertHandler.cancel();
              nextCommitmentAnnotation.m_travelAlertHandler=null;
          }
          if(null!=previousLocation) {
            //Should we have a travel event between the previous and next?
            Location nextLocation=nextInternalCommitment.getLocation();
            // Travel is created only between different locations, and only for a route whose
            // duration exceeds Duration.NONE; it ends at the next commitment's start. A 30-minute
            // route to a 10:00 start gives travel from 9:30 to 10:00.
            if(!previousLocation.equals(nextLocation)) {
              TravelRoute nextTravelRoute=m_travelRouteManager.getTravelRoute(previousLocation,nextLocation);
              Duration nextTravelDuration=nextTravelRoute.getTravelDuration();
              if(Duration.NONE.compareTo(nextTravelDuration)<0) {
                Time nextStartTime=nextInternalCommitment.getTimePeriod().getStartTime();
                nextCommitmentAnnotation.m_travelCommitment=new TravelCommitment(nextStartTime.minus(nextTravelDuration).periodToTime(nextStartTime),
                    previousLocation,nextLocation);
                // The alert handler receives the travel end, which is the next commitment's start,
                // and subscribes for its warning time immediately.
                nextCommitmentAnnotation.m_travelAlertHandler=m_travelAlertHandlerFactory.createTravelAlertHandler(nextTravelRoute,nextStartTime);
                nextCommitmentAnnotation.m_travelAlertHandler.schedule();
                addInternalCommitments.add(nextCommitmentAnnotation.m_travelCommitment);
              }
            }
          }
        }
        // The old commitment leaves the display list and the map only after its neighbours have
        // been rewired.
        removeInternalCommitments.add(oldInternalCommitment);
        m_commitmentToAnnotationMap.remove(oldInternalCommitment);
      }

      //Attach new internal commitment and any relevant travel commitment
      if(null!=newInternalCommitment) {
        // Fresh annotation for the new commitment; a link stays null where the neighbour is a
        // placeholder.
        CommitmentAnnotation newCommitmentAnnotation=new CommitmentAnnotation();
        Location newLocation=newInternalCommitment.getLocation();
        Time newStartTime=newInternalCommitment.getTimePeriod().getStartTime();
        //Get near by commitments that will be affected by the addition of the new internal commitment.
        ScheduleManager.CommitmentTravelDetails newCommitmentTravelDetails=m_scheduleManager.getInternalCommitmentTravelDetails(newInternalCommitment);
        // The schedule manager supplies the neighbours that will surround the new commitment. At
        // either end these may be InitialPlaceholderCommitment or FinalPlaceholderCommitment
        // objects, which have no annotation here, though the previous one's location is still used
        // as a travel start.
        ScheduleManager.InternalCommitment previousInternalCommitment=newCommitmentTravelDetails.getPreviousCommitment();
        Location previousLocation=previousInternalCommitment.getLocation();
        ScheduleManager.InternalCommitment nextInternalCommitment=newCommitmentTravelDetails.getNextCommitment();

        //Do necessary updates
        if(!(previousInternalCommitment instanceof InitialPlaceholderCommitment)) {
          // The new commitment must fall into an existing gap. The previous commitment must point
          // at the next one, or at null when the next is the final placeholder; it is then made to
          // point at the new one.
          CommitmentAnnotation previousCommitmentAnnotation=m_commitmentToAnnotationMap.get(previousInternalCommitment);
          Assert.neqNull(previousCommitmentAnnotation,"previousCommitmentAnnotation");
          Assert.eq(previousCommitmentAnnotation.m_nextInternalCommitment,"previousCommitmentAnnotation.m_nextInternalCommitment",
              (nextInternalCommitment instanceof FinalPlaceholderCommitment)?null:nextInternalCommitment,
              "nextInternalCommitment instanceof FinalPlaceholderCommitment?null:nextInternalCommitment");
          //Update the previous event to point as its next to the new event.
          previousCommitmentAnnotation.m_nextInternalCommitment=newInternalCommitment;
          newCommitmentAnnotation.m_previousInternalCommitment=previousInternalCommitment;
        }

        //Do we have a travel event between the previous and new?
        if(!previousLocation.equals(newLocation)) {
          //Create a travel event between the previous and the new location
          TravelRoute newTravelRoute=m_travelRouteManager.getTravelRoute(previousLocation,newLocation);
          // Travel into the new commitment follows the same rules as travel into a following
          // commitment, starting from the previous location, which may be the initial
          // placeholder's.
          Duration newTravelDuration=newTravelRoute.getTravelDuration();
          if(Duration.NONE.compareTo(newTravelDuration)<0) {
            newCommitmentAnnotation.m_travelCommitment=new TravelCommitment(newStartTime.minus(newTravelDuration).periodToTime(newStartTime),
                previousLocation,newLocation);
            newCommitmentAnnotation.m_travelAlertHandler=m_travelAlertHandlerFactory.createTravelAlertHandler(newTravelRoute,newStartTime);
            newCommitmentAnnotation.m_travelAlertHandler.schedule();
            addInternalCommitments.add(newCommitmentAnnotation.m_travelCommitment);
          }
        }

        if(!(nextInternalCommitment instanceof FinalPlaceholderCommitment)) {
          // Mirror of the check above: the next commitment must point back at the previous one, or
          // at null when the previous is the initial placeholder, before being relinked to the new
          // commitment.
          CommitmentAnnotation nextCommitmentAnnotation=m_commitmentToAnnotationMap.get(nextInternalCommitment);
          Assert.neqNull(nextCommitmentAnnotation,"nextCommitmentAnnotation");
          Assert.eq(nextCommitmentAnnotation.m_previousInternalCommitment,"nextCommitmentAnnotation.m_previousInternalCommitment",
              (previousInternalCommitment instanceof InitialPlaceholderCommitment)?null:previousInternalCommitment,
              "previousInternalCommitment instanceof InitialPlaceholderCommitment?null:previousInternalCommitment");
          //Update the next event to point as its previous to the new event.
          nextCommitmentAnnotation.m_previousInternalCommitment=newInternalCommitment;
          newCommitmentAnnotation.m_nextInternalCommitment=nextInternalCommitment;

          // The next commitment's existing travel began at the previous location, and no longer
          // applies now that the new commitment sits in between.
          if(null!=nextCommitmentAnnotation.m_travelCommitment) {
                  // A travel created earlier in this same call has not reached
                  // m_internalCommitments yet, so it is just taken out of the pending additions.
                  // Queuing its removal instead would make the AWT step look up an index of -1.
                  if(!addInternalCommitments.remove(nextCommitmentAnnotation.m_travelCommitment)) //Remove from the list of pending to add. else pending to
                    removeInternalCommitments.add(nextCommitmentAnnotation.m_travelCommitment); //remove as it was already added.
                  nextCommitmentAnnotation.m_travelCommitment=null;
                  nextCommitmentAnnotation.m_travelAlertHandler.cancel();
                  nextCommitmentAnnotation.m_travelAlertHandler=null;
          }
          //Add a travel event between the new and the next location
          Location nextLocation=nextInternalCommitment.getLocation();
          // Travel from the new location to the next one follows the same rules, ending at the
          // next commitment's start.
          if(!newLocation.equals(nextLocation)) {
            TravelRoute nextTravelRoute=m_travelRouteManager.getTravelRoute(newLocation,nextLocation);
            Duration nextTravelDuration=nextTravelRoute.getTravelDuration();
            if(Duration.NONE.compareTo(nextTravelDuration)<0) {
              Time nextStartTime=nextInternalCommitment.getTimePeriod().getStartTime();
              nextCommitmentAnnotation.m_travelCommitment=new TravelCommitment(nextStartTime.minus(nextTravelDuration).periodToTime(nextStartTime),
                  newLocation,nextLocation);
              nextCommitmentAnnotation.m_travelAlertHandler=m_travelAlertHandlerFactory.createTravelAlertHandler(nextTravelRoute,nextStartTime);
              nextCommitmentAnnotation.m_travelAlertHandler.schedule();
              addInternalCommitments.add(nextCommitmentAnnotation.m_travelCommitment);
            }
          }
        }
        // Queued after any travel queued above, so it is appended after that travel in display
        // order.
        addInternalCommitments.add(newInternalCommitment);
        m_commitmentToAnnotationMap.put(newInternalCommitment,newCommitmentAnnotation);
      }
      // Replays the changes on the AWT thread: all removals first, each reported at the index it
      // had just before removal, then all additions, each appended and reported at the new last
      // index. With 5 items, removing index 1 reports 1..1, and a following addition lands at
      // index 4 and reports 4..4.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          Require.isAwtThread();
          for(ScheduleManager.InternalCommitment removeInternalCommitment : removeInternalCommitments) {
            int nOldIndex=m_internalCommitments.indexOf(removeInternalCommitment);
            m_internalCommitments.remove(nOldIndex);
            for(Listener listener : m_listeners)
              listener.intervalDeleted(nOldIndex,nOldIndex);
          }
          for(ScheduleManager.InternalCommitment addInternalCommitment : addInternalCommitments) {
            Assert.isAwtThread();
            m_internalCommitments.add(addInternalCommitment);
            int nNewIndex=m_internalCommitments.size()-1;
            for(Listener listener : m_listeners)
              listener.intervalAdded(nNewIndex,nNewIndex);
          }
        }
      });
    }

    /**
     * External commitments need no travel bookkeeping, so the change goes straight to the AWT
     * thread. Their indices are reported offset by the internal count; with 6 internal
     * commitments, external item 2 is announced as index 8.
     */
    private void updateExternalCommitment(final ScheduleManager.ExternalCommitment oldExternalCommitment,final ScheduleManager.ExternalCommitment newExternalCommitment) {
      m_threadChecker.requireIsCorrectThread();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          Require.isAwtThread();
          if(null!=oldExternalCommitment) {
            int nOldIndex=m_externalCommitments.indexOf(oldExternalCommitment);
            int nAdjustedOldIndex=m_internalCommitments.size()+nOldIndex;
            // A replaced or removed external commitment must already be in the list.
            Require.neq(nOldIndex,"nOldIndex",-1);
            if(null==newExternalCommitment) {
              m_externalCommitments.remove(nOldIndex); //Remove
              for(Listener listener : m_listeners)
                listener.intervalDeleted(nAdjustedOldIndex,nAdjustedOldIndex);
            }
            else {
              // A replacement keeps its position and is reported as a content change rather than
              // as a delete and an add.
              m_externalCommitments.set(nOldIndex,newExternalCommitment); //Update
              for(Listener listener : m_listeners)
                listener.contentsChanged(nAdjustedOldIndex,nAdjustedOldIndex);
            }
          }
          else { //Add
            // Computed before the add, so it equals the combined index of the appended item.
            int nAdjustedNewIndex=m_internalCommitments.size()+m_externalCommitments.size();
            m_externalCommitments.add(newExternalCommitment);
            for(Listener listener : m_listeners)
              listener.intervalAdded(nAdjustedNewIndex,nAdjustedNewIndex);
          }
        }
      });
    }


    /**
     * Per-commitment links, kept on the executor thread: the neighbours in time order (null at
     * either end), and the travel leading into this commitment with its alert handler. The travel
     * and the handler are always set or cleared together.
     */
    private static class CommitmentAnnotation {

      ////////////////
      // Data Members
      
      public TravelCommitment m_travelCommitment;
      public TravelAlertHandler m_travelAlertHandler;
      public ScheduleManager.InternalCommitment m_previousInternalCommitment;
      public ScheduleManager.InternalCommitment m_nextInternalCommitment;
    }
  }


  /**
   * Creates alert handlers as inner instances that can reach this tab's notifier, tab manager and
   * other collaborators; the static timeline model gets them only through this factory.
   */
  private final TravelAlertHandlerFactory m_travelAlertHandlerFactory=new TravelAlertHandlerFactory() {
    public TravelAlertHandler createTravelAlertHandler(TravelRoute travelRoute,Time travelEndTime) {
      return new TravelAlertHandler(travelRoute,travelEndTime);
    }
  };


  /**
   * Schedules a one-off alert for a single travel and opens a travel alert tab when it fires;
   * cancel withdraws a pending alert and closes any tab it opened.
   */
  private class TravelAlertHandler implements TimeNotifier.Listener {
    

    ////////////////
    // Data Members

    private final TravelRoute m_travelRoute;
    private final Time m_travelEndTime;
    private final Time m_notificationTime;
    /**
     * Set once the notification has been withdrawn, either because it fired or because cancel ran,
     * so the handler never unsubscribes twice.
     */
    private boolean m_bUnsubscribed;
    private TravelAlertTab m_travelAlertTab;


    ///////////////
    // Constructor

    public TravelAlertHandler(TravelRoute travelRoute,Time travelEndTime) {
      Require.neqNull(travelRoute,"travelRoute");
      Require.neqNull(travelEndTime,"travelEndTime");
      m_travelRoute=travelRoute;
      m_travelEndTime=travelEndTime;
      // The alert time is the travel start minus the route's advance warning. For a 10:00 end,
      // 30-minute travel and a 15-minute warning, it is 9:15.
      m_notificationTime=m_travelEndTime.minus(m_travelRoute.getTravelDuration()).minus(m_travelRoute.getAdvanceWarningDuration());
    }


    //////////////////////
    // Exposed Interfaces

    public void schedule() {
      // Subscribes for the alert time; the timeline model calls it right after creating the
      // handler.
      m_timeNotifier.subscribeTimeNotification(m_notificationTime,this);
    }

    /**
     * Runs at the alert time and unsubscribes itself. It then builds the alert tab on the AWT
     * thread from the route's start and end locations, the travel start time and duration, and
     * adds it as a dynamic background-alert tab.
     */
    public void notifyTimeReached(Time time) {
      m_threadChecker.requireIsCorrectThread();
      m_bUnsubscribed=true;
      m_timeNotifier.unsubscribeTimeNotification(m_notificationTime,this);

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          Require.isAwtThread();
          m_travelAlertTab=new TravelAlertTab(m_travelRoute.getStartLocation(),
                m_travelEndTime.minus(m_travelRoute.getTravelDuration()),
                m_travelRoute.getEndLocation(),m_travelRoute.getTravelDuration(),
                m_tabManager,m_currentLocationManager,m_systemTimeProvider,
                m_timeNotifier,m_executor, m_threadChecker);
        m_tabManager.addTab(m_travelAlertTab,TabManager.Category.DYNAMIC,TabManager.FocusStyle.BACKGROUND_ALERT);
        }
      });
    }

    /**
     * Withdraws the notification if it has not fired yet, then closes any opened alert tab on the
     * AWT thread. Because the close is queued behind any tab creation already posted, a tab from
     * an earlier notification is still found and closed.
     */
    public void cancel() {
      if(false==m_bUnsubscribed) {
        m_bUnsubscribed=true;
        m_timeNotifier.unsubscribeTimeNotification(m_notificationTime,this);
      }

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          Require.isAwtThread();
          if(null!=m_travelAlertTab) {
            m_travelAlertTab.closeThisTab();
          }
        }
      });
    }
  }


  /**
   * Day view: a page spans two days, from noon of the day before a chosen time to noon of the day
   * after. The window origin is the first instant drawn, and all times are epoch milliseconds read
   * in the time zone given to setTimeZone.
   */
  private static class DayViewableTimeModel implements ViewableTimeModel {

    private long m_nWindowOriginTime;
    private long m_nPageOriginTime;
    /**
     * Page length in milliseconds. 48 hours is 172,800,000, well inside int range, and a
     * daylight-saving change inside the page makes it an hour shorter or longer.
     */
    private int m_nPageDuration;
    private Calendar m_calendar=new GregorianCalendar();
    /**
     * Date-only format, so the label shows the day of the window origin, not that of the page
     * origin.
     */
    private DateFormat m_pageLabelDateFormat=new SimpleDateFormat("yyyy-MM-dd");

    public void setTimeZone(TimeZone timeZone) {
      Require.neqNull(timeZone,"timeZone");
      m_calendar.setTimeZone(timeZone);
      m_pageLabelDateFormat.setTimeZone(timeZone);
    }

    /**
     * Puts the window at the given time and the page around it. For 15:30 on some day, the
     * calendar moves to 12:00 that day, then back one day to noon the day before, which becomes
     * the page origin. Adding two days reaches noon the day after, giving a 48-hour page.
     */
    public void setOriginsByCurrentTime(long nCurrentTime) {
      m_nWindowOriginTime=nCurrentTime;
      m_calendar.setTimeInMillis(nCurrentTime);
      m_calendar.set(Calendar.HOUR_OF_DAY,12);
      m_calendar.set(Calendar.MINUTE,0);
      m_calendar.set(Calendar.SECOND,0);
      m_calendar.set(Calendar.MILLISECOND,0);
      m_calendar.add(Calendar.DAY_OF_MONTH,-1);
      m_nPageOriginTime=m_calendar.getTimeInMillis();
      m_calendar.add(Calendar.DAY_OF_MONTH,2);
      m_nPageDuration=(int)(m_calendar.getTimeInMillis()-m_nPageOriginTime);
    }

    public String getPageLabelText() {
      return m_pageLabelDateFormat.format(m_nWindowOriginTime);
    }

    public void handlePageUp() {
      handlePageShift(-1);
    }

    public void handlePageDown() {
      handlePageShift(1);
    }

    /**
     * Moves the page origin and the window origin by the same number of calendar days, and
     * recomputes the page length from the shifted origin. Day arithmetic keeps the clock time, so
     * noon stays noon across daylight-saving changes.
     */
    private void handlePageShift(int nDays) {
      m_calendar.setTimeInMillis(m_nPageOriginTime);
      m_calendar.add(Calendar.DAY_OF_MONTH,nDays);
      m_nPageOriginTime=m_calendar.getTimeInMillis();
      m_calendar.add(Calendar.DAY_OF_MONTH,2);
      m_nPageDuration=(int)(m_calendar.getTimeInMillis()-m_nPageOriginTime);
      m_calendar.setTimeInMillis(m_nWindowOriginTime);
      m_calendar.add(Calendar.DAY_OF_MONTH,nDays);
      m_nWindowOriginTime=m_calendar.getTimeInMillis();
    }

    /**
     * The grid starts where the page starts.
     */
    public long getGridOriginTime() {
      return m_nPageOriginTime;
    }

    public long getWindowOriginTime() {
      return m_nWindowOriginTime;
    }

    /**
     * Stores the window origin as given and leaves the page unchanged; the scroll listener decides
     * separately whether to recentre.
     */
    public void setWindowOriginTime(long nWindowOriginTime) {
      m_nWindowOriginTime=nWindowOriginTime;
    }

    public long getPageOriginTime() {
      return m_nPageOriginTime;
    }

    public int getPageDuration() {
      return m_nPageDuration;
    }
  }


  /////////////////
  // Inner Classes

  private static interface ViewableTimeModel {

    void handlePageUp();
    void handlePageDown();
    void setOriginsByCurrentTime(long nCurrentTime);
    void setTimeZone(TimeZone timeZone);
    String getPageLabelText();
    void setWindowOriginTime(long nWindowOriginTime);
    long getWindowOriginTime();
    long getPageOriginTime();
    int getPageDuration();
    long getGridOriginTime();
  }

  /**
   * Lets the static timeline model create alert handlers, which are inner instances of
   * ScheduleTab, without holding a reference to the tab.
   */
  private static interface TravelAlertHandlerFactory {
    TravelAlertHandler createTravelAlertHandler(TravelRoute travelRoute,Time travelEndTime);
  }
}
