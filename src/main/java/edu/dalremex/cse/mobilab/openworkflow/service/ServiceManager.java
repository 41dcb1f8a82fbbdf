/*
 * Contract for finding, describing and running services for workflow tasks, with listeners told
 * about known service descriptors. A service runs asynchronously, and its output map goes to a
 * ReplyListener together with the caller's extra object.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

import java.util.Map;

public interface ServiceManager extends Disposable
  {
  /**
   * Keys the manager adds to a service's parameter map beside the parameter-name keys of the
   * task's inputs, which is why that map is keyed by Object.
   */
  interface Parameters
    {
    public String LOGGER = "SeriviceManager.Parameters.LOGGER";
    String CONFIGURATION_DATA = "SeriviceManager.Parameters.CONFIGURATION_DATA";
    String TAB_MANAGER = "SeriviceManager.Parameters.TAB_MANAGER";
    String REQUIRED_OUTPUT_PARAMETERS = "SeriviceManager.Parameters.REQUIRED_OUTPUT_PARAMETERS";
    }

  public static final String SERVICESTORE_NAME = "servicestore";


  ServiceInvocationDescriptor getImplementingService(AllocatableTask allocatableTask);
  double getCapabilityFraction(AllocatableTask allocatableTask);

  void invokeService(ServiceDescriptor serviceDescriptor, Map<Object, Object> parameters,
    ReplyListener<Map<Object, Object>> replyListener, Object extra);

  void subscribeServiceDescriptors(ServiceDescriptorListener serviceDescriptorListener);
  void unsubscribeServiceDescriptors(ServiceDescriptorListener serviceDescriptorListener);

  interface ServiceDescriptorListener
    {
    /**
     * oldServiceDescriptor is null when the descriptor is reported as new, as happens on
     * subscription.
     */
    void updateServiceDescriptor(ServiceDescriptor oldServiceDescriptor,
      ServiceDescriptor newServiceDescriptor);
    }
  }
