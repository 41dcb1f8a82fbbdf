package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Paints a tab whose background is a {@link TabManagerImpl.GradientColor} with its gradient,
 * so that alerted tabs pulse; other tabs are painted as usual.
 */
public class CustomTabbedPaneUI extends BasicTabbedPaneUI {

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
