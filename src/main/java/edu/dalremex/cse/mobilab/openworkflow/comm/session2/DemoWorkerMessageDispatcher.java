/*
 * Turns add-worker and remove-worker updates from the session into DemoControllable.Listener
 * calls. Workers are kept by worker key, so a removal hands the listener the same worker object it
 * was given on addition. Each DemoWorker holds this dispatcher and reaches the session through
 * demoControllable when it sends its clearSchedule request.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.comm.DemoControllable;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.util.LinkedHashMap;
import java.util.Map;

class DemoWorkerMessageDispatcher implements Session.MessageDispatcher
{
  final SessionDemoControllable demoControllable;

  /**
   * Constructor for message dispatcher.
   * 
   * @param sessionDemoControllable
   *          the demo controllable whose session wrapper carries requests
   */
  DemoWorkerMessageDispatcher(SessionDemoControllable sessionDemoControllable)
      throws ProtocolException
  {
    this.demoControllable = sessionDemoControllable;
    
    // Filled by add-worker updates and emptied by remove-worker updates for the same key.
    m_workerKeyToWorkerMap = new LinkedHashMap<>();
  }

  /**
   * Map from worker keys to worker objects for handling remove worker
   * notifications.
   */
  Map<Long, DemoControllable.Worker> m_workerKeyToWorkerMap;
  

  public void processGenericUpdate(GenericFilter subscriptionFilter,
      Object subscriberInterface, Object message) throws ProtocolException
  {
    if (message instanceof SocketCommProxy.AddWorkerUpdate)
    {
      SocketCommProxy.AddWorkerUpdate addWorkerUpdate = (SocketCommProxy.AddWorkerUpdate) message;

      DemoControllable.Worker worker = new DemoWorker(this, addWorkerUpdate);
      // A second add for a key already present replaces the stored worker, so the later removal
      // returns only the newest worker for that key.
      m_workerKeyToWorkerMap.put(addWorkerUpdate.m_nWorkerKey, worker);
      
      DemoControllable.Listener listener = (DemoControllable.Listener) subscriberInterface;
      listener.addWorker(worker);
    }
    else if (message instanceof SocketCommProxy.RemoveWorkerUpdate)
    {
      SocketCommProxy.RemoveWorkerUpdate removeWorkerUpdate = (SocketCommProxy.RemoveWorkerUpdate) message;
      
      // Long.valueOf boxes the key to match the map's Long keys. A removal for a key never added,
      // or already removed, yields null and fails the assertion below.
      DemoControllable.Worker worker = 
          m_workerKeyToWorkerMap.remove(Long.valueOf(removeWorkerUpdate.m_nWorkerKey));
      Assert.neqNull(worker, "worker");

      DemoControllable.Listener listener = (DemoControllable.Listener) subscriberInterface;
      listener.removeWorker(worker);
    }
    else
    {
      // Any other message is reported as a protocol error instead of being dropped.
      throw new ProtocolException("Unknown update for demo controllable: " + message);
    }
  }

}
