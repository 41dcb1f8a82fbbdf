package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.comm.ExecutionDataQueryable;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ExecutionDataName;

/**
 * Socket Comm proxy wrapper for Session that provides externally
 * callable methods for Execution Data queryable operation. 
 * 
 *
 */
class SessionExecutionDataQueryable implements ExecutionDataQueryable
{
  /**
   * Constructor for the execution data queryable backed by a session wrapper.
   *  
   * @param socketCommProxySessionWrapper the socket comm proxy session wrapper for this socket object
   */
  SessionExecutionDataQueryable(SocketCommProxy.SessionWrapper socketCommProxySessionWrapper)
  {
    sessionWrapper = socketCommProxySessionWrapper;
  }
  
  /**
   * @see ExecutionDataQueryable#subscribeData(ExecutionDataName, Listener)
   */
  public void subscribeData(ExecutionDataName executionDataName,
      Listener listener)
  {
    try
    {
      sessionWrapper.m_session.processGenericSubscribe(
          new SocketCommProxy.ExecutionDataNameFilter(executionDataName), listener, 
          SocketCommProxy.EXECUTION_DATA_QUERYABLE_MESSAGE_DISPATCHER);
    }
    catch (ProtocolException e)
    {
      throw Require.exceptionNeverCaught(e);
    }
  }

  /**
   * @see ExecutionDataQueryable#unsubscribeData(ExecutionDataName, Listener)
   */
  public void unsubscribeData(ExecutionDataName executionDataName,
      Listener listener)
  {
    sessionWrapper.m_session.processGenericUnsubscribe(new SocketCommProxy.ExecutionDataNameFilter(executionDataName), listener);
  }

  public void declareData(ExecutionDataName executionDataName)
  {
    // Intentionally empty
  }
  
  final SocketCommProxy.SessionWrapper sessionWrapper;
}
