/*
 * Converts between JDOM elements and XML text: one method writes an element to a string in JDOM's
 * compact format, the other parses a string with a SAXBuilder and returns its root element.
 * Neither declares a checked exception; I/O and parse errors are passed to
 * Assert.exceptionNeverCaught, and its result is thrown.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlUtil
{
    public static String getElementAsXmlString( Element element )
    {
        StringWriter stringWriter = new StringWriter();
        try
        {
            // The compact format writes no indentation between elements.
            new XMLOutputter( Format.getCompactFormat() ).output( element, stringWriter );
        }
        catch ( IOException e )
        {
            throw Assert.exceptionNeverCaught( e );
        }
        return stringWriter.toString();
    }

    public static Element xmlStringToElement( String sXml )
    {
        try
        {
            SAXBuilder saxBuilder = new SAXBuilder();
            // do not resolve external entities or load external DTDs
            saxBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            saxBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            saxBuilder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            // Malformed input raises JDOMException, which goes to the handler below instead of
            // reaching the caller as a checked error.
            return saxBuilder.build( new StringReader( sXml ) ).getRootElement();
        }
        catch ( JDOMException e )
        {
            throw Assert.exceptionNeverCaught( e );
        }
        catch ( IOException e )
        {
            throw Assert.exceptionNeverCaught( e );
        }
    }
}
