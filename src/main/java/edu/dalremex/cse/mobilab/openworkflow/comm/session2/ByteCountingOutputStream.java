/*
 * Pass-through output stream that counts the bytes written, returning and clearing the tally
 * through getBytesAndReset.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteCountingOutputStream
   extends FilterOutputStream
{

   public int getBytesAndReset()
   {
      int nBytes = m_nBytes;
      m_nBytes = 0;
      return nBytes;
   }


   public ByteCountingOutputStream( OutputStream out )
   {
      super( out );
   }


   public void write( int b ) throws IOException
   {
      m_nBytes++;
      out.write( b );
   }


   /**
    * Overriding the array form forwards the whole block in one call, where FilterOutputStream's
    * default would write byte by byte. len is added before the write, so bytes of a write that
    * then fails are still counted.
    */
   public void write( byte[] b,
                      int off,
                      int len ) throws IOException
   {
      m_nBytes += len;
      out.write( b, off, len );
   }

   /**
    * Protected, so subclasses can adjust the count directly.
    */
   protected int m_nBytes = 0;

}
