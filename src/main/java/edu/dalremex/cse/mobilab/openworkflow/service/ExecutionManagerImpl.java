/*
 * Runs this host's final service commitments once their start time, location and input data
 * conditions all hold, and reports their status to workflow listeners. The schedule manager pushes
 * commitment changes through a listener that is registered on the executor. Each final
 * ServiceCommitment gets a TriggerConditions object that subscribes to time, location and input
 * data. Once every condition holds, it invokes the service through the service manager. Outputs
 * are stored in the local data repository and declared through the data queryable. Shared maps and
 * flags are guarded by the ThreadChecker, so public methods and callbacks check the thread before
 * touching them.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.comm.ExecutionDataQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.comm.WorkflowStatusQueryable;
import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationStatus;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationStatusImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.TimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ExecutionDataName;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ParameterName;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ParameterNameImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

/**
 * Keeps one TriggerConditions for each pending final commitment in an insertion-ordered map. It
 * also keeps a set of workflow status subscriptions, which are told when tracked commitments for
 * their workflow are added or removed.
 */
public class ExecutionManagerImpl implements ExecutionManager {
   public ExecutionManagerImpl(HostId hostId, ScheduleManager scheduleManager, CurrentLocationManager currentLocationManager, ServiceManager serviceManager, ExecutionDataQueryable executionDataQueryable, TimeNotifier timeNotifier, Executor executor, Logger logger, ThreadChecker threadChecker) {
      Require.neqNull(hostId, "hostId");
      Require.neqNull(scheduleManager, "scheduleManager");
      Require.neqNull(currentLocationManager, "currentLocationManager");
      Require.neqNull(serviceManager, "serviceManager");
      Require.neqNull(executionDataQueryable, "executionDataQueryable");
      Require.neqNull(timeNotifier, "timeNotifier");
      Require.neqNull(executor, "executor");
      Require.neqNull(logger, "logger");
      Require.neqNull(threadChecker, "threadChecker");

      m_hostId = hostId;
      m_scheduleManager = scheduleManager;
      m_currentLocationManager = currentLocationManager;
      m_serviceManager = serviceManager;
      m_executionDataQueryable = executionDataQueryable;
      m_timeNotifier = timeNotifier;
      m_executor = executor;
      m_logger = logger;
      m_threadChecker = threadChecker;

      // Registration is posted to the executor because requireIsCorrectThread must pass inside it.
      // Until that task runs, m_internalCommitmentListener is null and no commitment updates are
      // received.
      m_executor.execute(new Runnable() {
         public void run() {
            ExecutionManagerImpl.this.m_threadChecker.requireIsCorrectThread();

            m_internalCommitmentListener = new ScheduleManager.InternalCommitmentListener() {
               public void updateInternalCommitment(ScheduleManager.InternalCommitment oldInternalCommitment, ScheduleManager.InternalCommitment newInternalCommitment) {
                  ExecutionManagerImpl.this.updateInternalCommitment(oldInternalCommitment, newInternalCommitment);
               }
            };
            ExecutionManagerImpl.this.m_scheduleManager.subscribeInternalCommitments(m_internalCommitmentListener);
         }
      });
   }

   /**
    * Releases the schedule subscription and the time, location and data subscriptions of every
    * pending commitment, so nothing is invoked afterwards.
    */
   public void dispose() {
      m_threadChecker.requireIsCorrectThread();
      m_scheduleManager.unsubscribeInternalCommitments(m_internalCommitmentListener);
      // Iterates over a copy because each TriggerConditions removes itself from the map.
      for (TriggerConditions triggerConditions : new ArrayList<TriggerConditions>(m_internalCommitmentToTriggerConditionsMap.values())) {
         triggerConditions.dispose();
      }
   }

