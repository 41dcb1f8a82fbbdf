/*
 * Identifies a peer endpoint by an IP address and port, as a value that can be serialized into a
 * datagram, used as a map key and ordered. Equality and hashing use both fields, while ordering
 * compares the first four address bytes and then the port.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.net.InetAddress;

public class Beacon
   implements Comparable<Beacon>, Serializable
{

   private final InetAddress m_inetAddress;
   private final int m_inetPort;


   public Beacon( InetAddress inetAddress,
                  int iport )
   {
      // The address is rejected when null, so equals, hashCode and compareTo can use it without
      // further checks.
      Require.neqNull( inetAddress, "inetAddress" );
      m_inetAddress = inetAddress;
      m_inetPort = iport;
   }


   public InetAddress getInetAddress()
   {
      return m_inetAddress;
   }


   public int getPort()
   {
      return m_inetPort;
   }


   @Override
   public boolean equals( Object that )
   {
      if( this == that ) {
         return true;
      }
      if( that == null || getClass() != that.getClass() ) {
         return false;
      }

      Beacon beacon = (Beacon)that;

      if( m_inetPort != beacon.m_inetPort ) {
         return false;
      }
      if( !m_inetAddress.equals( beacon.m_inetAddress ) ) {
         return false;
      }

      return true;
   }


   @Override
   public int hashCode()
   {
      int result = m_inetAddress.hashCode();
      // The usual 31-multiplier mix: an address hash h and port 80 give 31*h + 80.
      result = 31 * result + m_inetPort;
      return result;
   }


   public int compareTo( Beacon rightBeacon )
   {
      byte[] leftAddress = m_inetAddress.getAddress();
      byte[] rightAddress = rightBeacon.getInetAddress().getAddress();

      for( int nIndex = 0; nIndex<4; nIndex++ ) {
         if( leftAddress[nIndex]<rightAddress[nIndex] ) {
            return -1;
         }
         else if( leftAddress[nIndex]>rightAddress[nIndex] ) {
            return 1;
         }
      }
      if( m_inetPort<rightBeacon.m_inetPort ) {
         return -1;
      }
      else if( m_inetPort>rightBeacon.m_inetPort ) {
         return 1;
      }
      return 0;
   }


   public String toString()
   {
      return "{Beacon " + m_inetAddress + ":" + m_inetPort + "}";
   }

}
