/*
 * Checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

public class XmlDeserializationException extends Exception
{
    public XmlDeserializationException( String message )
    {
        super( message );
    }

    public XmlDeserializationException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