   /**
    * Handles one change from the schedule manager: a cancellation (old set, new null), a new
    * commitment (old null, new set) or a replacement (both set). The old side only counts if this
    * manager tracks it. The new side only counts if it is a final ServiceCommitment. Each counted
    * side contributes a one-element status set for its task, and listeners for the affected
    * workflow get a single notification.
    */
   private void updateInternalCommitment(ScheduleManager.InternalCommitment oldInternalCommitment, ScheduleManager.InternalCommitment newInternalCommitment) {
      m_threadChecker.requireIsCorrectThread();

      Set<ServiceInvocationStatus> newServiceInvocationStatuses = null;
      Set<ServiceInvocationStatus> oldServiceInvocationStatuses = null;

      WorkflowId workflowId = null;

      // Commitments never put in the map, such as non-final ones, are skipped here, so cancelling
      // them produces no notification.
      if (null != oldInternalCommitment && m_internalCommitmentToTriggerConditionsMap.containsKey(oldInternalCommitment)) {
         m_logger.debug("ExecutionManagerImpl: Cancelled service commitment.");

         m_internalCommitmentToTriggerConditionsMap.get(oldInternalCommitment).dispose();
         // The cast holds because the only put into the map stores a ServiceCommitment key.
         ServiceCommitment serviceCommitment = (ServiceCommitment) oldInternalCommitment;

         if (ServiceCommitment.State.FINAL == serviceCommitment.getState()) {
            AllocatableTask allocatableTask = serviceCommitment.getServiceInvocationDescriptor().getAllocatableTask();
            oldServiceInvocationStatuses = Collections.singleton((ServiceInvocationStatus) new ServiceInvocationStatusImpl(m_hostId, allocatableTask));
            workflowId = allocatableTask.getWorkflowId();
         }
      }

      // Non-service and non-final commitments are not tracked, so they get no TriggerConditions
      // and report no status.
      if (null != newInternalCommitment && newInternalCommitment instanceof ServiceCommitment) {
         ServiceCommitment serviceCommitment = (ServiceCommitment) newInternalCommitment;

         if (ServiceCommitment.State.FINAL == serviceCommitment.getState()) {
            m_logger.debug("ExecutionManagerImpl: New service commitment.");

            TriggerConditions triggerConditions = new TriggerConditions(serviceCommitment);
            // The entry goes into the map before start(), because start() can trigger at once.
            // Triggering disposes the object, which removes this entry. Putting it afterwards
            // would leave a stale entry for a commitment that has already fired.
            m_internalCommitmentToTriggerConditionsMap.put(serviceCommitment, triggerConditions);

            triggerConditions.start(); // Will call back to be triggered immediately if trigger conditions are already satisfied.

            AllocatableTask allocatableTask = serviceCommitment.getServiceInvocationDescriptor().getAllocatableTask();

            newServiceInvocationStatuses = Collections.singleton((ServiceInvocationStatus) new ServiceInvocationStatusImpl(m_hostId, allocatableTask));

            // In a replacement, both commitments must belong to the same workflow, so one
            // notification to that workflow's listeners covers both sides.
            if (null != workflowId) {
               Require.equals(workflowId, "workflowId", allocatableTask.getWorkflowId(), "allocatableTask.getWorkflowId()");
            } else {
               workflowId = allocatableTask.getWorkflowId();
            }
         }
      }

      // The host argument is null here, and either status set may be null. For example, a
      // cancelled final commitment with no replacement yields old = {status of its task} and new =
      // null.
      if (null != workflowId) {
         for (Tuple2<WorkflowId, WorkflowStatusQueryable.Listener> workflowIdListenerTuple : m_workflowStatusQueryableListeners) {
            if (workflowIdListenerTuple.getA().equals(workflowId)) {
               workflowIdListenerTuple.getB().updateWorkflowStatus(null, oldServiceInvocationStatuses, newServiceInvocationStatuses);
            }
         }
      }
   }

   public void subscribeData(ExecutionDataName executionDataName, ExecutionDataQueryable.Listener listener) {
      Require.neqNull(executionDataName, "executionDataName");
      Require.neqNull(listener, "listener");
      m_threadChecker.requireIsCorrectThread();
      // Data subscriptions are served by the local repository that holds this manager's own
      // outputs, not by the injected data queryable.
      m_executionDataRepository.subscribeData(executionDataName, listener);
   }

   public void unsubscribeData(ExecutionDataName executionDataName, ExecutionDataQueryable.Listener listener) {
      Require.neqNull(executionDataName, "executionDataName");
      Require.neqNull(listener, "listener");
      m_threadChecker.requireIsCorrectThread();
      m_executionDataRepository.unsubscribeData(executionDataName, listener);
   }

