package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.comm.DemoControllable;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;

/**
 * The demo worker object maintained by the demo controllable. 
 *
 */
class DemoWorker implements DemoControllable.Worker
{
  /**
   * Constructor for demo worker object.
   * 
   * @param demoWorkerMessageDispatcher the demo worker message dispatcher for this worker
   * @param addWorkerUpateForWorker the add-worker update identifying this worker
   */
  DemoWorker(DemoWorkerMessageDispatcher demoWorkerMessageDispatcher,
      SocketCommProxy.AddWorkerUpdate addWorkerUpateForWorker)
  {
    this.dispatcher = demoWorkerMessageDispatcher;
    this.addWorkerUpdate = addWorkerUpateForWorker;
  }
  final DemoWorkerMessageDispatcher dispatcher;
  final SocketCommProxy.AddWorkerUpdate addWorkerUpdate;

  /**
   * @see DemoControllable.Worker#clearSchedule(ReplyListener, Object)
   */
  public void clearSchedule(ReplyListener<Nothing> reply, Object transactionId)
  {
    try
    {
      dispatcher.demoControllable.sessionWrapper.m_session.processGenericRequest(
          0,
          new Object[] {addWorkerUpdate.m_nWorkerKey}, 
          new DemoWorkerReplyListener(this, reply), transactionId);
    }
    catch (ProtocolException e)
    {
      reply.replyNotification(ReplyStatus.DENIED, e, transactionId);
    }
  }
}
