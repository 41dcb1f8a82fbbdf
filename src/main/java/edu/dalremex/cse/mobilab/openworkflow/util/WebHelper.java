/*
 * Escapes text for HTML content and attributes and percent-encodes text for URIs. Each method
 * scans a StringBuffer copy of the input, replaces a special character in place and then moves the
 * index past the inserted text, so that text is never rescanned. The two URI methods share
 * encodeUriLike and differ only in which punctuation they leave unencoded; ASCII letters and
 * digits are always left as they are.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.io.UnsupportedEncodingException;

public class WebHelper
{
    public static final String FIELD_NEXT_PAGE = "nextPage";

    /**
     * Punctuation left unencoded by encodeUriComponent; URI_SAFE_CHARS adds the reserved
     * delimiters, so encodeUri keeps a URI's structure.
     */
    public static final String URI_COMPONENT_SAFE_CHARS = "!'()*-._~";
    public static final String URI_SAFE_CHARS           = URI_COMPONENT_SAFE_CHARS + "#$&+,/:;=?@";

    public static String makeHtmlSafe( String sUnsafe )
    {
        // Input without any of the three characters is returned as the same String, with no copy;
        // a null argument throws NullPointerException here.
        if ( ( -1 == sUnsafe.indexOf( '<' ) ) && ( -1 == sUnsafe.indexOf( '>' ) ) && ( -1 == sUnsafe.indexOf( '&' ) ) )
        {
            return sUnsafe;
        }

        StringBuffer sbFixed = new StringBuffer( sUnsafe );

        for ( int nIndex = 0 ; nIndex < sbFixed.length() ; nIndex++ )
        {
            // After each insertion nIndex skips the entity text, so the inserted '&' is not
            // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
            if ( '<' == sbFixed.charAt( nIndex ) )
            {
                sbFixed.setCharAt( nIndex, '&' );
                sbFixed.insert( nIndex + 1, "lt;" );
                nIndex += 3;
            }
            else if ( '>' == sbFixed.charAt( nIndex ) )
            {
                sbFixed.setCharAt( nIndex, '&' );
                sbFixed.insert( nIndex + 1, "gt;" );
                nIndex += 3;
            }
            else if ( '&' == sbFixed.charAt( nIndex ) )
            {
                // The '&' stays where it is and only the entity tail is inserted, so the index
                // skips four characters rather than three.
                sbFixed.insert( nIndex + 1, "amp;" );
                nIndex += 4;
            }
        }

        return sbFixed.toString();
    }

    public static String makeHtmlAttributeSafe( String sUnsafe )
    {
        // Same scheme as makeHtmlSafe but also escapes the double quote, so the result can sit
        // inside a double-quoted attribute; single quotes are left unchanged.
        if ( ( -1 == sUnsafe.indexOf( '<' ) ) &&
             ( -1 == sUnsafe.indexOf( '>' ) ) &&
             ( -1 == sUnsafe.indexOf( '"' ) ) &&
             ( -1 == sUnsafe.indexOf( '&' ) ) )
        {
            return sUnsafe;
        }

        StringBuffer sbFixed = new StringBuffer( sUnsafe );

        for ( int nIndex = 0 ; nIndex < sbFixed.length() ; nIndex++ )
        {
            if ( '<' == sbFixed.charAt( nIndex ) )
            {
                sbFixed.setCharAt( nIndex, '&' );
                sbFixed.insert( nIndex + 1, "lt;" );
                nIndex += 3;
            }
            else if ( '>' == sbFixed.charAt( nIndex ) )
            {
                sbFixed.setCharAt( nIndex, '&' );
                sbFixed.insert( nIndex + 1, "gt;" );
                nIndex += 3;
            }
            else if ( '"' == sbFixed.charAt( nIndex ) )
            {
                sbFixed.setCharAt( nIndex, '&' );
                sbFixed.insert( nIndex + 1, "quot;" );
                // Skips past "quot;" so the next check starts after the entity; for example, a"b
                // becomes a&quot;b.
                nIndex += 5;
            }
            else if ( '&' == sbFixed.charAt( nIndex ) )
            {
                sbFixed.insert( nIndex + 1, "amp;" );
                nIndex += 4;
            }
        }

        return sbFixed.toString();
    }

    /**
     * Encodes every character that is not an ASCII letter or digit and not listed in sSafeChars; a
     * character below 128 becomes '%' plus its BYTE_TO_HEX_STRING entry, any other character
     * becomes one such escape per UTF-8 byte.
     */
    private static String encodeUriLike( String sUnsafe, String sSafeChars )
    {
        StringBuffer sbFixed = new StringBuffer( sUnsafe );

        for ( int nIndex = 0 ; nIndex < sbFixed.length() ; nIndex++ )
        {
            char ch = sbFixed.charAt( nIndex );
            if ( ( ( ch < 'a' ) || ( ch > 'z' ) ) &&
                 ( ( ch < 'A' ) || ( ch > 'Z' ) ) &&
                 ( ( ch < '0' ) || ( ch > '9' ) ) &&
                 ( -1 == sSafeChars.indexOf( ch ) ) )
            {
                if ( ch < 128 )
                {
                    sbFixed.setCharAt( nIndex, '%' );
                    sbFixed.insert( nIndex + 1, HexStringHelper.BYTE_TO_HEX_STRING[ ch ] );
                    // This advance of 2, plus the loop increment, lands after the inserted table
                    // entry when that entry is two characters long.
                    nIndex += 2;
                }
                else
                {
                    try
                    {
                        // A non-ASCII char may be the first half of a surrogate pair; charCount
                        // keeps both halves together, so a character outside the Basic
                        // Multilingual Plane yields its four UTF-8 bytes.
                        int nCount = Character.charCount( sbFixed.codePointAt( nIndex ) );
                        byte[] bytes = sbFixed.substring( nIndex, nIndex + nCount ).getBytes( "UTF-8" );
                        sbFixed.delete( nIndex, nIndex + nCount );
                        StringBuffer sb = new StringBuffer( bytes.length * 3 );
                        for ( int i = 0 ; i < bytes.length ; i++ )
                        {
                            // Masking with 0xFF turns the signed byte into 0 to 255 for the table
                            // index; every UTF-8 byte of a non-ASCII character is negative as a
                            // Java byte.
                            byte aByte = bytes[ i ];
                            sb.append( '%' ).
                               append(
                                   HexStringHelper.BYTE_TO_HEX_STRING[ aByte & 0xFF ]
                               );
                        }
                        sbFixed.insert( nIndex, sb );
                        // The loop increment adds the last 1; for example, 'é' encodes to two
                        // UTF-8 bytes, two escapes are inserted, and scanning resumes just after
                        // both.
                        nIndex += sb.length() - 1;
                    }
                    catch ( UnsupportedEncodingException e )
                    {
                        // UTF-8 is a charset every Java platform must support, so this handler is
                        // not expected to run.
                        Assert.exceptionNeverCaught( e );
                    }
                }
            }
        }

        return sbFixed.toString();
    }

    /**
     * Keeps reserved delimiters such as '/' and '?', so a whole URI keeps its structure while a
     * space is escaped.
     */
    public static String encodeUri( String sUnsafe )
    {
        return encodeUriLike( sUnsafe, URI_SAFE_CHARS );
    }

    /**
     * Also escapes delimiters, so a value such as a/b can be placed inside a single path segment
     * or query value.
     */
    public static String encodeUriComponent( String sUnsafe )
    {
        return encodeUriLike( sUnsafe, URI_COMPONENT_SAFE_CHARS );
    }
}