   public void declareData(ExecutionDataName executionDataName) {
      Require.neqNull(executionDataName, "executionDataName");
      m_threadChecker.requireIsCorrectThread();
      m_executionDataRepository.declareData(executionDataName);
   }

   /**
    * Called from a service reply with one output value. The value is stored locally first and then
    * declared through the data queryable under the same name.
    */
   private void handleOutputData(ExecutionDataName executionDataName, Object data) {
      m_threadChecker.requireIsCorrectThread();
      m_logger.debug("ExecutionManagerImpl: Declaring output execution data " + executionDataName + ":\"" + data + "\".");
      m_executionDataRepository.handleOutputData(executionDataName, data);
      m_executionDataQueryable.declareData(executionDataName);
   }

   /**
    * Adds the (workflow, listener) pair and immediately sends the listener a snapshot of this
    * host's tracked final commitments for that workflow. Subscribing the same pair twice fails the
    * Require check, which relies on Tuple2 equality.
    */
   public void subscribeWorkflowStatus(WorkflowId workflowId, WorkflowStatusQueryable.Listener listener) {
      Require.neqNull(workflowId, "workflowId");
      Require.neqNull(listener, "listener");
      m_threadChecker.requireIsCorrectThread();

      Tuple2<WorkflowId, WorkflowStatusQueryable.Listener> listenerTuple = new Tuple2<WorkflowId, WorkflowStatusQueryable.Listener>(workflowId, listener);
      Require.eqFalse(m_workflowStatusQueryableListeners.contains(listenerTuple), "m_workflowStatusQueryableListeners.contains(listenerTuple)");

      m_workflowStatusQueryableListeners.add(listenerTuple);

      m_logger.debug("ExecutionManagerImpl: Subscription added for " + workflowId + ".");

      LinkedHashSet<ServiceInvocationStatus> serviceInvocationStatuses = null;

      // The snapshot covers only commitments still in the map, so ones that have already triggered
      // or been cancelled are left out.
      for (ScheduleManager.InternalCommitment internalCommitment : m_internalCommitmentToTriggerConditionsMap.keySet()) {
         ServiceCommitment serviceCommitment = (ServiceCommitment) internalCommitment;

         if (ServiceCommitment.State.FINAL == serviceCommitment.getState() && workflowId.equals(serviceCommitment.getServiceInvocationDescriptor().getAllocatableTask().getWorkflowId())) {
            if (null == serviceInvocationStatuses) {
               serviceInvocationStatuses = new LinkedHashSet<ServiceInvocationStatus>();
            }
            serviceInvocationStatuses.add(new ServiceInvocationStatusImpl(m_hostId, serviceCommitment.getServiceInvocationDescriptor().getAllocatableTask()));
         }
      }

      // The snapshot is delivered synchronously on this thread, with this host's id. The new set
      // is null when no tracked commitment matches the workflow.
      listener.updateWorkflowStatus(m_hostId, null, serviceInvocationStatuses);
   }

   public void unsubscribeWorkflowStatus(WorkflowId workflowId, WorkflowStatusQueryable.Listener listener) {
      Require.neqNull(workflowId, "workflowId");
      Require.neqNull(listener, "listener");
      m_threadChecker.requireIsCorrectThread();

      Tuple2<WorkflowId, WorkflowStatusQueryable.Listener> listenerTuple = new Tuple2<WorkflowId, WorkflowStatusQueryable.Listener>(workflowId, listener);
      // Only a pair that was previously subscribed may be removed; anything else fails this check.
      Require.eqTrue(m_workflowStatusQueryableListeners.contains(listenerTuple), "m_workflowStatusQueryableListeners.contains(listenerTuple)");

      m_workflowStatusQueryableListeners.remove(listenerTuple);

      m_logger.debug("ExecutionManagerImpl: Subscription removed for " + workflowId + ".");
   }

