/*
 * Formats diagnostics for logs: exception chains with the innermost stack trace,
 * whitespace-collapsed messages, grouped numbers and readable time intervals. The exception and
 * phrase formatters build on normalizeWhitespace and formatInterval. Both number formatters share
 * one static NumberFormat.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Date;

public class LogUtil
{

    /**
     * Walks the cause chain and writes each outer exception's text followed by a nested marker. It
     * then prints the innermost exception's stack trace, collapses the whitespace in its header
     * and labels the frames with the innermost class name.
     */
    public static String getFullDesc(Throwable e)
    {
        StringBuffer sb = new StringBuffer().append("    exception: ");
        Throwable eNext = e;
        while(null != eNext)
        {
            // Both variables advance together, so when the loop ends e holds the innermost
            // exception, the one with no cause.
            e = eNext;
            eNext = e.getCause();
            if(null != eNext)
            {
                sb.append(LogUtil.normalizeWhitespace(e.toString())).append('\n');
                sb.append("    nested exception: ");
            }
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.close();
        StringBuffer sb2 = sw.getBuffer();
        // The first frame line starts with a newline, a tab and "at "; the text before it is the
        // exception header, which may span several lines.
        int nInsertPoint = sb2.toString().indexOf("\n\tat ");
        if(-1 != nInsertPoint)
        {
            String sBacktrace = sb2.substring(nInsertPoint);
            sb2 = LogUtil.normalizeWhitespace(sb2.substring(0, nInsertPoint));
            sb2.append("\n    backtrace of ").append(e.getClass().getName()).append(":").append(sBacktrace);
        }
        sb.append(sb2);
        return sb.toString();
    }

    /**
     * Drops leading and trailing whitespace and turns each inner run of whitespace into one space,
     * so "  a \n\t b " gives "a b"; a run sets the flag only once some text has been kept.
     */
    public static StringBuffer normalizeWhitespace(String sMsg)
    {
        int nLen = sMsg.length();
        boolean bLastWasWhite = false;
        StringBuffer sb = new StringBuffer(nLen);
        for(int nIndex = 0; nIndex < sMsg.length(); nIndex++)
        {
            char ch = sMsg.charAt(nIndex);
            if(Character.isWhitespace(ch))
                bLastWasWhite = sb.length() > 0;
            else
            {
                if(true == bLastWasWhite)
                {
                    sb.append(' ');
                    bLastWasWhite = false;
                }
                sb.append(ch);
            }
        }
        return sb;
    }

    private static final NumberFormat ms_nf = NumberFormat.getNumberInstance();

    static
    {
        ms_nf.setGroupingUsed(true);
        // Groups digits and rounds to at most two decimals, using the default locale's separators.
        ms_nf.setMaximumFractionDigits(2);
    }

    public static String formatNumber(long nVal)
    {
        return ms_nf.format(nVal);
    }

    public static String formatNumber(double dVal)
    { return ms_nf.format(dVal); }

    /**
     * Splits a millisecond count into days, hours and minutes as needed and always shows seconds
     * with three decimals; 90061001 gives "1d 1h 1m 1.001s", and 5 gives "0.005s".
     */
    public static String formatInterval(long tsInterval)
    {
        int nMsPerSec = 1000;
        int nMsPerMin = 60000;
        int nMsPerHour = 3600000;
        int nMsPerDay = 86400000;

        String sOut="";

        if(tsInterval < 0)
        {
            sOut+="-";
            tsInterval = -tsInterval;
        }
        boolean bNeedUnit = false;
        if(tsInterval > nMsPerDay)
        {
            long nDays = tsInterval / nMsPerDay;
            tsInterval %= nMsPerDay;
            sOut+=nDays+"d ";
            bNeedUnit = true;
        }
        // Once a larger unit is shown, every smaller unit is shown too, even when it is zero.
        if(tsInterval > nMsPerHour || true == bNeedUnit)
        {
            long nHours = tsInterval / nMsPerHour;
            tsInterval %= nMsPerHour;
            sOut+=nHours+"h ";
            bNeedUnit = true;
        }
        if(tsInterval > nMsPerMin || true == bNeedUnit)
        {
            long nMins = tsInterval / nMsPerMin;
            tsInterval %= nMsPerMin;
            sOut+=nMins+"m ";
        }
        long nSecs = tsInterval / nMsPerSec;
        tsInterval %= nMsPerSec;
        String sLeadingZeros;
        // Pads milliseconds to three digits, so 7 ms prints as ".007".
        if(tsInterval >= 100)
            sLeadingZeros = "";
        else if(tsInterval >= 10)
            sLeadingZeros = "0";
        else
            sLeadingZeros = "00";
        sOut+=nSecs+"."+sLeadingZeros+tsInterval+"s";
        return sOut;
    }

    public static String formatSincePhrase(long tsLastAction, long tsNow)
    {
        // A last-action time of zero counts as never having happened.
        return "since: "+((0==tsLastAction)?"never":formatAgoPhrase(tsLastAction, tsNow));
    }

    public static String formatAgoPhrase(long tsLastAction, long tsNow)
    {
        return (new Date(tsLastAction)).toString()+" -- "+LogUtil.formatInterval(tsNow-tsLastAction)+" ago";
    }

}
