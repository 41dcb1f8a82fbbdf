/*
 * Keyed subscription request that carries a filter. A null filter fails the requirement check
 * after the key has been passed to the superclass.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

public class GenericSubscribeRequest
   extends KeyedMessage
{

   public GenericSubscribeRequest( GenericFilter filter,
                                   long nKey )
   {
      super( nKey );
      Require.neqNull( filter, "filter" );
      m_filter = filter;
   }


   public GenericFilter getFilter()
   {
      return m_filter;
   }

   private final GenericFilter m_filter;

}
