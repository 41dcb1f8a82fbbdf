/*
 * Keyed message with no payload besides its key.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

public class GenericUnsubscribeRequest
   extends KeyedMessage
{
   public GenericUnsubscribeRequest( long nKey )
   {
      super(nKey);
   }
}