   private final HostId m_hostId;
   private final ScheduleManager m_scheduleManager;
   private final CurrentLocationManager m_currentLocationManager;
   private final ServiceManager m_serviceManager;
   private final ExecutionDataQueryable m_executionDataQueryable;
   private final TimeNotifier m_timeNotifier;
   private final Executor m_executor;
   private final Logger m_logger;
   private final ThreadChecker m_threadChecker;
   /**
    * Assigned only inside the executor task started by the constructor.
    */
   private ScheduleManager.InternalCommitmentListener m_internalCommitmentListener;
   /**
    * Keys are always ServiceCommitment instances in FINAL state at insertion. Entries are removed
    * only by TriggerConditions.dispose, whether the commitment triggered, was cancelled, or the
    * manager was disposed.
    */
   private final Map<ScheduleManager.InternalCommitment, TriggerConditions> m_internalCommitmentToTriggerConditionsMap = new LinkedHashMap<ScheduleManager.InternalCommitment, TriggerConditions>();
   /**
    * Local store for this manager's service outputs, and the source for subscribeData and
    * declareData.
    */
   private final ExecutionDataRepository m_executionDataRepository = new ExecutionDataRepository();
   /**
    * One listener may appear several times, paired with different workflows, and each pair is
    * notified only for its own workflow.
    */
   private final Set<Tuple2<WorkflowId, WorkflowStatusQueryable.Listener>> m_workflowStatusQueryableListeners = new LinkedHashSet<Tuple2<WorkflowId, WorkflowStatusQueryable.Listener>>();

   /**
    * Tracks four conditions for one commitment: started, start time reached, at the commitment's
    * location, and every input received. It invokes the service at most once. Subscriptions begin
    * in the constructor, but callbacks that arrive before start() only record state.
    */
   private class TriggerConditions implements TimeNotifier.Listener, CurrentLocationManager.Listener {
      public TriggerConditions(ServiceCommitment serviceCommitment) {
         Require.neqNull(serviceCommitment, "serviceCommitment");
         m_serviceCommitment = serviceCommitment;

         // The time subscription is keyed by the start time and must be removed with the same key
         // in dispose.
         ExecutionManagerImpl.this.m_timeNotifier.subscribeTimeNotification(m_serviceCommitment.getTimePeriod().getStartTime(), this);
         ExecutionManagerImpl.this.m_currentLocationManager.subscribeCurrentLocation(this);

         Map<ExecutionDataName, ParameterName> inputSubscriptionNameToParameterNameMap = m_serviceCommitment.getServiceInvocationDescriptor().getAllocatableTask().getInputSubscriptionNameToParameterNameMap();
         // One InputDetail per input subscription name. With no inputs, the array is empty and the
         // input check in checkConditions passes at once.
         m_inputDetails = new InputDetail[inputSubscriptionNameToParameterNameMap.size()];
         int nIndex = 0;

         for (Map.Entry<ExecutionDataName, ParameterName> entry : inputSubscriptionNameToParameterNameMap.entrySet()) {
            m_inputDetails[nIndex] = new InputDetail(entry.getKey(), entry.getValue());
            ++nIndex;
         }

         for (InputDetail inputDetail : m_inputDetails) {
            inputDetail.subscribeData(ExecutionManagerImpl.this.m_executionDataQueryable);
         }
      }

      /**
       * Sets the started flag and checks the conditions, which can trigger immediately if time,
       * location and inputs already hold.
       */
      public void start() {
         m_bStarted = true;
         checkConditions();
      }

      public void notifyTimeReached(Time time) {
         Require.neqNull(time, "time");
         ExecutionManagerImpl.this.m_threadChecker.requireIsCorrectThread();
         // The notification must be for exactly this commitment's start time, the only time
         // subscribed.
         Assert.equals(time, "time", m_serviceCommitment.getTimePeriod().getStartTime(), "m_serviceCommitment.getTimePeriod().getStartTime()");

         m_bStartTimeReached = true;
         checkConditions();
      }

      public void updateCurrentLocation(Location location) {
         Require.neqNull(location, "location");
         ExecutionManagerImpl.this.m_threadChecker.requireIsCorrectThread();
         // Recomputed on every location update, so leaving the location after arriving clears the
         // flag again before triggering.
         m_bAtCorrectLocation = location.equals(m_serviceCommitment.getLocation());
         checkConditions();
      }

      // Triggers the commitment once all conditions are met.
      private void checkConditions() {
         // Because trigger() disposes first, this check stops later callbacks from invoking the
         // service a second time. For example, if time and location already hold, the last input
         // arriving through handleData leads here and triggers once, and any callback after that
         // returns at this point.
         if (m_bDisposed) {
            return;
         }

         if (!m_bStarted) {
            return;
         }

         if (!m_bStartTimeReached) {
            return;
         }

         if (!m_bAtCorrectLocation) {
            return;
         }

         // Each input must have arrived; a received value of null still counts, because receipt is
         // tracked by a separate flag.
         for (InputDetail inputDetail : m_inputDetails) {
            if (!inputDetail.isInputReceived()) {
               return;
            }
         }

         trigger();
      }

