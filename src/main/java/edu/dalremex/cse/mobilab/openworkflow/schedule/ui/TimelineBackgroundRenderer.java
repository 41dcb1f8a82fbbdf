/*
 * Supplies the components that paint one timeline line's background and its margin, given the
 * line's start time.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import java.awt.Component;

public interface TimelineBackgroundRenderer
{
    public Component getLineBackgroundRendererComponent(Timeline timeline, long nLineTime);
    public Component getLineMarginRendererComponent(Timeline timeline, long nLineTime);
}
