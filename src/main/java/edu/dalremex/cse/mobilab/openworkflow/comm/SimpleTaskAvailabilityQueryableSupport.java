/*
 * Merges any number of upstream TaskAvailabilityQueryable sources behind one facade queryable.
 * Each client subscription is stored as a subscription object that is itself the listener
 * registered with every upstream source. Adding a source subscribes all stored subscriptions to
 * it, and removing it unsubscribes them, so clients never deal with individual sources. Upstream
 * subscribe and unsubscribe calls, client callbacks and allocate requests are all posted to the
 * executor rather than run by the calling thread. m_stateLock guards the source set and both
 * subscription maps, while each allocatables subscription keeps its own lock for the allocatables
 * it has seen.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.schedule.TaskAvailability;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Callers get the facade from getTaskAvailabilityQueryable and register sources with
 * add/removeTaskAvailabilityQueryable. Either may come first, since both paths subscribe every
 * stored subscription to every registered source.
 */
public class SimpleTaskAvailabilityQueryableSupport implements TaskAvailabilityQueryableSupport
{
    /**
     * Guards m_taskAvailabilityQueryables and both subscription maps. Work posted to the executor
     * while it is held is only queued, so source and client code does not run under this lock
     * unless the executor runs tasks on the calling thread.
     */
    private final Object m_stateLock = new Object();
    /**
     * Runs every upstream subscribe and unsubscribe, every client callback and every allocate
     * request. The order in which these posted tasks run, and on which threads, is whatever this
     * executor provides.
     */
    private final Executor m_executor;

