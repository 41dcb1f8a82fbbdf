package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

/**
 * A peer broke the session protocol: it sent a malformed or unexpected message.
 */
public class ProtocolException extends Exception
{
    public ProtocolException(String sMessage)
    {
        super(sMessage);
    }

    public ProtocolException(String sMessage, Throwable cause)
    {
        super(sMessage, cause);
    }
}
