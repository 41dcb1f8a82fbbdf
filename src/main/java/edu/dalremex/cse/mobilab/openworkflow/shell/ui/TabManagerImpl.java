package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * {@link TabManager} implementation.
 */
public class TabManagerImpl implements TabManager {

    /**
     * Background color of the tabbed panel.
     */
    public static final Color TAB_BACKGROUND = new Color(128, 128, 144);

    /**
     * The {@link JComponent#putClientProperty(Object, Object)} key for the
     * {@link TabModelInfo}.
     */
    private static final String TAB_MODEL_INFO_PROPERTY = "tabModelInfo";

    /**
     * The interval between animation frames, in milliseconds.
     */
    private static final int FRAME_INTERVAL_MILLISECONDS = 50;

    /**
     * The number of frames in the animation.
     */
    private static final int ANIMATION_STEPS = 20;

    /**
     * The sequence of colors for the animation.
     */
    private static final Color[] ANIMATION_COLORS;

    /**
     * The base color for the pulsing alert.  It should have a high enough red
     * to indicate that something requires the user's attention, but it should
     * also have an equal amount of green and blue, so that it begins each cycle
     * close enough to gray to blend in with the tabs.
     */
    private static final Color PALE_COLOR = new Color(242, 178, 178);

    /**
     * The high intensity color for the pulsing alert.
     */
    private static final Color VIBRANT_COLOR = new Color(251, 60, 60);

    /**
     * Light gray tab background color.
     */
    private static final Color TAB_BACKGROUND_COLOR = new Color(238, 238, 238);

    /**
     * The highlight color blended into the pulsing alert gradient.
     */
    private static final Color HIGHLIGHT_COLOR = new Color(251, 251, 60);

    static {
        // Each step blends PALE_COLOR toward VIBRANT_COLOR (background) and HIGHLIGHT_COLOR
        // (foreground) along a cosine. At step 0 the pale factor is 1, so the blend is pure
        // PALE_COLOR. At step 10, cos(pi) = -1, so it is pure vibrant or highlight. The two
        // factors always sum to 1, so each channel stays within 0..255. Twenty steps at 50 ms give
        // one pulse per second.
        ANIMATION_COLORS = new Color[ANIMATION_STEPS];
        for (int nIndex = 0; nIndex < ANIMATION_STEPS; nIndex++) {
            final double nPaleFactor =
                (Math.cos(nIndex * Math.PI * 2 / ANIMATION_STEPS) + 1) /
                2;
            final double dVibrantFactor = 1 - (
                (Math.cos(nIndex * Math.PI * 2 / ANIMATION_STEPS) + 1) /
                2);
            final Color backgroundColor = new Color(
                (int)(PALE_COLOR.getRed() * nPaleFactor + VIBRANT_COLOR.getRed() * dVibrantFactor),
                (int)(PALE_COLOR.getGreen() * nPaleFactor + VIBRANT_COLOR.getGreen() * dVibrantFactor),
                (int)(PALE_COLOR.getBlue() * nPaleFactor + VIBRANT_COLOR.getBlue() * dVibrantFactor));
            final Color foregroundColor = new Color(
                (int)(PALE_COLOR.getRed() * nPaleFactor + HIGHLIGHT_COLOR.getRed() * dVibrantFactor),
                (int)(PALE_COLOR.getGreen() * nPaleFactor + HIGHLIGHT_COLOR.getGreen() * dVibrantFactor),
                (int)(PALE_COLOR.getBlue() * nPaleFactor + HIGHLIGHT_COLOR.getBlue() * dVibrantFactor));
            // The offset runs from 0 to 9.5 in steps of 0.5, sliding the cyclic 5-pixel diagonal
            // gradient a little on each frame.
            final float fOffset =
                ((float)nIndex / ANIMATION_STEPS) *
                10;
            ANIMATION_COLORS[nIndex] = new GradientColor(
                PALE_COLOR,
                new GradientPaint(fOffset, fOffset, backgroundColor, fOffset + 5, fOffset + 5, foregroundColor, true));
        }
    }

