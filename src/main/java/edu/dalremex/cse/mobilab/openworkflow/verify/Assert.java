package edu.dalremex.cse.mobilab.openworkflow.verify;

import javax.swing.SwingUtilities;

/**
 * Internal assertions, in the style of {@link Require}. A failed assertion is a fault of the
 * code that asserts, so it throws an AssertionError, which no requirement handler catches.
 */
public final class Assert
{
    private Assert()
    {
    }

    private static void check( boolean bHolds, String sExpression, Object... valuesAndNames )
    {
        if ( !bHolds )
            throw new AssertionError( "Assertion failed: " + sExpression + Require.describe( valuesAndNames ) );
    }

    public static void assertion( boolean bHolds, String sExpression, Object... valuesAndNames ) { check( bHolds, sExpression, valuesAndNames ); }

    public static <T> T neqNull( T value, String sName )
    {
        check( null != value, sName + " != null" );
        return value;
    }

    public static void eqNull( Object value, String sName ) { check( null == value, sName + " == null", value, sName ); }
    public static void eqTrue( boolean bValue, String sName ) { check( bValue, sName ); }
    public static void eqFalse( boolean bValue, String sName ) { check( !bValue, "!(" + sName + ")" ); }
    public static void eq( Object a, String sA, Object b, String sB ) { check( a == b, sA + " == " + sB, a, sA, b, sB ); }
    public static void eq( Object a, String sA, Object b ) { check( a == b, sA + " == " + b, a, sA ); }
    public static void eq( long a, String sA, long b ) { check( a == b, sA + " == " + b, a, sA ); }
    public static void equals( Object a, String sA, Object b ) { check( null == a ? null == b : a.equals( b ), sA + ".equals(" + b + ")", a, sA ); }
    public static void equals( Object a, String sA, Object b, String sB ) { check( null == a ? null == b : a.equals( b ), sA + ".equals(" + sB + ")", a, sA, b, sB ); }
    public static void notEquals( Object a, String sA, Object b, String sB ) { check( null == a ? null != b : !a.equals( b ), "!" + sA + ".equals(" + sB + ")", a, sA, b, sB ); }
    public static void geq( long a, String sA, long b ) { check( a >= b, sA + " >= " + b, a, sA ); }
    public static void geqZero( long a, String sA ) { check( a >= 0, sA + " >= 0", a, sA ); }
    public static void instanceOf( Object value, String sName, Class<?> type ) { check( type.isInstance( value ), sName + " instanceof " + type.getName(), value, sName ); }
    public static void isAwtThread() { check( SwingUtilities.isEventDispatchThread(), "on the AWT thread" ); }
    public static void isNotAwtThread() { check( !SwingUtilities.isEventDispatchThread(), "not on the AWT thread" ); }

    /** Throws; declared to return the error so that callers may write {@code throw Assert.exceptionNeverCaught(e)}. */
    public static AssertionError exceptionNeverCaught( Throwable throwable )
    {
        throw new AssertionError( "Exception never caught: " + throwable, throwable );
    }

    /** Throws; declared to return the error so that callers may write {@code throw Assert.statementNeverExecuted()}. */
    public static AssertionError statementNeverExecuted()
    {
        throw new AssertionError( "Statement never executed." );
    }

    /** Throws; declared to return the error so that callers may write {@code throw Assert.valueNeverOccurs(...)}. */
    public static AssertionError valueNeverOccurs( Object value, String sName )
    {
        throw new AssertionError( "Value never occurs: " + sName + " = " + value );
    }
}
