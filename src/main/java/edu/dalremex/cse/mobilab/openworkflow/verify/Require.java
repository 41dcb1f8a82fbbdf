/*
 * Checks a method's requirements on its caller and throws a RequirementFailure when one is not
 * met. Every public check builds a readable expression and a list of value and name pairs, then
 * calls check, which formats them with describe only when the check fails. RequirementFailure
 * skips the frames of this class and of the method that called it, so the stack trace starts at
 * that method's caller. The overloads that take nFrames let a delegating method move the blame
 * further up. Assert formats its messages with describe as well.
 */
package edu.dalremex.cse.mobilab.openworkflow.verify;

import javax.swing.SwingUtilities;

/**
 * Checks of a method's requirements on its caller. Each check that fails throws a
 * {@link RequirementFailure} that names the failed expression and values and blames the
 * caller. A trailing int argument is the number of extra stack frames to skip when blaming.
 */
public final class Require
{
    private Require()
    {
    }

    /**
     * Reads its arguments as value, name pairs and writes them name first. For example,
     * describe(5, "n", 0, "m") gives " (n = 5, m = 0)". The loop stops while a whole pair remains,
     * so an odd trailing element, such as the frame count from requirement, is never printed.
     */
    static String describe( Object... valuesAndNames )
    {
        StringBuilder sb = new StringBuilder();
        for ( int nIndex = 0; nIndex + 1 < valuesAndNames.length; nIndex += 2 )
            sb.append( nIndex == 0 ? " (" : ", " ).append( valuesAndNames[nIndex + 1] ).append( " = " )
                .append( valuesAndNames[nIndex] );
        // With no complete pair the builder is still empty, and appending ")" would give a lone
        // bracket, so an empty string is returned.
        return valuesAndNames.length < 2 ? "" : sb.append( ")" ).toString();
    }

    private static void check( boolean bMet, String sExpression, int nFrames, Object... valuesAndNames )
    {
        if ( !bMet )
            throw new RequirementFailure( "Requirement failed: " + sExpression + describe( valuesAndNames ), nFrames );
    }

    /** @param valuesAndNames value and name pairs, optionally followed by the number of extra frames */
    public static void requirement( boolean bMet, String sExpression, Object... valuesAndNames )
    {
        int nLength = valuesAndNames.length;
        // An odd-length list whose last element is an Integer carries a frame count. For example,
        // (x, "x", y, "y", 1) has length 5 and ends in 1, so nFrames is 1. Any other odd-length
        // list uses 0. The whole list is still passed on, because describe ignores the unpaired
        // tail.
        int nFrames = nLength % 2 == 1 && valuesAndNames[nLength - 1] instanceof Integer ? (Integer)valuesAndNames[nLength - 1] : 0;
        check( bMet, sExpression, nFrames, valuesAndNames );
    }

    public static <T> T neqNull( T value, String sName ) { return neqNull( value, sName, 0 ); }
    public static <T> T neqNull( T value, String sName, int nFrames )
    {
        // No value is passed because a failure here can only mean the value is null.
        check( null != value, sName + " != null", nFrames );
        return value;
    }

    public static void eqNull( Object value, String sName ) { check( null == value, sName + " == null", 0, value, sName ); }

    public static void eqTrue( boolean bValue, String sName ) { check( bValue, sName, 0 ); }

    public static void eqFalse( boolean bValue, String sName ) { eqFalse( bValue, sName, 0 ); }
    public static void eqFalse( boolean bValue, String sName, int nFrames ) { check( !bValue, "!(" + sName + ")", nFrames ); }

    /**
     * A null string fails as well as an empty one; the && stops isEmpty from being called on null.
     */
    public static void nonempty( String s, String sName ) { check( null != s && !s.isEmpty(), sName + " is nonempty", 0, s, sName ); }

