/*
 * Reply message tied to a key, carrying a status and an optional detail. The constructor accepts
 * only the succeeded and denied statuses. It also requires a non-null detail to be Serializable,
 * so that the whole reply can pass through object streams. Both checks run after the key has been
 * passed to the superclass.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

public class GenericReply
   extends KeyedMessage
{

   public  GenericReply( long nKey,
                         ReplyStatus replyStatus,
                         /*@Nullable*/
                         Object replyDetail )
   {
      super( nKey );
      Require.requirement(
         replyStatus==ReplyStatus.SUCCEEDED ||
         replyStatus==ReplyStatus.DENIED,
         "replyStatus==ReplyStatus.SUCCEEDED || " +
         "replyStatus==ReplyStatus.DENIED");
      // A null detail skips the check, so a reply may carry no detail at all.
      if( null != replyDetail ) {
         Require.instanceOf( replyDetail,
                             "replyDetail",
                             Serializable.class );
      }

      m_replyStatus = replyStatus;
      m_replyDetail = replyDetail;
   }


   public ReplyStatus getReplyStatus()
   {
      return m_replyStatus;
   }


   /*@Nullable*/
   public Object getReplyDetail()
   {
      return m_replyDetail;
   }

   private final ReplyStatus m_replyStatus;
   private final /*@Nullable*/Object m_replyDetail;

}
