/*
 * Provides demo-worker subscriptions over a session. Subscribing registers the listener under a
 * DemoWorkerFilter together with a new DemoWorkerMessageDispatcher, which then turns worker
 * updates into listener calls.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.comm.DemoControllable;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * Java Session optional Demo Controllable object.
 * 
 *
 */
class SessionDemoControllable implements DemoControllable
{
  SessionDemoControllable(SocketCommProxy.SessionWrapper sessionWrapper)
  {
    this.sessionWrapper = sessionWrapper;
  }

  /**
   * @see DemoControllable#subscribeDemoWorkers(Listener)
   */
  public void subscribeDemoWorkers(Listener listener)
  {
    try
    {
      // Each subscription gets its own dispatcher, so each listener has its own worker-key map.
      Session.MessageDispatcher workerMessageDispatcher = 
          new DemoWorkerMessageDispatcher(this);

      sessionWrapper.m_session.processGenericSubscribe(new SocketCommProxy.DemoWorkerFilter(), listener, workerMessageDispatcher);
    }
    catch (ProtocolException e)
    {
      // A ProtocolException here is treated as impossible and is rethrown through Require instead
      // of being returned to the caller.
      throw Require.exceptionNeverCaught(e);
    }
  }

  /**
   * @see DemoControllable#unsubscribeDemoWorkers(Listener)
   */
  public void unsubscribeDemoWorkers(Listener listener)
  {
    sessionWrapper.m_session.processGenericUnsubscribe(new SocketCommProxy.DemoWorkerFilter(), listener);
  }

  /**
   * DemoWorkerMessageDispatcher and DemoWorker reach the session through this wrapper.
   */
  final SocketCommProxy.SessionWrapper sessionWrapper;
}