      /**
       * Disposal happens before invocation, so no further time, location or data callbacks reach
       * this object and its map entry is gone. The service call itself runs as a separate executor
       * task.
       */
      private void trigger() {
         ExecutionManagerImpl.this.m_logger.debug("ExecutionManagerImpl: Service commitment conditions met. Triggering service invocation.");
         dispose();

         ExecutionManagerImpl.this.m_executor.execute(new Runnable() {
            public void run() {
               final ServiceInvocationDescriptor serviceInvocationDescriptor = m_serviceCommitment.getServiceInvocationDescriptor();
               final ServiceDescriptor serviceDescriptor = serviceInvocationDescriptor.getServiceDescriptor();

               ExecutionManagerImpl.this.m_logger.debug("ExecutionManagerImpl: Invoking " + serviceInvocationDescriptor + '.');

               // These maps translate condition ids on the task side (subordinant) to ids on the
               // service side (dominant). Inputs use the precondition map and outputs use the
               // postcondition map.
               Map<Integer, Integer> subordinantToDominantPreconditionMap = serviceInvocationDescriptor.getTaskBinding().getSubordinantToDominantPreconditionMap();
               final Map<Integer, Integer> subordinantToDominantPostconditionMap = serviceInvocationDescriptor.getTaskBinding().getSubordinantToDominantPostconditionMap();

               Set<ParameterName> requiredOuputParameterNames = new LinkedHashSet<ParameterName>();

               // The service is told which outputs are wanted: one ParameterNameImpl for each
               // dominant postcondition id.
               for (int nConditionId : subordinantToDominantPostconditionMap.values()) {
                  requiredOuputParameterNames.add(new ParameterNameImpl(nConditionId));
               }

               // Prepare input for service.
               LinkedHashMap<Object, Object> inputParameterMap = new LinkedHashMap<Object, Object>();

               // The key is this string literal exactly as written, and it must match what the
               // service side looks up.
               inputParameterMap.put("SeriviceManager.Parameters.REQUIRED_OUTPUT_PARAMETERS", requiredOuputParameterNames);

               for (InputDetail inputDetail : m_inputDetails) {
                  ParameterName subordinantParameterName = inputDetail.getParameterName();
                  // Each input's condition id must be a key in the precondition map, or unboxing
                  // the null lookup throws NullPointerException. For example, an input with
                  // condition id 3 mapped to 7 is passed under ParameterNameImpl(7).
                  int nDominantConditionId = subordinantToDominantPreconditionMap.get(subordinantParameterName.getConditionId());
                  ParameterName dominantParameterName = new ParameterNameImpl(nDominantConditionId);
                  inputParameterMap.put(dominantParameterName, inputDetail.getData());
               }

               // The reply is processed on the checked thread, and each declared output is
               // forwarded into the data system.
               ExecutionManagerImpl.this.m_serviceManager.invokeService(serviceDescriptor, inputParameterMap, new ReplyListener<Map<Object, Object>>() {
                  @SuppressWarnings("unchecked")
                  public void replyNotification(ReplyStatus replyStatus, Object replyDetail, Object extra) {
                     ExecutionManagerImpl.this.m_threadChecker.requireIsCorrectThread();

                     // Only a successful reply is accepted; any other status fails this assertion.
                     Assert.eq(replyStatus, "replyStatus", ReplyStatus.SUCCEEDED, "ReplyStatus.SUCCEEDED");

                     Map<Object, Object> outputParameterMap = (Map<Object, Object>) replyDetail;
                     Assert.assertion(null != outputParameterMap, "null!=outputParameterMap", serviceDescriptor, "serviceDescriptor");

                     Map<ExecutionDataName, ParameterName> outputSubscriptionNameToParameterNameMap = serviceInvocationDescriptor.getAllocatableTask().getOutputSubscriptionNameToParameterNameMap();

                     // For each output subscription, the task-side condition id is mapped to the
                     // service-side parameter name. The reply must contain that name, and its
                     // value is stored and declared under the subscription's data name.
                     for (Map.Entry<ExecutionDataName, ParameterName> entry : outputSubscriptionNameToParameterNameMap.entrySet()) {
                        ParameterName subordinantParameterName = entry.getValue();
                        ParameterName dominantParameterName = new ParameterNameImpl(subordinantToDominantPostconditionMap.get(subordinantParameterName.getConditionId()));

                        Assert.assertion(outputParameterMap.containsKey(dominantParameterName), "outputParameterMap.containsKey(subordinantParameterName)", outputParameterMap,
                              "outputParameterMap", dominantParameterName, "subordinantParameterName", serviceDescriptor, "serviceDescriptor");

                        ExecutionManagerImpl.this.handleOutputData(entry.getKey(), outputParameterMap.get(dominantParameterName));
                     }
                  }
               }, null);
            }
         });
      }

