/*
 * Loads the stored service descriptors once at construction and serves every request from that
 * fixed list. Public methods must run on the thread the ThreadChecker accepts. invokeService hands
 * each run to a new thread from the thread factory, which instantiates the service class by name,
 * calls its invoke and passes the output map to the executor, which notifies the listener. A
 * listener is told about each stored descriptor when it subscribes.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.schedule.ServiceInvocationDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.shell.PersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.shell.Thread;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabManager;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.XmlDeserializationException;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class ServiceManagerImpl implements ServiceManager
  {
  public ServiceManagerImpl(PersistenceProvider persistenceProvider, Logger logger, TabManager tabManager,
      Executor executor, ThreadChecker threadChecker, Thread.Factory threadFactory)
    {
    Require.neqNull(persistenceProvider, "persistenceProvider");
    Require.neqNull(logger, "logger");
    Require.neqNull(executor, "executor");
    Require.neqNull(threadChecker, "threadChecker");
    Require.neqNull(threadFactory, "threadFactory");

    m_logger = logger;
    m_tabManager = tabManager; // may be null
    m_executor = executor;
    m_threadChecker = threadChecker;
    m_threadFactory = threadFactory;

    Element serviceStoreElement;
    // A missing service store is treated as a state that never happens and raises an assertion
    // failure.
    try { serviceStoreElement = persistenceProvider.loadXmlByName(ServiceManager.SERVICESTORE_NAME); }
    catch (PersistenceProvider.NameNotFoundException nameNotFoundException)
      {throw Assert.exceptionNeverCaught(nameNotFoundException);}

    SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();
    for (Element serviceDescriptorElement : serviceStoreElement.getChildren())
      try
        {
        ServiceDescriptor serviceDescriptor = simpleXmlSerializer.deserializeServiceDescriptor(serviceDescriptorElement);
        // No two stored descriptors may name an equal task; m_serviceTasks is used only for this
        // check while loading.
        Assert.eqFalse(m_serviceTasks.contains(serviceDescriptor.getTask()),
          "m_serviceTasks.contains(serviceDescriptor.getTask())");
        m_serviceDescriptors.add(serviceDescriptor);
        m_serviceTasks.add(serviceDescriptor.getTask());
        }
      catch (XmlDeserializationException e)
        {throw Assert.exceptionNeverCaught(e);}
    }


  public void dispose()
    {m_threadChecker.requireIsCorrectThread();}

  public ServiceInvocationDescriptor getImplementingService(AllocatableTask allocatableTask)
    {
    Require.neqNull(allocatableTask, "allocatableTask");
    m_threadChecker.requireIsCorrectThread();

    // Returns the first descriptor in store order whose task binds to the requested task, together
    // with that binding, or null when none binds.
    for (ServiceDescriptor serviceDescriptor : m_serviceDescriptors)
      {
      Task.Binding taskBinding = serviceDescriptor.getTask().calculateBindingTo(allocatableTask);
      if (null != taskBinding)
        return new ServiceInvocationDescriptor(serviceDescriptor, allocatableTask, taskBinding);
      }

    return null;
    }

  public double getCapabilityFraction(AllocatableTask allocatableTask)
    {
    Require.neqNull(allocatableTask, "allocatableTask");
    m_threadChecker.requireIsCorrectThread();

    // The result does not depend on the task asked about: with 4 stored descriptors it is 0.25,
    // and with none, double division gives positive infinity.
    return 1.0d / m_serviceDescriptors.size();
    }

  public void invokeService(final ServiceDescriptor serviceDescriptor, Map<Object, Object> parameters,
    final ReplyListener<Map<Object, Object>> replyListener, final Object extra)
    {
    Require.neqNull(serviceDescriptor, "serviceDescriptor");
    Require.neqNull(parameters, "parameters");
    Require.neqNull(replyListener, "replyListener");
    m_threadChecker.requireIsCorrectThread();

    m_logger.debug("ServiceManagerImpl: Invoking service \"" + serviceDescriptor.getServiceName() + "\" (" +
      serviceDescriptor.getJavaClass() + ") with parameters " + parameters + ".");

    // The caller's map is copied so it stays unchanged; the logger and configuration entries
    // overwrite any caller entries under the same keys.
    final Map<Object, Object> extendedParameters = new LinkedHashMap<Object, Object>(parameters);
    extendedParameters.put(Parameters.LOGGER, m_logger);
    extendedParameters.put(Parameters.CONFIGURATION_DATA, serviceDescriptor.getConfigurationData());
    // Without a tab manager this key is absent, and GenericUiService's assertion on it fails.
    if (null != m_tabManager)
      extendedParameters.put(Parameters.TAB_MANAGER, m_tabManager);

    m_threadFactory.createThread(new Runnable()
    {
    public void run()
      {
      final Map<Object, Object> outputParameters;
      // Reflection failures are rethrown through Assert on this worker thread, and then no reply
      // is sent; the same holds for any exception thrown by invoke.
      try
        {
        // A fresh instance is made for each call through the class's public no-argument
        // constructor; a class that is not a SimpleService fails the cast.
        SimpleService simpleService = (SimpleService) Class.forName(serviceDescriptor.getJavaClass()).newInstance();
        // invoke may block, as GenericUiService does until a button is pressed, so it runs on this
        // worker thread and not on the calling thread.
        outputParameters = simpleService.invoke(extendedParameters);
        }
      catch (InstantiationException e)
        {throw Assert.exceptionNeverCaught(e);}
      catch (IllegalAccessException e)
        {throw Assert.exceptionNeverCaught(e);}
      catch (ClassNotFoundException e)
        {throw Assert.exceptionNeverCaught(e);}

      m_logger.debug("ServiceManagerImpl: Service \"" + serviceDescriptor.getServiceName() + "\" (" +
        serviceDescriptor.getJavaClass() + ") completed with output parameters " + outputParameters + ".");
      // The reply is handed to the executor rather than made here, so the listener runs wherever
      // the executor runs its tasks; the status is always SUCCEEDED.
      m_executor.execute(new Runnable()
      {
      public void run()
        {replyListener.replyNotification(ReplyStatus.SUCCEEDED, outputParameters, extra);}
      });
      }
    }, "ServiceManagerImpl.invoke(" + serviceDescriptor.getServiceName() + ")").start();
    }

  public void subscribeServiceDescriptors(ServiceDescriptorListener serviceDescriptorListener)
    {
    Require.neqNull(serviceDescriptorListener, "serviceDescriptorListener");
    m_threadChecker.requireIsCorrectThread();

    // Subscribing the same listener twice is refused.
    Require.eqFalse(m_serviceDescriptorListeners.contains(serviceDescriptorListener),
      "m_serviceDescriptorListeners.contains(serviceDescriptorListener)");
    m_serviceDescriptorListeners.add(serviceDescriptorListener);

    // A new listener receives each stored descriptor as an addition, with null as the old
    // descriptor.
    for (ServiceDescriptor serviceDescriptor : m_serviceDescriptors)
      serviceDescriptorListener.updateServiceDescriptor(null, serviceDescriptor);
    }

  public void unsubscribeServiceDescriptors(ServiceDescriptorListener serviceDescriptorListener)
    {
    Require.neqNull(serviceDescriptorListener, "serviceDescriptorListener");
    m_threadChecker.requireIsCorrectThread();

    // Only a subscribed listener may be removed.
    Require.eqTrue(m_serviceDescriptorListeners.contains(serviceDescriptorListener),
      "m_serviceDescriptorListeners.contains(serviceDescriptorListener)");
    m_serviceDescriptorListeners.remove(serviceDescriptorListener);
    }


  private final Logger m_logger;
  private final TabManager m_tabManager;
  private final Executor m_executor;
  private final ThreadChecker m_threadChecker;
  private final List<ServiceDescriptor> m_serviceDescriptors = new ArrayList<ServiceDescriptor>();
  private final Set<Task> m_serviceTasks = new LinkedHashSet<Task>();
  private final Set<ServiceDescriptorListener> m_serviceDescriptorListeners = new LinkedHashSet<ServiceDescriptorListener>();
  private final Thread.Factory m_threadFactory;
  }
