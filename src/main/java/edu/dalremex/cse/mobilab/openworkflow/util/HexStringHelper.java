/*
 * Converts between byte data and space-separated, two-digit uppercase hex text, and renders bytes
 * as printable characters for dumps. Hex output puts one space between bytes and parsing expects
 * exactly that layout, so text from getByteArrayAsHexString parses back to the same bytes. Longs
 * and doubles print as their eight bytes in either byte order.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.nio.ByteOrder;

public class HexStringHelper
{
    public static final char[] NIBBLES={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    public static final String[] BYTE_TO_HEX_STRING = new String[256];

    /**
     * Fills each slot with the hex pair for its index; index 0xAB has high nibble 10, giving 'A',
     * and low nibble 11, giving 'B', so "AB".
     */
    static
    {
        for(int nIndex=0;nIndex<BYTE_TO_HEX_STRING.length;nIndex++)
        {
            int nLow=(nIndex & 0x0f);
            int nHigh=((nIndex >> 4)&0x0f);
            BYTE_TO_HEX_STRING[nIndex]=""+((nHigh>9) ? (char)('A'+(nHigh-10)) : (char)('0'+nHigh))+((nLow>9) ? (char)('A'+(nLow-10)) : (char)('0'+nLow));

        }
    }

    public static final String [] BYTE_TO_LETTER_STRING = new String[256];

    static
    {
        for(int nIndex=0;nIndex<BYTE_TO_LETTER_STRING.length;nIndex++)
        {
            BYTE_TO_LETTER_STRING[nIndex]=""+ ((char) nIndex);
        }
    }

    public static String getByteArrayAsHexString(byte[] bytes)
    {
        return getByteArrayAsHexString(bytes,0,bytes.length) ;
    }
    public static String getByteArrayAsHexString(byte[] bytes, int nOffset, int nLength)
    {
        Require.neqNull(bytes,"bytes");
        Require.geqZero(nOffset,"nOffset");
        Require.leq(nOffset,"nOffset",bytes.length,"bytes.length");
        Require.geqZero(nLength,"nLength");
        Require.leq(nLength,"nLength",bytes.length-nOffset,"bytes.length-nOffset");
        if(0==nLength)
            return "";
        // Two digits per byte plus one separator between bytes gives nLength*3-1 chars, for
        // example 5 for two bytes.
        StringBuffer sbValue=new StringBuffer(nLength*3-1);
        for(int nIndex=nOffset;nIndex<nOffset+nLength;nIndex++)
        {
            if(nOffset!=nIndex)
                sbValue.append(' ');
            // Masking after the shift drops the sign bits of negative bytes, so bytes {0x0A,
            // (byte)0xFF} give "0A FF".
            sbValue.append(NIBBLES[(bytes[nIndex]>>4)&0x0F]).append(NIBBLES[(bytes[nIndex])&0x0F]);
        }
        return sbValue.toString();
    }

    public static String getByteArrayAsLetterString(byte[] bytes, int nOffset, int nLength)
    {
        String sValue="";
        int nIndex=nOffset;
        while(nLength>0)
        {
            int ch=bytes[nIndex]&0x00FF;
            // Bytes are masked to 0..255 first; printable ASCII from space to tilde is shown,
            // anything else as a dot. Each char gets a leading space and all but the last a
            // trailing one, so "hi" gives " h  i".
            sValue=sValue+" "+(((ch>=' ' && ch<='~') ? (BYTE_TO_LETTER_STRING[ch]) : "."))+((nLength!=1)?" ":"");
            nIndex++;
            nLength--;
        }
        return sValue;
    }

    public static byte[] getHexStringAsByteArray(String hex)
    {
        Require.neqNull(hex,"hex");
        if(0==hex.length())
            return new byte[0];
        // Text for n bytes has 3n-1 chars, so length+1 must divide by 3; "0A FF" has 5 chars and
        // yields 2 bytes.
        Require.requirement(0==(hex.length()+1)%3,"0==(hex.length()+1)%3",hex,"hex");
        byte [] bytes=new byte[(hex.length()+1)/3];
        for(int nIndex=0;nIndex<bytes.length;nIndex++)
        {
            if(0!=nIndex)
                Require.requirement(' '==hex.charAt(nIndex*3-1),"' '==hex.charAt(nIndex*3-1)",hex,"hex");
            bytes[nIndex]=(byte)((getHexValueOfChar(hex.charAt(nIndex*3))<<4) | getHexValueOfChar(hex.charAt(nIndex*3+1)));
        }
        return bytes;
    }

    public static int getHexValueOfChar(char ch)
    {
        Require.requirement((ch>='0' && ch<='9') || (ch>='A' && ch<='F')|| (ch>='a' && ch<='f'),
                            "(ch>='0' && ch<='9') || (ch>='A' && ch<='F')|| (ch>='a' && ch<='f')",
                            ch,"ch");
        if(ch>='0' && ch<='9')
            return ch-'0';
        else if(ch>='a' && ch<='f')
            return ch-'a'+0xa;
        else
            return ch-'A'+0xa;
    }

    public static String getLongAsHexString(long nValue, ByteOrder byteOrder)
    {
        StringBuilder stringBuilder = new StringBuilder(8*3-1);
        if(byteOrder.equals(ByteOrder.LITTLE_ENDIAN))
        {
            for(int nIndex=0;nIndex<8;nIndex++)
            {
                if(0!=nIndex)
                    stringBuilder.append(' ');
                // The shift brings byte nIndex to the low end and the cast keeps only it; for
                // 0x0102 the little-endian branch gives "02 01 00 00 00 00 00 00" and the
                // big-endian branch gives "00 00 00 00 00 00 01 02".
                byte b=(byte)(nValue>>(nIndex*8));
                stringBuilder.append(NIBBLES[(b>>4)&0x0F]).append(NIBBLES[(b)&0x0F]);
            }
        }
        else
        {
            for(int nIndex=7;nIndex>=0;nIndex--)
            {
                if(7!=nIndex)
                    stringBuilder.append(' ');
                byte b=(byte)(nValue>>(nIndex*8));
                stringBuilder.append(NIBBLES[(b>>4)&0x0F]).append(NIBBLES[(b)&0x0F]);
            }
        }
        return stringBuilder.toString();
    }

    public static String getDoubleAsHexString(double dValue, ByteOrder byteOrder)
    {
        // Raw bits are used, so a NaN prints with the payload it actually holds.
        return getLongAsHexString(Double.doubleToRawLongBits(dValue),byteOrder);
    }

}
