package edu.dalremex.cse.mobilab.openworkflow.verify;

import java.util.Arrays;

import edu.dalremex.cse.mobilab.openworkflow.comm.session2.ProtocolException;

/**
 * Thrown when a caller fails to meet a method's requirements. The stack trace starts at the
 * blamed frame: the caller of the method whose requirement failed, or further up when the
 * failure is passed on by a delegating method.
 */
public class RequirementFailure extends RuntimeException
{
    /**
     * @param nExtraFrames frames to skip beyond the caller of the method that checked the
     *        requirement
     */
    RequirementFailure( String sMessage, int nExtraFrames )
    {
        super( sMessage );
        StackTraceElement[] stackTrace = getStackTrace();
        int nIndex = 0;
        while ( nIndex < stackTrace.length && stackTrace[nIndex].getClassName().equals( Require.class.getName() ) )
            nIndex++;
        // Skip the method whose requirement failed: its caller is blamed.
        trimStackTrace( nIndex + 1 + nExtraFrames );
    }

    private RequirementFailure( RequirementFailure original, int nFrames, boolean bSkipSyntheticAccessors )
    {
        super( original.getMessage(), original.getCause() );
        setStackTrace( original.getStackTrace() );
        int nIndex = 0;
        StackTraceElement[] stackTrace = getStackTrace();
        while ( bSkipSyntheticAccessors && nIndex < stackTrace.length && stackTrace[nIndex].getMethodName().startsWith( "access$" ) )
            nIndex++;
        trimStackTrace( nIndex + nFrames );
    }

    private void trimStackTrace( int nFrames )
    {
        StackTraceElement[] stackTrace = getStackTrace();
        setStackTrace( Arrays.copyOfRange( stackTrace, Math.min( nFrames, stackTrace.length ), stackTrace.length ) );
    }

    /** Moves the blame from the delegating method that caught this failure to its caller. */
    public RequirementFailure adjustForDelegatingMethod()
    {
        return new RequirementFailure( this, 1, false );
    }

    /**
     * Like {@link #adjustForDelegatingMethod()}, for a delegating method that reached the
     * failing method through a synthetic accessor (an inner class calling its outer class).
     */
    public RequirementFailure adjustForDelegatingMethodAndSyntheticAccessor()
    {
        return new RequirementFailure( this, 1, true );
    }

    /**
     * Called by the code that passed a remote peer's input on: a failure blamed on that code
     * (the caller of this method) is the sender's fault and becomes a ProtocolException; any
     * other failure is a local fault and is rethrown.
     */
    public ProtocolException rethrowMaybeTranslateToProtocolException( String sMessage )
    {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        StackTraceElement[] stackTrace = getStackTrace();
        if ( stackTrace.length > 0 && caller.getClassName().equals( stackTrace[0].getClassName() )
            && caller.getMethodName().equals( stackTrace[0].getMethodName() ) )
            return new ProtocolException( sMessage, this );
        throw this;
    }
}
