/*
 * Renders schedule commitments on a timeline as a wrapped text area with a colored raised bevel,
 * and supplies matching three-tone period detail colors. Service commitments are colored by their
 * state (ask user, bidding, final), travel commitments by their own color, and anything else by
 * gray with its toString text. getCommitmentRendererComponent and getCommitmentPeriodDetailColors
 * make the same type and state choice, so a new state or commitment type needs adding to both. One
 * text area is reconfigured and returned for every commitment, so it holds only until the next
 * call. setTimelineMetrics sets fixed widths and raises the line height to fit one text line plus
 * the border.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager.Commitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceCommitment;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class DayTimelineModelRenderer implements TimelineModelRenderer
{
    private final JTextArea m_textArea;
    private final PeriodDetailColorsImpl m_defaultPeriodDetailColors;
    private final Border m_defaultBorder;
    private final PeriodDetailColorsImpl m_finalPeriodDetailColors;
    private final Border m_finalBorder;
    private final PeriodDetailColorsImpl m_biddingPeriodDetailColors;
    private final Border m_biddingBorder;
    private final PeriodDetailColorsImpl m_askUserPeriodDetailColors;
    private final Border m_askUserBorder;
    private final PeriodDetailColorsImpl m_travelPeriodDetailColors;
    private final Border m_travelBorder;
    
    public DayTimelineModelRenderer()
    {
        m_textArea = new JTextArea();
        m_textArea.setEditable(false);
        m_textArea.setFocusable(false);
        m_textArea.setOpaque(false);
        m_textArea.setWrapStyleWord(true);
        m_textArea.setLineWrap(true);
        m_textArea.setBackground(Color.WHITE);
        // The later setOpaque(true) is the one that holds, so the white background is painted
        // under the text.
        m_textArea.setOpaque(true);
        
        Color defaultColor = new Color(128, 128, 128);
        // Each category uses a raised bevel with its color as highlight and a darker shade as
        // shadow, plus period colors of brighter, base and darker shades; the categories differ
        // only in color.
        m_defaultBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, defaultColor, defaultColor.darker());
        m_defaultPeriodDetailColors = new PeriodDetailColorsImpl(defaultColor.brighter(), defaultColor, defaultColor.darker()); 
        
        Color finalColor = new Color(128, 128, 255);
        m_finalBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, finalColor, finalColor.darker());
        m_finalPeriodDetailColors = new PeriodDetailColorsImpl(finalColor.brighter(), finalColor, finalColor.darker()); 
        
        Color biddingColor = new Color(255, 128, 255);
        m_biddingBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, biddingColor, biddingColor.darker());
        m_biddingPeriodDetailColors = new PeriodDetailColorsImpl(biddingColor.brighter(), biddingColor, biddingColor.darker()); 
        
        Color askUserColor = new Color(255, 128, 128);
        m_askUserBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, askUserColor, askUserColor.darker());
        m_askUserPeriodDetailColors = new PeriodDetailColorsImpl(askUserColor.brighter(), askUserColor, askUserColor.darker()); 
        
        Color travelColor = new Color(128, 255, 128);
        m_travelBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, travelColor, travelColor.darker());
        m_travelPeriodDetailColors = new PeriodDetailColorsImpl(travelColor.brighter(), travelColor, travelColor.darker()); 
    }

    public Justification getJustification(Timeline timeline, Commitment commitment)
    {
        return Justification.TOP;
    }

    /**
     * Every commitment gets a minimum of one line; setTimelineMetrics divides by this value.
     */
    public int getMinimumLines(Timeline timeline, Commitment commitment)
    {
        return 1;
    }

    public Component getCommitmentRendererComponent(Timeline timeline, Commitment commitment)
    {
        if (commitment instanceof ServiceCommitment)
        {
            ServiceCommitment serviceCommitment = (ServiceCommitment)commitment;
            
            // Any state other than the three handled throws through Assert.valueNeverOccurs;
            // getCommitmentPeriodDetailColors uses the same switch.
            switch (serviceCommitment.getState())
            {
                case ASK_USER:
                    m_textArea.setBorder(m_askUserBorder);
                    break;
                case BIDDING:
                    m_textArea.setBorder(m_biddingBorder);
                    break;
                case FINAL:
                    m_textArea.setBorder(m_finalBorder);
                    break;
                default:
                    throw Assert.valueNeverOccurs(serviceCommitment.getState(), "serviceCommitment.getState()");
            }

            // Two lines: the service name, then "Location: " and the location's display name; line
            // wrap may split them further.
            String sText = 
                serviceCommitment.getServiceInvocationDescriptor().getServiceDescriptor().getServiceName() + "\n" + 
                "Location: " + serviceCommitment.getLocation().getDisplayName();
            
            m_textArea.setText(sText);
        }
        else if (commitment instanceof TravelCommitment)
        {
            TravelCommitment travelCommitment = (TravelCommitment)commitment;
            
            m_textArea.setBorder(m_travelBorder);
            String sText = "Travel from " + travelCommitment.getInitialLocation().getDisplayName() +
                           " to " + travelCommitment.getFinalLocation().getDisplayName();
            m_textArea.setText(sText);
        }
        else
        {
            // Any other commitment type falls back to its toString text and the default gray
            // border.
            m_textArea.setText(commitment.toString());
            m_textArea.setBorder(m_defaultBorder);
        }
        
        return m_textArea;
    }

    /**
     * Returns the one shared color set built for each category, not a new object per call.
     */
    public PeriodDetailColors getCommitmentPeriodDetailColors(Timeline timeline, Commitment commitment)
    {
        if (commitment instanceof ServiceCommitment)
        {
            ServiceCommitment serviceCommitment = (ServiceCommitment)commitment;
            
            switch (serviceCommitment.getState())
            {
                case ASK_USER:
                    return m_askUserPeriodDetailColors;
                case BIDDING:
                    return m_biddingPeriodDetailColors;
                case FINAL:
                    return m_finalPeriodDetailColors;
                default:
                    throw Assert.valueNeverOccurs(serviceCommitment.getState(), "serviceCommitment.getState()");
            }
        }

        if (commitment instanceof TravelCommitment)
        {
            return m_travelPeriodDetailColors;
        }
        else
        {
            return m_defaultPeriodDetailColors;
        }
    }

    public void setTimelineMetrics(Timeline timeline)
    {
        // Fixed pixel sizes, independent of the font.
        timeline.setPeriodDetailWidth(8);
        timeline.setMinimumContentWidth(100);
        timeline.setEntrySpacingWidth(3);
        timeline.setOverflowMenuWidth(30);
        
        FontMetrics fontMetrics = m_textArea.getFontMetrics(m_textArea.getFont()); 
        final int nTextHeight = fontMetrics.getHeight();
        // The border must be set before getInsets because the insets come from it; every category
        // border is built the same way, so the default one stands for all.
        m_textArea.setBorder(m_defaultBorder);
        final Insets insets = m_textArea.getInsets();
        // Only the border insets are divided by the minimum line count; the text height is added
        // whole. The result never lowers a height already set by the background renderer: with
        // text height 16, insets 2 + 2 and a current height of 15, the line height becomes 20.
        timeline.setLineHeight(Math.max(timeline.getLineHeight(), nTextHeight + (insets.top + insets.bottom) / getMinimumLines(null, null)));
    }
}
