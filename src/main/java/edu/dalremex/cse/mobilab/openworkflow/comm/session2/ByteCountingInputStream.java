/*
 * Pass-through input stream that counts the bytes actually delivered to the caller, who reads and
 * clears the count with getBytesAndReset between measurements.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteCountingInputStream
   extends FilterInputStream
{

   public int getBytesAndReset()
   {
      int nBytes = m_nBytes;
      m_nBytes = 0;
      return nBytes;
   }


   public ByteCountingInputStream( InputStream in )
   {
      super( in );
   }


   public int read() throws IOException
   {
      int nValue = super.read();
      if( -1!=nValue ) {
         m_nBytes++;
      }
      return nValue;
   }


   public int read( byte[] b, int off, int len ) throws IOException
   {
      int nRead = super.read( b, off, len );
      // The -1 returned at end of stream is not counted, and a short read adds only what arrived:
      // asking for 8 bytes and getting 3 adds 3.
      if( -1!=nRead ) {
         m_nBytes += nRead;
      }
      return nRead;
   }


   public long skip( long n ) throws IOException
   {
      long nSkipped = super.skip( n );
      m_nBytes += nSkipped;
      return nSkipped;
   }


   /**
    * Reporting no mark support keeps callers from resetting the stream, which would count the same
    * bytes twice.
    */
   public boolean markSupported()
   {
      return false;
   }

   private int m_nBytes = 0;

}