      /**
       * Idempotent through m_bDisposed, since it is reached from trigger(), from
       * updateInternalCommitment on cancellation, and from the manager's dispose.
       */
      public void dispose() {
         ExecutionManagerImpl.this.m_threadChecker.requireIsCorrectThread();

         if (m_bDisposed) {
            return;
         }

         m_bDisposed = true;

         ExecutionManagerImpl.this.m_internalCommitmentToTriggerConditionsMap.remove(m_serviceCommitment);

         ExecutionManagerImpl.this.m_timeNotifier.unsubscribeTimeNotification(m_serviceCommitment.getTimePeriod().getStartTime(), this);
         ExecutionManagerImpl.this.m_currentLocationManager.unsubscribeCurrentLocation(this);

         for (InputDetail inputDetail : m_inputDetails) {
            inputDetail.unsubscribeData(ExecutionManagerImpl.this.m_executionDataQueryable);
         }
      }

      /**
       * Receives one input value by name and records it, then lets the enclosing conditions
       * re-check.
       */
      private class InputDetail implements ExecutionDataQueryable.Listener {
         public InputDetail(ExecutionDataName executionDataName, ParameterName parameterName) {
            Require.neqNull(executionDataName, "executionDataName");
            Require.neqNull(parameterName, "parameterName");
            m_executionDataName = executionDataName;
            m_parameterName = parameterName;
         }

         public ExecutionDataName getExecutionDataName() {
            return m_executionDataName;
         }

         public ParameterName getParameterName() {
            return m_parameterName;
         }

         public void subscribeData(ExecutionDataQueryable executionDataQueryable) {
            executionDataQueryable.subscribeData(m_executionDataName, this);
         }

         public void unsubscribeData(ExecutionDataQueryable executionDataQueryable) {
            executionDataQueryable.unsubscribeData(m_executionDataName, this);
         }

         public boolean isInputReceived() {
            return m_bInputReceived;
         }

         /**
          * May only be read after the value has arrived.
          */
         public Object getData() {
            Require.eqTrue(m_bInputReceived, "m_bInputReceived");
            return m_data;
         }

         public void handleData(ExecutionDataName executionDataName, Object data) {
            Require.equals(m_executionDataName, "m_executionDataName", executionDataName, "executionDataName");
            // Each input is accepted only once; a second delivery for the same name fails here.
            Require.eqFalse(m_bInputReceived, "m_bInputReceived");
            ExecutionManagerImpl.this.m_threadChecker.requireIsCorrectThread();
            m_data = data;
            m_bInputReceived = true;

            ExecutionManagerImpl.this.m_logger.debug("ExecutionManagerImpl: Received execution data \"" + executionDataName + "\".");

            // This may be the last missing condition, in which case the commitment triggers from
            // within this callback.
            checkConditions();
         }

         private final ExecutionDataName m_executionDataName;
         private final ParameterName m_parameterName;
         private boolean m_bInputReceived;
         private Object m_data;
      }

      private final ServiceCommitment m_serviceCommitment;
      /**
       * All four flags start false. Only m_bAtCorrectLocation can go back to false, and
       * m_bDisposed never resets once set.
       */
      private boolean m_bStarted;
      private boolean m_bDisposed;
      private boolean m_bStartTimeReached;
      private boolean m_bAtCorrectLocation;

      private final InputDetail[] m_inputDetails;
   }
}