    /**
     * Facade handed to clients. Each method forwards to the private method of the same name on the
     * enclosing instance. A RequirementFailure from its checks is passed through
     * adjustForDelegatingMethodAndSyntheticAccessor and the adjusted failure is rethrown; other
     * exceptions propagate unchanged.
     */
    private final TaskAvailabilityQueryable m_taskAvailabilityQueryable = new TaskAvailabilityQueryable()
    {
        public void subscribeTaskAvailability(Task task, TaskAvailabilityListener taskAvailabilityListener)
        {
            try
            {
                SimpleTaskAvailabilityQueryableSupport.this.subscribeTaskAvailability(task, taskAvailabilityListener);
            }
            catch (RequirementFailure requirementFailure)
            {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }

        public void unsubscribeTaskAvailability(Task task, TaskAvailabilityListener taskAvailabilityListener)
        {
            try
            {
                SimpleTaskAvailabilityQueryableSupport.this.unsubscribeTaskAvailability(task, taskAvailabilityListener);
            }
            catch (RequirementFailure requirementFailure)
            {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }

        public void subscribeTaskAllocatables(TaskAllocatableListener taskAllocatableListener)
        {
            try
            {
                SimpleTaskAvailabilityQueryableSupport.this.subscribeTaskAllocatables(taskAllocatableListener);
            }
            catch (RequirementFailure requirementFailure)
            {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }

        public void unsubscribeTaskAllocatables(TaskAllocatableListener taskAllocatableListener)
        {
            try
            {
                SimpleTaskAvailabilityQueryableSupport.this.unsubscribeTaskAllocatables(taskAllocatableListener);
            }
            catch (RequirementFailure requirementFailure)
            {
                throw requirementFailure.adjustForDelegatingMethodAndSyntheticAccessor();
            }
        }
    };

    /**
     * Registered upstream sources, each at most once. Insertion order sets the order in which a
     * new subscription's posts to them are queued.
     */
    private final Set<TaskAvailabilityQueryable> m_taskAvailabilityQueryables = new LinkedHashSet<>();

    /**
     * Each subscription maps to itself, so unsubscribe can look up with a freshly built equal
     * probe and get back the stored instance, which is the listener object actually registered
     * with the sources. Equality is by task and listener, so one listener can hold subscriptions
     * to several tasks.
     */
    private final Map<TaskAvailabilityQueryableSubscription, TaskAvailabilityQueryableSubscription> m_taskAvailabilityQueryableSubscriptions =
            new LinkedHashMap<>();

    /**
     * Uses the same self-mapping, but equality is by listener alone, so each listener has at most
     * one allocatables subscription.
     */
    private final Map<TaskAllocatablesSubscription, TaskAllocatablesSubscription> m_taskAllocatablesSubscriptionMap =
            new LinkedHashMap<>();

    public SimpleTaskAvailabilityQueryableSupport(Executor executor)
    {
        Require.neqNull(executor, "executor");
        m_executor = executor;
    }

    public TaskAvailabilityQueryable getTaskAvailabilityQueryable()
    {
        return m_taskAvailabilityQueryable;
    }

    /**
     * Registers a source and at once posts a subscribe of every existing subscription to it, so
     * clients that subscribed before the source existed still receive its reports. Registering the
     * same source twice fails the requirement before any state changes.
     */
    public void addTaskAvailabilityQueryable(TaskAvailabilityQueryable taskAvailabilityQueryable)
    {
        Require.neqNull(taskAvailabilityQueryable, "taskAvailabilityQueryable");
        synchronized (m_stateLock)
        {
            Require.eqFalse(m_taskAvailabilityQueryables.contains(taskAvailabilityQueryable),
                    "m_taskAvailabilityQueryables.contains(taskAvailabilityQueryable)");
            m_taskAvailabilityQueryables.add(taskAvailabilityQueryable);

            for (TaskAvailabilityQueryableSubscription taskAvailabilityQueryableSubscription : m_taskAvailabilityQueryableSubscriptions.values())
            {
                taskAvailabilityQueryableSubscription.subscribe(taskAvailabilityQueryable);
            }

            for (TaskAllocatablesSubscription taskAllocatablesSubscription : m_taskAllocatablesSubscriptionMap.values())
            {
                taskAllocatablesSubscription.subscribe(taskAvailabilityQueryable);
            }
        }
    }

    /**
     * Reverse of add: unregisters the source and posts an unsubscribe of every stored subscription
     * from it. A source that was never added fails the requirement. The subscriptions stay stored
     * and keep receiving from the remaining sources.
     */
    public void removeTaskAvailabilityQueryable(TaskAvailabilityQueryable taskAvailabilityQueryable)
    {
        Require.neqNull(taskAvailabilityQueryable, "taskAvailabilityQueryable");
        synchronized (m_stateLock)
        {
            Require.eqTrue(m_taskAvailabilityQueryables.contains(taskAvailabilityQueryable),
                    "m_taskAvailabilityQueryables.contains(taskAvailabilityQueryable)");
            m_taskAvailabilityQueryables.remove(taskAvailabilityQueryable);

            for (TaskAvailabilityQueryableSubscription taskAvailabilityQueryableSubscription : m_taskAvailabilityQueryableSubscriptions.values())
            {
                taskAvailabilityQueryableSubscription.unsubscribe(taskAvailabilityQueryable);
            }

            for (TaskAllocatablesSubscription taskAllocatablesSubscription : m_taskAllocatablesSubscriptionMap.values())
            {
                taskAllocatablesSubscription.unsubscribe(taskAvailabilityQueryable);
            }
        }
    }

    /**
     * Stores a new (task, listener) subscription and posts its registration to every current
     * source; sources added later pick it up in addTaskAvailabilityQueryable. A second subscribe
     * with an equal task and listener fails the requirement and nothing is stored.
     */
    private void subscribeTaskAvailability(Task task, TaskAvailabilityQueryable.TaskAvailabilityListener taskAvailabilityListener)
    {
        Require.neqNull(task, "task");
        Require.neqNull(taskAvailabilityListener, "taskAvailabilityListener");
        synchronized (m_stateLock)
        {
            TaskAvailabilityQueryableSubscription taskAvailabilityQueryableSubscription =
                    new TaskAvailabilityQueryableSubscription(task, taskAvailabilityListener);
            Require.eqFalse(m_taskAvailabilityQueryableSubscriptions.containsKey(taskAvailabilityQueryableSubscription),
                    "m_taskAvailabilityQueryableSubscriptions.containsKey(taskAvailabilityQueryableSubscription)");
            m_taskAvailabilityQueryableSubscriptions.put(taskAvailabilityQueryableSubscription, taskAvailabilityQueryableSubscription);

            for (TaskAvailabilityQueryable taskAvailabilityQueryable : m_taskAvailabilityQueryables)
            {
                taskAvailabilityQueryableSubscription.subscribe(taskAvailabilityQueryable);
            }
        }
    }

    /**
     * Removes the subscription equal to (task, listener) and posts unsubscribes of the stored
     * instance from every current source. If none is stored, remove returns null and the
     * requirement fails with nothing changed.
     */
    private void unsubscribeTaskAvailability(Task task, TaskAvailabilityQueryable.TaskAvailabilityListener taskAvailabilityListener)
    {
        Require.neqNull(task, "task");
        Require.neqNull(taskAvailabilityListener, "taskAvailabilityListener");
        synchronized (m_stateLock)
        {
            TaskAvailabilityQueryableSubscription taskAvailabilityQueryableSubscription =
                    m_taskAvailabilityQueryableSubscriptions.remove(new TaskAvailabilityQueryableSubscription(task, taskAvailabilityListener));
            Require.neqNull(taskAvailabilityQueryableSubscription, "taskAvailabilityQueryableSubscription");
            for (TaskAvailabilityQueryable taskAvailabilityQueryable : m_taskAvailabilityQueryables)
            {
                taskAvailabilityQueryableSubscription.unsubscribe(taskAvailabilityQueryable);
            }
        }
    }

    /**
     * Same flow as subscribeTaskAvailability, but with one subscription per listener, and its
     * registration is posted to every current source.
     */
    private void subscribeTaskAllocatables(TaskAvailabilityQueryable.TaskAllocatableListener taskAllocatableListener)
    {
        Require.neqNull(taskAllocatableListener, "taskAllocatableListener");
        synchronized (m_stateLock)
        {
            TaskAllocatablesSubscription taskAllocatablesSubscription = new TaskAllocatablesSubscription(taskAllocatableListener);
            Require.eqFalse(m_taskAllocatablesSubscriptionMap.containsKey(taskAllocatablesSubscription),
                    "m_taskAllocatablesSubscriptionMap.containsKey(taskAllocatablesSubscription)");
            m_taskAllocatablesSubscriptionMap.put(taskAllocatablesSubscription, taskAllocatablesSubscription);

            for (TaskAvailabilityQueryable taskAvailabilityQueryable : m_taskAvailabilityQueryables)
            {
                taskAllocatablesSubscription.subscribe(taskAvailabilityQueryable);
            }
        }
    }

    /**
     * Removes the listener's subscription and posts its unsubscribe from every current source; an
     * unknown listener fails the requirement. The subscription's wrapper map is left as it is.
     */
    private void unsubscribeTaskAllocatables(TaskAvailabilityQueryable.TaskAllocatableListener taskAllocatableListener)
    {
        Require.neqNull(taskAllocatableListener, "taskAllocatableListener");
        synchronized (m_stateLock)
        {
            TaskAllocatablesSubscription taskAllocatablesSubscription =
                    m_taskAllocatablesSubscriptionMap.remove(new TaskAllocatablesSubscription(taskAllocatableListener));
            Require.neqNull(taskAllocatablesSubscription, "taskAllocatablesSubscription");
            for (TaskAvailabilityQueryable taskAvailabilityQueryable : m_taskAvailabilityQueryables)
            {
                taskAllocatablesSubscription.unsubscribe(taskAvailabilityQueryable);
            }
        }
    }

    /**
     * Per-(task, listener) relay. It is the listener passed to each source, and it forwards every
     * update it receives to the client listener on the executor. The client therefore sees one
     * update call per source report, with no indication of which source sent it.
     */
    private class TaskAvailabilityQueryableSubscription implements TaskAvailabilityQueryable.TaskAvailabilityListener
    {
        private final Task m_task;
        private final TaskAvailabilityQueryable.TaskAvailabilityListener m_taskAvailabilityListener;

        private TaskAvailabilityQueryableSubscription(Task task, TaskAvailabilityQueryable.TaskAvailabilityListener taskAvailabilityListener)
        {
            m_task = task;
            m_taskAvailabilityListener = taskAvailabilityListener;
        }

        /**
         * Equal when both listener and task are equal. The lookup in unsubscribeTaskAvailability
         * depends on this matching a probe built from the same arguments.
         */
        @Override
        public boolean equals(Object that)
        {
            if (this == that)
                return true;
            if (that == null || getClass() != that.getClass())
                return false;

            final TaskAvailabilityQueryableSubscription taskAvailabilityQueryableSubscription = (TaskAvailabilityQueryableSubscription) that;
            if (!m_taskAvailabilityListener.equals(taskAvailabilityQueryableSubscription.m_taskAvailabilityListener))
                return false;
            return m_task.equals(taskAvailabilityQueryableSubscription.m_task);
        }

        @Override
        public int hashCode()
        {
            // Combines task then listener with the factor 31, using the same two fields as equals.
            int result = m_task.hashCode();
            result = 31 * result + m_taskAvailabilityListener.hashCode();
            return result;
        }

        /**
         * Called by a source. The old and new sets are handed to the client as received, and this
         * returns as soon as the forward is queued.
         */
        public void updateTaskAvailability(final Set<TaskAvailability> oldTaskAvailabilities, final Set<TaskAvailability> newTaskAvailabilities)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    m_taskAvailabilityListener.updateTaskAvailability(oldTaskAvailabilities, newTaskAvailabilities);
                }
            });
        }

