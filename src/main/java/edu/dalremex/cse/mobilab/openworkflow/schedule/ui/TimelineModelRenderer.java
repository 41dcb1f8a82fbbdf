/*
 * Defines how a timeline asks for each commitment's appearance: its minimum height in lines, its
 * justification, the component that draws it and the three colors of its period detail.
 * PeriodDetailColorsImpl is a fixed holder of those three colors.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager.Commitment;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.Color;
import java.awt.Component;

public interface TimelineModelRenderer
{
    /**
     * Placement choices returned by getJustification; DayTimelineModelRenderer always answers TOP.
     */
    public enum Justification
    {
        TOP,
        CENTER,
        BOTTOM
    }

    public int getMinimumLines(Timeline timeline, Commitment commitment);
    public Justification getJustification(Timeline timeline, Commitment commitment);
    public Component getCommitmentRendererComponent(Timeline timeline, Commitment commitment);
    public PeriodDetailColors getCommitmentPeriodDetailColors(Timeline timeline, Commitment commitment);
    
    public interface PeriodDetailColors
    {
        public Color getHighlightColor();
        public Color getFillColor();
        public Color getShadowColor();
    }
    
    /**
     * Stores the three colors as given after each passes Require.neqNull; the getters return those
     * same instances and there are no setters.
     */
    public static class PeriodDetailColorsImpl implements PeriodDetailColors
    {
        private final Color m_highlighColor;
        private final Color m_fillColor;
        private final Color m_shadowColor;
        
        public PeriodDetailColorsImpl(Color highlighColor, Color fillColor, Color shadowColor)
        {
            Require.neqNull(highlighColor, "highlighColor");
            Require.neqNull(fillColor, "fillColor");
            Require.neqNull(shadowColor, "shadowColor");
            
            m_highlighColor = highlighColor;
            m_fillColor = fillColor;
            m_shadowColor = shadowColor;
        }
        
        public Color getHighlightColor()
        {
            return m_highlighColor;
        }

        public Color getFillColor()
        {
            return m_fillColor;
        }

        public Color getShadowColor()
        {
            return m_shadowColor;
        }
    }
}
