/*
 * Paints the background and left margin of a day timeline split into 15-minute lines, and sets the
 * timeline's line duration, line height and margin width from the margin font. For each line start
 * time, getLineBackgroundRendererComponent picks one of sixteen shades from a five-index color
 * table and configures one reused panel. The shade depends on line parity, work hours, past or
 * future against the timeline's current time, and day parity. The panel also draws an hour rule
 * and a green present-time marker. getLineMarginRendererComponent likewise reuses one label,
 * showing the hour on every fourth line. Both calls share one Calendar and one SimpleDateFormat,
 * so calls from several threads at once would interfere.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class DayTimelineBackgroundRenderer implements TimelineBackgroundRenderer
{
    /**
     * Days before each month in a non-leap year, indexed by 1-based month so index 0 is unused;
     * mdyToDays adds the leap day separately through countLeapDay.
     */
    private static final int[] DAYS_SO_FAR = {0,  0, 31, 59,  90, 120,
             151, 181, 212, 243, 273,
             304, 334
    };
    
    private static final int EVEN_LINE = 0;
    private static final int ODD_LINE = 1;
    
    private static final int EVEN_DAY = 0;
    private static final int ODD_DAY = 1;
    
    private static final int WORK_TIME = 0;
    private static final int OFF_TIME = 1;
    
    private static final int FUTURE = 0;
    private static final int PAST = 1;
    
    private static final int SELECTED = 0;
    private static final int UNSELECTED = 1;
    
    private final MyBackgroudPanel      m_backgroundRenererPanel;
    private final Border                m_topMarginBorder;
    private final Border                m_midMarginBorder;
    private final DateFormat            m_hourDateFormat;
    private final Calendar              m_calendar;
    private final JLabel                m_marginLabel;
    /**
     * Indexed [day parity][line parity][work or off][future or past][selection]; the constructor
     * fills only the UNSELECTED slice, and rendering reads only that slice, with the fourth index
     * also taking SELECTED, which shares the value 0 with FUTURE.
     */
    private final Color[/* Even day */][/* Even line */][/* Work time */][/* Future */][/* Unselected */] m_backgroundColor = new Color[2][2][2][2][2];
    /**
     * Work hours are kept as text in the "h aa" pattern of m_hourDateFormat and parsed on every
     * background render, so a value that does not parse fails at paint time, not when it is set.
     */
    private String m_sWorkEnd;
    private String m_sWorkStart;
    
    public DayTimelineBackgroundRenderer(TimeZone timeZone)
    {
        m_backgroundColor[EVEN_DAY][EVEN_LINE][WORK_TIME][FUTURE][UNSELECTED] = new Color(0xff, 0xf3, 0xbd);
        m_backgroundColor[EVEN_DAY][ODD_LINE][WORK_TIME][FUTURE][UNSELECTED] = new Color(0xff, 0xf0, 0xa9);
        m_backgroundColor[EVEN_DAY][EVEN_LINE][OFF_TIME][FUTURE][UNSELECTED] = new Color(0xff, 0xe3, 0xa5);
        m_backgroundColor[EVEN_DAY][ODD_LINE][OFF_TIME][FUTURE][UNSELECTED] = new Color(0xff, 0xdc, 0x91);
        
        m_backgroundColor[EVEN_DAY][EVEN_LINE][WORK_TIME][PAST][UNSELECTED] = new Color(0xe7, 0xe4, 0xd5);
        m_backgroundColor[EVEN_DAY][ODD_LINE][WORK_TIME][PAST][UNSELECTED] = new Color(0xdf, 0xdb, 0xc9);
        m_backgroundColor[EVEN_DAY][EVEN_LINE][OFF_TIME][PAST][UNSELECTED] = new Color(0xde, 0xd6, 0xc6);
        m_backgroundColor[EVEN_DAY][ODD_LINE][OFF_TIME][PAST][UNSELECTED] = new Color(0xd6, 0xcd, 0xba);
        
        m_backgroundColor[ODD_DAY][EVEN_LINE][WORK_TIME][FUTURE][UNSELECTED] = new Color(0xff, 0xe8, 0xbd);
        m_backgroundColor[ODD_DAY][ODD_LINE][WORK_TIME][FUTURE][UNSELECTED] = new Color(0xff, 0xe2, 0xa9);
        m_backgroundColor[ODD_DAY][EVEN_LINE][OFF_TIME][FUTURE][UNSELECTED] = new Color(0xff, 0xd4, 0xa5);
        m_backgroundColor[ODD_DAY][ODD_LINE][OFF_TIME][FUTURE][UNSELECTED] = new Color(0xff, 0xca, 0x91);
        
        m_backgroundColor[ODD_DAY][EVEN_LINE][WORK_TIME][PAST][UNSELECTED] = new Color(0xe7, 0xe1, 0xd5);
        m_backgroundColor[ODD_DAY][ODD_LINE][WORK_TIME][PAST][UNSELECTED] = new Color(0xdf, 0xd7, 0xc9);
        m_backgroundColor[ODD_DAY][EVEN_LINE][OFF_TIME][PAST][UNSELECTED] = new Color(0xde, 0xd2, 0xc6);
        m_backgroundColor[ODD_DAY][ODD_LINE][OFF_TIME][PAST][UNSELECTED] = new Color(0xd6, 0xc8, 0xba);
        
        m_backgroundRenererPanel = new MyBackgroudPanel();
        // The same format labels the margin and parses the work-hour strings, and both use the
        // given zone, so "8 AM" means 8 AM in that zone.
        m_hourDateFormat = new SimpleDateFormat("h aa");
        m_hourDateFormat.setTimeZone(timeZone);
        m_calendar = new GregorianCalendar(timeZone);
        m_sWorkEnd = "5 PM";
        m_sWorkStart = "8 AM";
        
        Color shadowColor = new Color(156, 156, 156);
        Color highlightColor = new Color(0xff, 0xff, 0xff);
        
        // Both borders have the same insets (top 0, left 3, bottom 0, right 2 + 2 + 2 = 6); they
        // differ only in the top skip, which starts the top border's bars one pixel lower without
        // changing the insets.
        m_topMarginBorder = new MarginBorder(0, 1, 3, 0, 2, 2, shadowColor, highlightColor);
        m_midMarginBorder = new MarginBorder(0, 0, 3, 0, 2, 2, shadowColor, highlightColor);
        
        m_marginLabel = new JLabel();
        m_marginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    }
    
    public void setTimelineMetrics(Timeline timeline)
    {
        // getLineBackgroundRendererComponent and getLineMarginRendererComponent hard-code the same
        // 900000 ms for their parity and hour checks, so changing this value alone would misplace
        // shading and labels.
        timeline.setLineDuration(15 * 60 * 1000L);
        
        FontMetrics fontMetrics = m_marginLabel.getFontMetrics(m_marginLabel.getFont()); 
        int nTextHeight = fontMetrics.getHeight();
        // The margin is sized to fit the text "12 AM"; no other label is measured.
        int nTextWidth = (int)fontMetrics.getStringBounds("12 AM", null).getWidth();
        // The top border's insets stand for every line because the middle border has the same
        // insets. Example: a 15-pixel text height gives a line height of 15 and a margin of 3 +
        // text width + 6.
        Insets insets = m_topMarginBorder.getBorderInsets(m_marginLabel);
        timeline.setLineHeight(insets.top + nTextHeight + insets.bottom);
        timeline.setMarginWidth(insets.left + nTextWidth + insets.right);
    }
    
    /**
     * Metrics are read from the label's font only in setTimelineMetrics, so that method must run
     * again after the font changes.
     */
    public void setFont(Font font)
    {
        Require.neqNull(font, "font");
        m_marginLabel.setFont(font);
    }
    
    public Font getFont()
    {
        return m_marginLabel.getFont();
    }

    public void setWorkStart(String sWorkStart)
    {
        m_sWorkStart = sWorkStart;
    }

    public void setWorkEnd(String sWorkEnd)
    {
        m_sWorkEnd = sWorkEnd;
    }
    
    /**
     * Configures and returns the one shared panel, so the caller must paint it before asking for
     * the next line.
     */
    public Component getLineBackgroundRendererComponent(Timeline timeline, long nLineTime)
    {
        // Line parity counts quarter-hours from the epoch: a line starting at 900000 ms is index
        // 1, so odd; 1800000 ms is index 2, so even.
        final int nEvenOddLine = (0 == ((nLineTime / (60 * 15 * 1000L)) % 2)) ? EVEN_LINE : ODD_LINE;
        long nCurrentTime = timeline.getCurrentTime();
        // A line starting exactly at the current time counts as past.
        final int nFuture = (nLineTime > nCurrentTime) ? FUTURE : PAST;
        
        long nWorkStartTime = calcWorkTime(nLineTime, m_sWorkStart);
        long nWorkEndTime = calcWorkTime(nLineTime, m_sWorkEnd);
        
        // Work time is the half-open span [start, end) on the line's own date; if the end is not
        // after the start, no line is work time. Example: with 8 AM to 5 PM, the 4:45 PM line is
        // work time and the 5 PM line is not.
        final int nWork = (nLineTime >= nWorkStartTime && nLineTime < nWorkEndTime) ? WORK_TIME : OFF_TIME;
        // Day parity alternates because calcDayNumber gives consecutive dates in the zone
        // consecutive numbers.
        final int nEvenOddDay = (0 == calcDayNumber(nLineTime) % 2) ? EVEN_DAY : ODD_DAY;
        
        m_backgroundRenererPanel.setBackground(m_backgroundColor[nEvenOddDay][nEvenOddLine][nWork][nFuture][UNSELECTED]);
        
        // Only the line containing the current time, with start inclusive and end exclusive, draws
        // the present marker.
        if (nCurrentTime >= nLineTime && nCurrentTime < nLineTime + timeline.getLineDuration())
        {
            m_backgroundRenererPanel.setDrawPresentLine(true);
            // Scales the elapsed time into the line height: 7.5 minutes into a 15-minute, 20-pixel
            // line gives 450000 * 20 / 900000 = 10.
            m_backgroundRenererPanel.setPresentLineOffset((int)((nCurrentTime - nLineTime) * timeline.getLineHeight() / timeline.getLineDuration()));
            // The part below the marker takes the fourth-index-0 shade, the future one, while the
            // panel background, past for this line, fills above it.
            m_backgroundRenererPanel.setForeground(m_backgroundColor[nEvenOddDay][nEvenOddLine][nWork][SELECTED][UNSELECTED]);
        }
        else
        {
            // The offset and foreground left from an earlier line stay set but are not read while
            // this flag is false.
            m_backgroundRenererPanel.setDrawPresentLine(false);
        }
        // The black top rule marks every fourth quarter-hour from the epoch, the same lines that
        // get an hour label in the margin.
        m_backgroundRenererPanel.setDrawTopLine(0 == (nLineTime / (60 * 15 * 1000L)) % 4);
        return m_backgroundRenererPanel;
    }

    /**
     * Moves the parsed hour, minute, second and millisecond of sWorkTime onto the date of
     * nCurrentTime in the renderer's zone. Example: a line at 10:15 on some day with "8 AM" yields
     * 8:00:00.000 of that same day. It relies on parse leaving its result in the format's own
     * calendar, read back through getCalendar.
     */
    private long calcWorkTime(long nCurrentTime, String sWorkTime)
    {
        long nWorkTime = 0;

        try
        {
            // Must come first because m_calendar is shared with calcDayNumber and still holds
            // whatever time that call left.
            m_calendar.setTimeInMillis(nCurrentTime);
            /* Jut want hr, min sec, millis from this*/
            nWorkTime = m_hourDateFormat.parse(sWorkTime).getTime();
            // The milliseconds returned by parse are overwritten below; only the fields left in
            // the format's calendar are used.
            m_calendar.set(Calendar.HOUR_OF_DAY, m_hourDateFormat.getCalendar().get(Calendar.HOUR_OF_DAY));
            m_calendar.set(Calendar.MINUTE, m_hourDateFormat.getCalendar().get(Calendar.MINUTE));
            m_calendar.set(Calendar.SECOND, m_hourDateFormat.getCalendar().get(Calendar.SECOND));
            m_calendar.set(Calendar.MILLISECOND, m_hourDateFormat.getCalendar().get(Calendar.MILLISECOND));
            nWorkTime = m_calendar.getTimeInMillis();
        }
        catch (ParseException e)
        {
            // A work-hour string that does not match "h aa" ends rendering with the exception
            // returned by Assert.exceptionNeverCaught.
            throw Assert.exceptionNeverCaught(e);
        }

        return nWorkTime;
    }

    public Component getLineMarginRendererComponent(Timeline timeline, long nLineTime)
    {
        // Hour lines get the formatted hour, such as "9 AM", and the border whose bars start one
        // pixel down; other lines get no text but the same right-hand bars.
        if (0 == (nLineTime / (60 * 15 * 1000L)) % 4)
        {
            m_marginLabel.setText(m_hourDateFormat.format(nLineTime));
            m_marginLabel.setBorder(m_topMarginBorder);
        }
        else
        {
            m_marginLabel.setText(null);
            m_marginLabel.setBorder(m_midMarginBorder);
        }

        return m_marginLabel;
    }
    
    /**
     * Returns a day count for the line's date in the renderer's zone; only its parity is used, to
     * alternate day shading.
     */
    private int calcDayNumber(long nCurrentTime)
    {
        m_calendar.setTimeInMillis(nCurrentTime);

        return mdyToDays(
            m_calendar.get(Calendar.MONTH) + 1,
            m_calendar.get(Calendar.DAY_OF_MONTH),
            m_calendar.get(Calendar.YEAR));
    }

    /**
     * Counts days from the start of year 0 to the given date: whole years, then whole months, then
     * the leap day if past February, then the days in the month. Example: January 1 of year 1
     * gives 365 + 0 + 0 + 0 = 365, and January 2 gives 366.
     */
    private static int mdyToDays(int nMonth, int nDay, int nYear)
    {
        return yearToDays(nYear) +
            DAYS_SO_FAR[nMonth] +
            countLeapDay(nYear, nMonth) +
            nDay - 1;
    }

    /**
     * Counts 365 days per year plus one for each Gregorian leap year from year 1 to nYear - 1.
     * Example: 2001 gives 2001 * 365 + 500 - 20 + 5 = 730850.
     */
    private static int yearToDays(int nYear)
    {
        return nYear * 365 + (0 == nYear ? 0 : (int)(
            Math.floor((nYear - 1) / 4.0) -
            Math.floor((nYear - 1) / 100.0) +
            Math.floor((nYear - 1) / 400.0)));
    }
    
    private static int countLeapDay(int nYear, int nMonth)
    {
        return (isLeapYear(nYear) && nMonth > 2 ? 1 : 0);
    }
    
    private static boolean isLeapYear(int nYear)
    {
        // Applies the Gregorian rule with year 0 excluded: 2000 and 2024 are leap years, 1900 is
        // not.
        return 0 == nYear % 4 &&
            (0 != nYear % 100 || 0 == nYear % 400) &&
            0 != nYear;
    }
    
    /**
     * Reusable line painter: the setters only store state, and paint draws an optional black top
     * rule, then the background fill, then, when enabled, a green present-time line with the
     * foreground fill below it. It overrides paint without calling the superclass, so no border or
     * children are drawn.
     */
    private static class MyBackgroudPanel extends JPanel
    {
        private boolean m_bDrawTopLine;
        private boolean m_bDrawPresentLine;
        private int m_nPresentLineOffset;
        
        public MyBackgroudPanel()
        {
        }
        
        public void setDrawTopLine(boolean bDrawTopLine)
        {
            m_bDrawTopLine = bDrawTopLine;
        }
        
        public void setDrawPresentLine(boolean bDrawPresentLine)
        {
            m_bDrawPresentLine = bDrawPresentLine;
        }
        
        public void setPresentLineOffset(int nPresentLineOffset)
        {
            m_nPresentLineOffset = nPresentLineOffset;
        }
        
        public void paint(Graphics g)
        {
            Rectangle bounds = getBounds();
            int nX = 0, nY = 0, nWidth = bounds.width, nHeight = bounds.height;
            int nPresentLineOffset = m_nPresentLineOffset;
            
            if (m_bDrawTopLine)
            {
                g.setColor(Color.BLACK);
                g.drawLine(nX, nY, nX + nWidth - 1, nY);
                --nHeight;
                ++nY;
                // Moving the fill down one pixel for the rule also lowers the offset by one, so
                // the green line stays on the pixel computed from the time.
                --nPresentLineOffset;
            }
            
            g.setColor(getBackground());
            if (m_bDrawPresentLine)
            {
                // Rows above the marker use the background and rows below use the foreground; the
                // marker row is painted green last. Example: height 20 and offset 10 with no top
                // rule fills rows 0 to 9, draws row 10 and fills from row 11 down.
                g.fillRect(nX, nY, nWidth, nPresentLineOffset);
                g.setColor(getForeground());
                g.fillRect(nX, nY + nPresentLineOffset + 1, nWidth, nHeight - nPresentLineOffset);
                g.setColor(Color.GREEN);
                g.drawLine(nX, nY + nPresentLineOffset, nX + nWidth - 1, nY + nPresentLineOffset);
            }
            else
            {
                g.fillRect(nX, nY, nWidth, nHeight);
            }
        }
    }
    
    /**
     * Empty border whose right inset holds an inner gap, a two-pixel double bar and an outer gap;
     * paintBorder draws the bar as a shadow line followed by a highlight line, starting nTopSkip
     * pixels below the top.
     */
    private static class MarginBorder extends EmptyBorder
    {
        private final int m_nTopSkip;
        private final int m_nRightOuter;
        private final Color m_shadowColor;
        private final Color m_highlightColor;
        
        public MarginBorder(int nTop, int nTopSkip, int nLeft, int nBottom, int nRightInner, int nRightOuter, Color shadowColor, Color highlightColor)
        {
            super(nTop, nLeft, nBottom, nRightInner + 2/*double bar*/ + nRightOuter);
            Require.neqNull(shadowColor, "shadowColor");
            Require.neqNull(highlightColor, "highlightColor");
            m_nTopSkip = nTopSkip;
            m_nRightOuter = nRightOuter;
            m_shadowColor = shadowColor;
            m_highlightColor = highlightColor;
        }
            
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            // Example: with width 50 and nRightOuter 2, the shadow bar is at x + 46 and the
            // highlight at x + 47, leaving two pixels to their right.
            final int nBorderX = x + width - m_nRightOuter - 2;
            final int nTopY = y + m_nTopSkip;
            final int nBottomY = y + height - 1;
                
            g.setColor(m_shadowColor);
            g.drawLine(nBorderX, nTopY, nBorderX, nBottomY);
            g.setColor(m_highlightColor);
            g.drawLine(nBorderX + 1, nTopY, nBorderX + 1, nBottomY);
        }
    }
}
