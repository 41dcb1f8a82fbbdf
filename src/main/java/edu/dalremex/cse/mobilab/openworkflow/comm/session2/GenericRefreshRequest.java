/*
 * Keyed message carrying nothing besides its key.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

public class GenericRefreshRequest
   extends KeyedMessage
{

   public GenericRefreshRequest( long nKey )
   {
      super( nKey );
   }
}
