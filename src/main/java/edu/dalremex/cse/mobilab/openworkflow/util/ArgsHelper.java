package edu.dalremex.cse.mobilab.openworkflow.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is designed to make it simpler to extract arguments from <code>main()</code>'s
 * <code>String[] args</code>.
 */
public class ArgsHelper {
    /**
     * Holds the caller's array as given; arguments are read from it in order and never modified.
     */
    private String[] m_args;
    /**
     * Index of the next unconsumed argument, always between 0 and m_args.length inclusive.
     */
    private int m_nNextArg;

    /**
     * Construct an argument-string wrapper with the arguments provided.
     *
     * @param args the arguments to wrap.
     */
    public ArgsHelper(String[] args) {
        m_args = args;
        m_nNextArg = 0;
    }

    /**
     * Determine if there are any more arguments available.
     *
     * @return true if any more arguments available; false if no more arguments.
     */
    public boolean moreArgsAvailable() {
        // Equality is enough because m_nNextArg only grows by one per consumed argument or jumps
        // exactly to the end, so it never passes m_args.length.
        return m_args.length != m_nNextArg;
    }

    /**
     * Peek at the very next argument string. It will be present with multiple trailing calls
     * to this function. This does not change the state of the argument-iterator.
     *
     * @return the very next argument string, or <code>null</code> if no more arguments available.
     */
    public String peekNextArg() {
        if (!moreArgsAvailable()) {
            return null;
        }
        return m_args[m_nNextArg];
    }

    /**
     * Get the next argument string. This does change the state of the argument-iterator, and the
     * available strings are consumed.
     *
     * @return the next argument string.
     * @throws IllegalArgumentException if no more arguments available.
     */
    public String getNextArg() {
        if (!moreArgsAvailable()) {
            // With nothing consumed yet there is no previous argument to name.
            if (0 == m_nNextArg) {
                throw new IllegalArgumentException("Missing parameter.");
            }
            // Names the last consumed argument so the user sees which switch lacked its value,
            // e.g. "-out" at the end gives: Missing parameter after "-out".
            throw new IllegalArgumentException("Missing parameter after \"" +
                m_args[m_nNextArg - 1] + "\".");
        }
        String sArg = m_args[m_nNextArg];
        m_nNextArg++;
        return sArg;
    }

    /**
     * Get the next argument as a switch. Switches must begin with an <code>-</code> or
     * <code>/</code> which will be stripped from the returned argument.
     *
     * @return the next argument as a switch, switch-prefix stripped.
     * @throws IllegalArgumentException if no more arguments available or next argument is not a
     *  switch.
     */
    public String getNextSwitch() {
        String sArg = getNextArg();

        // Either prefix is accepted, so "-v" and "/v" both return "v".
        if (!sArg.startsWith("-") && !sArg.startsWith("/")) {
            throw new IllegalArgumentException("Expected a switch, but got \"" +
                sArg + "\".");
        }
        return sArg.substring(1);
    }

    /**
     * Get the next argument as a number. If the string begins with <code>0x</code> the number is
     * treated as hex.
     *
     * @return the next argument interpreted as a number.
     * @throws IllegalArgumentException if no more arguments available or next argument is not a
     *  number.
     */
    public long getNextNumber() {
        // Lowercasing first lets "0X" work like "0x"; "0x1F" gives 31. Without the prefix the text
        // is parsed as signed decimal.
        String sArg = getNextArg().toLowerCase();
        try {
            if (sArg.startsWith("0x")) {
                return Long.parseLong(sArg.substring(2), 16);
            }
            return Long.parseLong(sArg);
        }
        catch (NumberFormatException e) {
            // Bad digits and values outside the long range both land here, so callers only ever
            // see IllegalArgumentException.
            throw new IllegalArgumentException("Expected a number but got \"" +
                sArg + "\"");
        }
    }

    /**
     * All three patterns are used with matches(), so the whole argument must fit; surrounding text
     * is rejected.
     */
    private static final Pattern DATE_WITH_DASHES_PATTERN = Pattern.compile(
        "(\\d{4})-(\\d{2})-(\\d{2})");
    private static final Pattern DATE_NO_DASHES_PATTERN = Pattern.compile(
        "(\\d{4})(\\d{2})(\\d{2})");
    private static final Pattern DATE_WITH_SLASHES_PATTERN = Pattern.compile(
        "(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})");

    /**
     * Get the next argument as a date in <code>YYYYMMDD</code>, <code>YYYY-MM-DD</code>,
     * <code>MM/DD/YYYY</code>, or <code>MM/DD/YY</code> format and convert it to an
     * <code>int</code> in <code>YYYYMMDD</code> format.
     *
     * @return the next argument interpreted as a date.
     * @throws IllegalArgumentException if no more arguments available, next argument is not a date,
     *  or date value is invalid.
     */
    public int getNextDateYyyymmdd() {
        return parseAndCheckDateYyyymmdd(getNextArg());
    }

