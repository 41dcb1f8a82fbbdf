/*
 * Serializable wrapper holding one arbitrary, possibly null payload; it serializes only if the
 * payload is serializable too.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.io.Serializable;

public class GenericMessage
   implements Serializable
{

   public GenericMessage( Object message )
   {
      m_message = message;
   }


   public Object getMessage()
   {
      return m_message;
   }


   private final /*@Nullable*/
   Object m_message;

}
