/*
 * Keyed message carrying an optional payload, stored from the constructor's second parameter.
 * Unlike GenericReply, it makes no serializability check.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

public class GenericUpdate
   extends KeyedMessage
{

   public GenericUpdate( long nKey,
                         /*@Nullable*/
                         Object replyDetail )
   {
      super( nKey );
      m_updateMessage = replyDetail;
   }


   /*@Nullable*/
   public Object getUpdateMessage()
   {
      return m_updateMessage;
   }

   private final /*@Nullable*/Object m_updateMessage;

}