        /**
         * Registers this relay, not the client listener, with the source, so that updates come
         * back through updateTaskAvailability.
         */
        public void subscribe(final TaskAvailabilityQueryable taskAvailabilityQueryable)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    taskAvailabilityQueryable.subscribeTaskAvailability(m_task, TaskAvailabilityQueryableSubscription.this);
                }
            });
        }

        /**
         * Passes the same task and the same relay object that subscribe registered.
         */
        public void unsubscribe(final TaskAvailabilityQueryable taskAvailabilityQueryable)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    taskAvailabilityQueryable.unsubscribeTaskAvailability(m_task, TaskAvailabilityQueryableSubscription.this);
                }
            });
        }
    }

    /**
     * Per-listener relay for allocatables. It is registered with every source and wraps each
     * allocatable a source reports so allocate calls go through the executor. It also remembers
     * each wrapper so the client gets the same wrapper object on removal.
     */
    private class TaskAllocatablesSubscription implements TaskAvailabilityQueryable.TaskAllocatableListener
    {
        private final TaskAvailabilityQueryable.TaskAllocatableListener m_taskAllocatableListener;

        /**
         * addTaskAllocatable and removeTaskAllocatable are called by sources without m_stateLock
         * held, so the wrapper map has its own lock.
         */
        private final Object m_subscriptionStateLock = new Object();
        /**
         * One map across all sources for this listener: keys are the allocatables sources report,
         * and values are the wrappers given to the client. An allocatable equal to one already
         * present, from any source, fails the add.
         */
        private final Map<TaskAvailabilityQueryable.TaskAllocatable, TaskAllocatableWrapper> m_taskAllocatableToTaskAllocatableWrapperMap =
                new LinkedHashMap<>();

        public TaskAllocatablesSubscription(TaskAvailabilityQueryable.TaskAllocatableListener taskAllocatableListener)
        {
            m_taskAllocatableListener = taskAllocatableListener;
        }

        @Override
        public boolean equals(Object that)
        {
            if (this == that)
                return true;
            if (that == null || getClass() != that.getClass())
                return false;

            final TaskAllocatablesSubscription taskAllocatablesSubscription = (TaskAllocatablesSubscription) that;
            return m_taskAllocatableListener.equals(taskAllocatablesSubscription.m_taskAllocatableListener);
        }

        @Override
        public int hashCode()
        {
            return m_taskAllocatableListener.hashCode();
        }

        /**
         * The wrapper is built outside the lock. The map entry is made before the client callback
         * is queued, so a later removeTaskAllocatable for the same allocatable finds it. Example:
         * a source reports allocatable A on host H; the map gains A→W, and the client then
         * receives addTaskAllocatable(W, H).
         */
        public void addTaskAllocatable(final TaskAvailabilityQueryable.TaskAllocatable taskAllocatable, final HostId hostId)
        {
            Require.neqNull(taskAllocatable, "taskAllocatable");
            Require.neqNull(hostId, "hostId");

            final TaskAllocatableWrapper taskAllocatableWrapper = new TaskAllocatableWrapper(taskAllocatable);

            synchronized (m_subscriptionStateLock)
            {
                Require.eqFalse(m_taskAllocatableToTaskAllocatableWrapperMap.containsKey(taskAllocatable),
                        "m_taskAllocatableToTaskAllocatableWrapperMap.containsKey(taskAllocatable)");
                m_taskAllocatableToTaskAllocatableWrapperMap.put(taskAllocatable, taskAllocatableWrapper);
            }

            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    m_taskAllocatableListener.addTaskAllocatable(taskAllocatableWrapper, hostId);
                }
            });
        }

        /**
         * Removes the entry and queues a remove call to the client carrying the wrapper it was
         * given on add, so the client can match it by identity as well as by equality. An
         * allocatable that was never added fails the requirement.
         */
        public void removeTaskAllocatable(final TaskAvailabilityQueryable.TaskAllocatable taskAllocatable)
        {
            Require.neqNull(taskAllocatable, "taskAllocatable");

            final TaskAllocatableWrapper taskAllocatableWrapper;

            synchronized (m_subscriptionStateLock)
            {
                Require.eqTrue(m_taskAllocatableToTaskAllocatableWrapperMap.containsKey(taskAllocatable),
                        "m_taskAllocatableToTaskAllocatableWrapperMap.containsKey(taskAllocatable)");
                taskAllocatableWrapper = m_taskAllocatableToTaskAllocatableWrapperMap.remove(taskAllocatable);
            }

            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    m_taskAllocatableListener.removeTaskAllocatable(taskAllocatableWrapper);
                }
            });
        }

        /**
         * Registers this relay with the source as its allocatable listener; like every source call
         * here, this is posted to the executor.
         */
        public void subscribe(final TaskAvailabilityQueryable taskAvailabilityQueryable)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    taskAvailabilityQueryable.subscribeTaskAllocatables(TaskAllocatablesSubscription.this);
                }
            });
        }

        public void unsubscribe(final TaskAvailabilityQueryable taskAvailabilityQueryable)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    taskAvailabilityQueryable.unsubscribeTaskAllocatables(TaskAllocatablesSubscription.this);
                }
            });
        }
    }

    /**
     * Stands in for a source's allocatable in the client's hands. Equality and hash follow the
     * wrapped allocatable, so two wrappers of equal allocatables are equal. allocate is queued on
     * the executor instead of running on the caller's thread.
     */
    private class TaskAllocatableWrapper implements TaskAvailabilityQueryable.TaskAllocatable
    {
        private final TaskAvailabilityQueryable.TaskAllocatable m_taskAllocatable;

        public TaskAllocatableWrapper(TaskAvailabilityQueryable.TaskAllocatable taskAllocatable)
        {
            Require.neqNull(taskAllocatable, "taskAllocatable");
            m_taskAllocatable = taskAllocatable;
        }

        @Override
        public boolean equals(Object that)
        {
            if (this == that)
                return true;
            if (that == null || getClass() != that.getClass())
                return false;

            final TaskAllocatableWrapper taskAllocatableWrapper = (TaskAllocatableWrapper) that;
            return m_taskAllocatable.equals(taskAllocatableWrapper.m_taskAllocatable);
        }

        @Override
        public int hashCode()
        {
            return m_taskAllocatable.hashCode();
        }

        /**
         * Returns as soon as the request is queued. The outcome reaches the caller only through
         * replyListener, which is passed to the wrapped allocatable along with extra, unchanged.
         */
        public void allocate(final AllocatableTask allocatableTask, final ReplyListener<Nothing> replyListener, final Object extra)
        {
            m_executor.execute(new Runnable()
            {
                public void run()
                {
                    m_taskAllocatable.allocate(allocatableTask, replyListener, extra);
                }
            });
        }
    }
}
