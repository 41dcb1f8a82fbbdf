package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.comm.ExecutionDataQueryable;

/**
 * The Execution Data message dispatcher to deliver execution data events to a
 * specific Listener.
 * 
 */
class ExecutionDataMessageDispatcher implements Session.MessageDispatcher
{
  public void processGenericUpdate(GenericFilter filter,
      Object subscriberInterface, Object update) throws ProtocolException
  {
    ExecutionDataQueryable.Listener listener = (ExecutionDataQueryable.Listener) subscriberInterface;

    Object data = update;

    listener.handleData(((SocketCommProxy.ExecutionDataNameFilter) filter)
        .getExecutionDataName(), data);
  }
}