    /**
     * Visual alert system for notifying the user when important new items
     * require attention.
     */
    private final AlertFlasher m_alertFlasher;
        
    /**
     * Fires every {@link #FRAME_INTERVAL_MILLISECONDS} milliseconds, and
     * causes the alerts to pulse in increasing and decreasing intensity until
     * the user has visited all the new elements.
     */
    private final Timer m_timer;

    private final JTabbedPane m_staticTabbedPane;
    private final JTabbedPane m_dynamicTabbedPane;
    private final JPanel m_contentPanel;
    private final CardLayout m_contentPanelCardLayout;
    private final JPanel m_outerPanel;

    /**
     * List of all the {@link TabModelInfo}s in order of how recently they were
     * focused, with the most recently focused {@link TabModelInfo} at index
     * zero.
     */
    private final List<TabModelInfo> m_focusOrder;

    /**
     * List of all the {@link TabModelInfo}s that are awaiting their first
     * focus event.
     */
    private final List<TabModelInfo> m_unvisited;

    /**
     * Map from the {@link TabModel} to its receipt.
     */
    private final Map<TabModel, TabModelInfo> m_tabModelToTabModelInfoMap;

    /**
     * Counter used to distinguish tab models from one another.
     */
    private int m_nTabIdCounter;

    /**
     * Indicates when a {@link TabModel} removal is in progress.  The deleting
     * the tab may cause a selection change, and we do not want to handle those
     * events---they are just fallout from the deletion.
     */
    private boolean m_bRemoveInProgress;