    public static void eq( Object a, String sA, Object b, String sB ) { eq( a, sA, b, sB, 0 ); }
    public static void eq( Object a, String sA, Object b, String sB, int nFrames ) { check( a == b, sA + " == " + sB, nFrames, a, sA, b, sB ); }
    /**
     * This compares references with ==, not equals; b's string is placed in the expression text
     * instead of being listed as a named value.
     */
    public static void eq( Object a, String sA, Object b ) { check( a == b, sA + " == " + b, 0, a, sA ); }
    public static void eq( long a, String sA, long b ) { check( a == b, sA + " == " + b, 0, a, sA ); }

    public static void neq( Object a, String sA, Object b ) { check( a != b, sA + " != " + b, 0, a, sA ); }
    public static void neq( long a, String sA, long b ) { check( a != b, sA + " != " + b, 0, a, sA ); }

    /**
     * Two nulls count as equal; a null a with a non-null b fails without calling equals.
     */
    public static void equals( Object a, String sA, Object b, String sB ) { check( null == a ? null == b : a.equals( b ), sA + ".equals(" + sB + ")", 0, a, sA, b, sB ); }
    public static void equals( Object a, String sA, Object b ) { check( null == a ? null == b : a.equals( b ), sA + ".equals(" + b + ")", 0, a, sA ); }

    public static void notEquals( Object a, String sA, Object b, String sB ) { check( null == a ? null != b : !a.equals( b ), "!" + sA + ".equals(" + sB + ")", 0, a, sA, b, sB ); }

    public static void lt( long a, String sA, long b, String sB ) { check( a < b, sA + " < " + sB, 0, a, sA, b, sB ); }
    public static void leq( long a, String sA, long b, String sB ) { check( a <= b, sA + " <= " + sB, 0, a, sA, b, sB ); }
    public static void gt( long a, String sA, long b, String sB ) { check( a > b, sA + " > " + sB, 0, a, sA, b, sB ); }
    /**
     * This is the only comparison that takes a frame count, for a delegating method that passes on
     * its own caller's argument.
     */
    public static void gt( long a, String sA, long b, int nFrames ) { check( a > b, sA + " > " + b, nFrames, a, sA ); }
    public static void geq( long a, String sA, long b, String sB ) { check( a >= b, sA + " >= " + sB, 0, a, sA, b, sB ); }

    public static void eqZero( long a, String sA ) { check( a == 0, sA + " == 0", 0, a, sA ); }
    public static void neqZero( long a, String sA ) { check( a != 0, sA + " != 0", 0, a, sA ); }
    public static void ltZero( long a, String sA ) { check( a < 0, sA + " < 0", 0, a, sA ); }
    public static void leqZero( long a, String sA ) { check( a <= 0, sA + " <= 0", 0, a, sA ); }
    public static void gtZero( long a, String sA ) { gtZero( a, sA, 0 ); }
    public static void gtZero( long a, String sA, int nFrames ) { check( a > 0, sA + " > 0", nFrames, a, sA ); }
    public static void geqZero( long a, String sA ) { check( a >= 0, sA + " >= 0", 0, a, sA ); }

    /** Fails on null too. */
    public static void instanceOf( Object value, String sName, Class<?> type )
    {
        // Class.isInstance returns false for null, which is why null fails.
        check( type.isInstance( value ), sName + " instanceof " + type.getName(), 0, value, sName );
    }

    public static void isAwtThread() { check( SwingUtilities.isEventDispatchThread(), "on the AWT thread", 0 ); }
    public static void isNotAwtThread() { check( !SwingUtilities.isEventDispatchThread(), "not on the AWT thread", 0 ); }

    /** Throws; declared to return the failure so that callers may write {@code throw Require.exceptionNeverCaught(e)}. */
    public static RequirementFailure exceptionNeverCaught( Throwable throwable )
    {
        // The cause is set after construction because this constructor takes none, and initCause
        // accepts it only once.
        RequirementFailure failure = new RequirementFailure( "Exception never caught: " + throwable, 0 );
        failure.initCause( throwable );
        throw failure;
    }

    /** Throws; declared to return the failure so that callers may write {@code throw Require.valueNeverOccurs(...)}. */
    public static RequirementFailure valueNeverOccurs( Object value, String sName )
    {
        // Always throws, so the declared return value is never produced.
        throw new RequirementFailure( "Value never occurs: " + sName + " = " + value, 0 );
    }
}