    /**
     * Parse the specified string as a date in <code>YYYYMMDD</code>, <code>YYYY-MM-DD</code>,
     * <code>MM/DD/YYYY</code>, or <code>MM/DD/YY</code> format and convert it to an <code>int</code>
     * in <code>YYYYMMDD</code> format.
     *
     * @param sArg the string to parse as a date.
     *
     * @return the string interpreted as a date.
     * @throws IllegalArgumentException if the specified string is not a valid date.
     */
    public static int parseAndCheckDateYyyymmdd(String sArg) {
        // Forms are tried in this order and the first full match wins.
        Matcher matcher = DATE_WITH_DASHES_PATTERN.matcher(sArg);
        if (matcher.matches()) {
            // "2023-07-04" packs as 2023*10000 + 7*100 + 4 = 20230704.
            return validateDate(Integer.parseInt(matcher.group(1)) * 10000 +
                Integer.parseInt(matcher.group(2)) * 100 +
                Integer.parseInt(matcher.group(3)), sArg);
        }

        matcher = DATE_NO_DASHES_PATTERN.matcher(sArg);
        if (matcher.matches()) {
            return validateDate(Integer.parseInt(matcher.group(1)) * 10000 +
                Integer.parseInt(matcher.group(2)) * 100 +
                Integer.parseInt(matcher.group(3)), sArg);
        }

        matcher = DATE_WITH_SLASHES_PATTERN.matcher(sArg);
        if (matcher.matches()) {
            String sYear = matcher.group(3);
            int nYear = Integer.parseInt(sYear);
            if (2 == sYear.length()) {
                // Two-digit years pivot at 80: "03/15/85" becomes 19850315 and "03/15/05" becomes
                // 20050315.
                nYear += nYear >= 80 ? 1900 : 2000;
            }
            // The slashed form is month first, so group 1 is the month and group 2 the day.
            return validateDate(nYear * 10000 + Integer.parseInt(matcher.group(1)) * 100 +
                Integer.parseInt(matcher.group(2)), sArg);
        }

        throw new IllegalArgumentException("Date \"" + sArg + "\" is not in YYYYMMDD, " +
            "YYYY-MM-DD, MM/DD/YYYY, or MM/DD/YY format.");
    }

    private static int validateDate(int nDateYyyymmdd, String sArg) {
        // Unpacks 20230704 into year 2023, month 7, day 4.
        int nYear = nDateYyyymmdd / 10000;
        int nMonth = (nDateYyyymmdd / 100) % 100;
        int nDay = nDateYyyymmdd % 100;
        // Each field is range-checked on its own, so a day of 31 is accepted for any month.
        if (nYear < 1500 || nYear > 2500 || nMonth < 1 || nMonth > 12 || nDay < 1 || nDay > 31) {
            throw new IllegalArgumentException("Expected a valid date, but got \"" + sArg + "\"");
        }
        return nDateYyyymmdd;
    }

    /**
     * Get the next argument string interpreted as a yes/no-querying boolean. Acceptable values are
     * (case-insensitive): <code>y</code>, <code>yes</code>, <code>t</code>, <code>true</code>, and
     * <code>1</code> for true, and <code>n</code>, <code>no</code>, <code>f</code>,
     * <code>false</code>, and <code>0</code> for false.
     *
     * @return the next argument string interpreted as a yes/no-querying boolean.
     * @throws IllegalArgumentException if no more arguments available or next argument is not an
     *  acceptable value.
     */
    public boolean getNextBoolean() {
        // The lowercased text is also what the error message quotes.
        String sArg = getNextArg().toLowerCase();
        if ("y".equalsIgnoreCase(sArg) || "yes".equalsIgnoreCase(sArg) ||
            "t".equalsIgnoreCase(sArg) || "true".equalsIgnoreCase(sArg) ||
            "1".equalsIgnoreCase(sArg)) {
            return true;
        }
        if ("n".equalsIgnoreCase(sArg) || "no".equalsIgnoreCase(sArg) ||
            "f".equalsIgnoreCase(sArg) || "false".equalsIgnoreCase(sArg) ||
            "0".equalsIgnoreCase(sArg)) {
            return false;
        }
        throw new IllegalArgumentException("Expected Y or N but got \"" + sArg + "\".");
    }

    /**
     * Get the leftover arguments.
     *
     * @return the leftover arguments (perhaps an empty array).
     */
    public String[] getAllRemainingArgs() {
        // Zero when everything has been consumed, giving an empty array.
        int nRemainingArgs = m_args.length - m_nNextArg;
        String[] remainingArgs = new String[nRemainingArgs];
        if (nRemainingArgs > 0) {
            System.arraycopy(m_args, m_nNextArg, remainingArgs, 0, nRemainingArgs);
        }
        // Marks every argument consumed, so moreArgsAvailable() returns false afterwards.
        m_nNextArg += nRemainingArgs;
        return remainingArgs;
    }

    /**
     * Confirm that there are no more arguments.
     *
     * @throws IllegalArgumentException if more arguments are available.
     */
    public void confirmNoMoreArgs() {
        if (moreArgsAvailable()) {
            // getNextArg() consumes the unexpected argument while quoting it in the message.
            throw new IllegalArgumentException(
                "Expected end of arguments but got \"" + getNextArg() + "\".");
        }
    }
}