    /**
     * Instantiate a {@link TabManagerImpl} object.
     * @param alertFlasher visual alert system for notifying the user when
     * important new items require attention
     */
    public TabManagerImpl(final AlertFlasher alertFlasher) {
        this.m_tabModelToTabModelInfoMap = new LinkedHashMap<TabModel, TabModelInfo>();
        this.m_focusOrder = new LinkedList<TabModelInfo>();
        this.m_unvisited = new LinkedList<TabModelInfo>();

        Require.neqNull(alertFlasher, "alertFlasher");
        Require.isAwtThread();
        this.m_alertFlasher = alertFlasher;
        // Swing timers fire on the event thread, so the handler may touch the tabbed panes
        // directly.
        this.m_timer = new Timer(FRAME_INTERVAL_MILLISECONDS, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                handleTimerEvent();
            }
        });

        this.m_staticTabbedPane = new JTabbedPane(SwingConstants.LEFT, JTabbedPane.WRAP_TAB_LAYOUT);
        this.m_staticTabbedPane.setUI(new CustomTabbedPaneUI());
        this.m_staticTabbedPane.setFocusable(false);

        this.m_dynamicTabbedPane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
        this.m_dynamicTabbedPane.setUI(new CustomTabbedPaneUI());
        this.m_dynamicTabbedPane.setFocusable(false);

        // For example, a static pane 120 pixels wide gives the dynamic pane a left inset of 119,
        // so its tabs start over the content panel.
        this.m_staticTabbedPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                /* Force the left edge to line up with content panel's left edge. */
                m_dynamicTabbedPane.setBorder(BorderFactory.createEmptyBorder(0, m_staticTabbedPane.getWidth() - 1, 0, 0));
            }
        });


        this.m_contentPanelCardLayout = new CardLayout();
        this.m_contentPanel = new JPanel(this.m_contentPanelCardLayout);
        this.m_contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // This matches the content area to the selected tab color, so the two read as one surface.
        this.m_contentPanel.setBackground(UIManager.getColor("TabbedPane.selected"));

        this.m_outerPanel = new JPanel(new BorderLayout());
        this.m_outerPanel.add(this.m_staticTabbedPane, BorderLayout.WEST);
        this.m_outerPanel.add(this.m_dynamicTabbedPane, BorderLayout.NORTH);
        this.m_outerPanel.add(this.m_contentPanel, BorderLayout.CENTER);
        this.m_outerPanel.setBackground(TAB_BACKGROUND);

        this.m_staticTabbedPane.getModel().addChangeListener(
            makeTabChangeListener(this.m_staticTabbedPane, this.m_dynamicTabbedPane));
        this.m_dynamicTabbedPane.getModel().addChangeListener(
            makeTabChangeListener(this.m_dynamicTabbedPane, this.m_staticTabbedPane));
    }

    public JComponent getComponent() {
        return this.m_outerPanel;
    }

    @Override
    public void addTab(final TabModel tabModel, final Category category, final FocusStyle focusStyle) {
        Require.neqNull(tabModel, "tabModel");
        Require.neqNull(category, "category");
        Require.neqNull(focusStyle, "focusStyle");

        final Boolean bValue = this.m_tabModelToTabModelInfoMap.containsKey(tabModel);
        Require.eqFalse(bValue, "m_tabModelToTabModelInfoMap.containsKey(tabModel)");

        // The tabbed panes hold only this zero-sized placeholder. The real component is shown
        // through the card layout in the content panel.
        final JPanel stubPanel = new JPanel();
        final Dimension dimension = new Dimension(0, 0);
        stubPanel.setPreferredSize(dimension);
        stubPanel.setMinimumSize(dimension);
        stubPanel.setMaximumSize(dimension);

        // The counter only increases, so card names stay unique even after tabs are removed.
        final TabModelInfo tabModelInfo = new TabModelInfo(
            this.m_nTabIdCounter++, stubPanel, category, tabModel.getComponent());

        this.m_tabModelToTabModelInfoMap.put(tabModel, tabModelInfo);

        // The first tab always goes to the front, whatever its style. The alert branch inserts at
        // index 1, which is valid only because the list is non-empty there. That keeps the current
        // focus first and puts the alert next.
        if (this.m_focusOrder.isEmpty() || FocusStyle.FOREGROUND == focusStyle) {
            this.m_focusOrder.add(0, tabModelInfo);
        } else {
            if (FocusStyle.BACKGROUND_ALERT == focusStyle) {
                this.m_focusOrder.add(1, tabModelInfo);
                // The newest alert goes first, so removing the focused tab jumps to it.
                this.m_unvisited.add(0, tabModelInfo);
            } else {
                this.m_focusOrder.add(tabModelInfo);
            }
        }
        stubPanel.putClientProperty(TAB_MODEL_INFO_PROPERTY, tabModelInfo);
        // The card, client property and focus entry must all exist before the stub is added.
        // JTabbedPane selects the first tab added to an empty pane, and that runs the change
        // listener, which reads the property and shows this card.
        this.m_contentPanel.add(tabModelInfo.getComponent(), tabModelInfo.getCardLayoutId());

        final JTabbedPane targetTabbedPane = (Category.DYNAMIC == category)
            ? this.m_dynamicTabbedPane
            : this.m_staticTabbedPane;
        targetTabbedPane.addTab(tabModel.getName(), stubPanel);

        if (FocusStyle.FOREGROUND == focusStyle) {
            targetTabbedPane.setSelectedComponent(stubPanel);
        }

        if (FocusStyle.BACKGROUND_ALERT == focusStyle) {
            // The index and bounds can only be read after the stub has been added to the pane.
            final int nTabIndex = targetTabbedPane.indexOfComponent(tabModelInfo.getStubPanel());
            final Rectangle tabBounds = targetTabbedPane.getUI().getTabBounds(targetTabbedPane, nTabIndex);
            this.m_alertFlasher.showAlert(targetTabbedPane, tabBounds);

            this.m_timer.start();
        }
    }

    /**
     * Construct a {@link ChangeListener} to be
     * attached to the tab panes.
     * @param thisTabbedPane {@link JTabbedPane} to which the listener is being attached
     * @param otherTabbedPane <code>JTabbedPane</code> that should have its selection cleared
     * @return the listener
     */
    private ChangeListener makeTabChangeListener(final JTabbedPane thisTabbedPane, final JTabbedPane otherTabbedPane) {
        Require.neqNull(thisTabbedPane, "thisTabbedPane");
        Require.neqNull(otherTabbedPane, "otherTabbedPane");

        return new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // The flag is only set during removeTab.
                if (m_bRemoveInProgress) {
                    return;
                }

                final Component component = thisTabbedPane.getSelectedComponent();
                // A null selection comes from the other pane clearing this one.
                if (null != component) {
                    final TabModelInfo tabModelInfo = (TabModelInfo)((JComponent)component).getClientProperty(TAB_MODEL_INFO_PROPERTY);
                    m_focusOrder.remove(tabModelInfo);
                    m_focusOrder.add(0, tabModelInfo);
                    m_unvisited.remove(tabModelInfo);
                    // The pulse continues until every alerted tab has been selected or removed.
                    if (m_unvisited.isEmpty()) {
                        m_timer.stop();
                    }

                    final int nTabIndex = thisTabbedPane.indexOfComponent(tabModelInfo.getStubPanel());
                    // Setting the background to null drops the animation color, so the tab paints
                    // with its default background again.
                    thisTabbedPane.setBackgroundAt(nTabIndex, null);
                    m_contentPanelCardLayout.show(m_contentPanel, tabModelInfo.getCardLayoutId());
                    // Only one pane keeps a selected tab. Clearing the other pane fires its
                    // listener with a null selection, which returns without touching anything.
                    otherTabbedPane.setSelectedIndex(-1);
                    // The tabbed panes are not focusable, so keyboard focus goes to the content
                    // instead.
                    m_contentPanel.requestFocusInWindow();
                }
            }
        };
    }

    @Override
    public void removeTab(final TabModel tabModel) {
        Require.neqNull(tabModel, "tabModel");

        final Boolean bValue = this.m_tabModelToTabModelInfoMap.containsKey(tabModel);
        Require.eqTrue(bValue, "m_tabModelToTabModelInfoMap.containsKey(tabModel)");

        final TabModelInfo removedTabModelInfo = this.m_tabModelToTabModelInfoMap.remove(tabModel);
        this.m_contentPanel.remove(removedTabModelInfo.getComponent());
        
        final JTabbedPane removedTabbedPane = (Category.DYNAMIC == removedTabModelInfo.getCategory())
            ? this.m_dynamicTabbedPane
            : this.m_staticTabbedPane;

        // A new tab is selected while the removed one is still present, and while removal events
        // are not yet suppressed. The listener then moves the new tab to the front and marks it
        // visited. The newest unvisited alert is preferred over the next most recently focused
        // tab.
        if (this.m_focusOrder.size() > 1 && removedTabModelInfo.equals(this.m_focusOrder.get(0))) {

            Assert.equals(removedTabModelInfo.getStubPanel(), "removedTabModelInfo.getStubPanel()", removedTabbedPane.getSelectedComponent(), "removedTabbedPane.getSelectedComponent()");
            final TabModelInfo newFocusTabModelInfo = this.m_unvisited.isEmpty()
                ? this.m_focusOrder.get(1)
                : this.m_unvisited.get(0);

            final JTabbedPane newFocusTabbedPane = (Category.DYNAMIC == newFocusTabModelInfo.getCategory())
                ? this.m_dynamicTabbedPane
                : this.m_staticTabbedPane;

            newFocusTabbedPane.setSelectedComponent(newFocusTabModelInfo.getStubPanel());
        }

        // Removing the stub may make the pane pick another selection. The flag keeps those events
        // out of the focus and visited lists.
        this.m_bRemoveInProgress = true;
        removedTabbedPane.remove(removedTabModelInfo.getStubPanel());
        this.m_focusOrder.remove(removedTabModelInfo);
        this.m_unvisited.remove(removedTabModelInfo);
        this.m_bRemoveInProgress = false;
    }

    /**
     * Animate the pulsing on the tabs.
     */
    private void handleTimerEvent() {
        // Every unvisited tab advances its own step counter, so alerts added at different times
        // pulse out of phase.
        for (final TabModelInfo tabModelInfo : this.m_unvisited) {

            final JTabbedPane targetTabbedPane = (Category.DYNAMIC == tabModelInfo.getCategory())
                ? this.m_dynamicTabbedPane
                : this.m_staticTabbedPane;
            final int nTabIndex = targetTabbedPane.indexOfComponent(tabModelInfo.getStubPanel());
            targetTabbedPane.setBackgroundAt(nTabIndex, ANIMATION_COLORS[tabModelInfo.getNextAnimationStep()]);
        }
    }

    /**
     * Maps from the user-supplied {@link TabModel} to the stub panel used to
     * implement the hidden tab that is provided to
     * {@link JTabbedPane#addTab(String, Component)}.  The {@link String} id
     * is used as the name of the component that is added to the
     * {@link CardLayout}-based content panel.
     */
    private static class TabModelInfo {
        private final String m_sId;
        private final JPanel m_panel;
        private final Category m_category;
        private final Component m_component;
        private int m_nAnimationStep;

        public TabModelInfo(
            final int nId,
            final JPanel panel,
            final Category category,
            final Component component) {

            this.m_sId = Integer.toString(nId);
            this.m_panel = panel;
            this.m_category = category;
            this.m_component = component;
        }

        public Component getComponent() {
            return this.m_component;
        }

        public Category getCategory() {
            return this.m_category;
        }

        public Component getStubPanel() {
            return this.m_panel;
        }

        public String getCardLayoutId() {
            return this.m_sId;
        }

        @Override
        public String toString() {
            return "{TabModelInfo " + this.m_sId + "}";
        }

        public int getNextAnimationStep() {
            // This wraps within 0..19, so it always indexes ANIMATION_COLORS. The first call
            // returns 1, not 0.
            this.m_nAnimationStep = (this.m_nAnimationStep + 1) % ANIMATION_STEPS;
            return this.m_nAnimationStep;
        }
    }

    /**
     * A special type of {@link Color} that has
     * associated {@link GradientPaint}.
     */
    public static class GradientColor extends Color {
        private final GradientPaint m_gradientPaint;

        /**
         * Instantiate a {@link GradientColor} object.
         * @param paleColor the pale background color (not the vibrant foreground color)
         * @param gradientPaint the {@link GradientPaint} for rendering a repeated diagonal gradient
         */
        public GradientColor(final Color paleColor, final GradientPaint gradientPaint) {
            // To code that treats this as a plain Color, it is PALE_COLOR; the gradient is only
            // reachable through getGradientPaint.
            super(paleColor.getRGB());
            this.m_gradientPaint = gradientPaint;
        }

        /**
         * Retrieve the {@link GradientPaint}.
         * @return the {@link GradientPaint}
         */
        public GradientPaint getGradientPaint() {
            return this.m_gradientPaint;
        }

        @Override
        public boolean equals(final Object that) {

            if (this == that) {
                return true;
            }
            // Comparing exact classes means a GradientColor never equals a plain Color of the same
            // RGB.
            if (that == null || getClass() != that.getClass()) {
                return false;
            }

            if (!super.equals(that)) {
                return false;
            }

            final GradientColor gradientColor = (GradientColor)that;
            if (!this.m_gradientPaint.equals(gradientColor.m_gradientPaint)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // This includes the paint, consistent with equals.
            result = 31 * result + this.m_gradientPaint.hashCode();
            return result;
        }
    }
}
