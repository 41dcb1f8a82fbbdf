/*
 * Wraps the requester's ReplyListener for a DemoWorker request and passes each reply on to it.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;

/**
 * The demo worker's reply listener forwards replyNotification replies to the 
 * requester 
 *
 */
class DemoWorkerReplyListener implements ReplyListener<Object>
{
  DemoWorkerReplyListener(DemoWorker demoWorker,
      ReplyListener replyListener)
  {
    this.worker = demoWorker;
    this.replyListener = replyListener;
  }
  final ReplyListener replyListener;
  final DemoWorker worker;

  public void replyNotification(ReplyStatus status, Object detail, Object transactionId)
  {
    // Status, detail and transaction id go through unchanged, so the requester sees the
    // transaction id it passed with its request.
    replyListener.replyNotification(status, detail, transactionId);
    
  }
  
}
