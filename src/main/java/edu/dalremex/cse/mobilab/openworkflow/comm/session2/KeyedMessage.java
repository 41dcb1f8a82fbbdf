/*
 * Serializable base for the keyed message types, holding a long key set once at construction and
 * readable by subclasses.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.io.Serializable;

public class KeyedMessage implements Serializable
{
   public KeyedMessage( long nKey )
   {
      m_nKey = nKey;
   }


   public long getKey()
   {
      return m_nKey;
   }

   protected final long m_nKey;
}
