package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Paints a tab whose background is a {@link TabManagerImpl.GradientColor} with its gradient,
 * so that alerted tabs pulse; other tabs are painted as usual. The tabs of {@link TabManagerImpl}
 * hold zero-sized stubs, so the preferred tab area is sized from the pane's own extent rather
 * than from the stubs, which would put every tab into a run of its own.
 */
public class CustomTabbedPaneUI extends BasicTabbedPaneUI {

    @Override
    protected LayoutManager createLayoutManager() {
        return new TabbedPaneLayout() {
            /** A side pane is one column of tabs wide. */
            @Override
            protected int preferredTabAreaWidth(final int nTabPlacement, final int nHeight) {
                return calculateTabAreaWidth(nTabPlacement, 1, calculateMaxTabWidth(nTabPlacement));
            }

            /** A top or bottom pane wraps its tabs at its current width, once it has one. */
            @Override
            protected int preferredTabAreaHeight(final int nTabPlacement, final int nWidth) {
                final Insets insets = CustomTabbedPaneUI.this.tabPane.getInsets();
                final Insets tabAreaInsets = getTabAreaInsets(nTabPlacement);
                final int nPaneWidth = CustomTabbedPaneUI.this.tabPane.getWidth() - insets.left - insets.right
                    - tabAreaInsets.left - tabAreaInsets.right;
                return super.preferredTabAreaHeight(nTabPlacement, Math.max(nWidth, nPaneWidth));
            }
        };
    }

    @Override
    protected void paintTabBackground(final Graphics g, final int nTabPlacement, final int nTabIndex,
        final int nX, final int nY, final int nWidth, final int nHeight, final boolean bSelected) {

        final Color backgroundColor = this.tabPane.getBackgroundAt(nTabIndex);
        if (!(backgroundColor instanceof TabManagerImpl.GradientColor)) {
            super.paintTabBackground(g, nTabPlacement, nTabIndex, nX, nY, nWidth, nHeight, bSelected);
            return;
        }
        final Graphics2D g2 = (Graphics2D)g.create();
        g2.setPaint(((TabManagerImpl.GradientColor)backgroundColor).getGradientPaint());
        g2.fillRect(nX, nY, nWidth, nHeight);
        g2.dispose();
    }
}
