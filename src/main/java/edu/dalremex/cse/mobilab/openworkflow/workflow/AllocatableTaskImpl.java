/*
 * Value object that pairs a Task with where and when it runs: a time period, a location, an
 * optional host id, and the workflow and task instance it belongs to, plus input and output maps
 * from execution data names to parameter names. The constructor checks its arguments and copies
 * both maps into unmodifiable insertion-ordered maps, so later changes to the caller's maps do not
 * reach this object. Condition, relation, binding and junction queries are forwarded to the
 * wrapped Task, while the placement fields are returned directly. Equality and hashing cover all
 * eight fields.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriod;
import edu.dalremex.cse.mobilab.openworkflow.util.ListSet;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AllocatableTaskImpl implements AllocatableTask, Serializable
{
    private final WorkflowId                 m_workflowId;
    private final TaskInstanceId             m_taskInstanceId;
    private final Task                       m_task;
    private final TimePeriod                 m_timePeriod;
    private final Location                   m_location;
    /**
     * The only field allowed to be null; equals, hashCode and toString each handle the null case
     * separately.
     */
    private final HostId                     m_hostId;
    private final Map<ExecutionDataName, ParameterName> m_inputSubscriptionNameToParameterNameMap;
    private final Map<ExecutionDataName, ParameterName> m_outputSubscriptionNameToParameterNameMap;

    public AllocatableTaskImpl(
        WorkflowId                 workflowId,
        TaskInstanceId             taskInstanceId,
        Task                       task,
        TimePeriod                 timePeriod,
        Location                   location,
        HostId                     hostId,
        Map<ExecutionDataName, ParameterName> inputSubscriptionNameToParameterNameMap,
        Map<ExecutionDataName, ParameterName> outputSubscriptionNameToParameterNameMap
    )
    {
        // Every argument except hostId must be non-null; a missing host id is accepted.
        Require.neqNull( workflowId,                      "workflowId" );
        Require.neqNull( taskInstanceId,                  "taskInstanceId" );
        Require.neqNull( task,                            "task" );
        Require.neqNull( timePeriod,                      "timePeriod" );
        Require.neqNull( location,                        "location" );
        Require.neqNull( inputSubscriptionNameToParameterNameMap,
                                                     "inputSubscriptionNameToParameterNameMap" );
        Require.neqNull( outputSubscriptionNameToParameterNameMap,
                                                    "outputSubscriptionNameToParameterNameMap" );
        // Null keys and null values are rejected in both maps, so any key present in the stored
        // copies maps to a non-null value.
        Require.eqFalse( inputSubscriptionNameToParameterNameMap.keySet().contains( null ),
                                             "inputSubscriptionNameToParameterNameMap.keySet().contains(null)" );
        Require.eqFalse( inputSubscriptionNameToParameterNameMap.values().contains( null ),
                                             "inputSubscriptionNameToParameterNameMap.values().contains(null)" );
        Require.eqFalse( outputSubscriptionNameToParameterNameMap.keySet().contains( null ),
                                            "outputSubscriptionNameToParameterNameMap.keySet().contains(null)" );
        Require.eqFalse( outputSubscriptionNameToParameterNameMap.values().contains( null ),
                                            "outputSubscriptionNameToParameterNameMap.values().contains(null)" );

        m_workflowId                      = workflowId;
        m_taskInstanceId                  = taskInstanceId;
        m_task                            = task;
        m_timePeriod                      = timePeriod;
        m_location                        = location;
        m_hostId                          = hostId;
        // The LinkedHashMap copy keeps the caller's iteration order and detaches this object from
        // later changes to the caller's map; the unmodifiable wrapper makes the getters' results
        // read-only.
        m_inputSubscriptionNameToParameterNameMap
            = Collections.unmodifiableMap(
                new LinkedHashMap<ExecutionDataName, ParameterName>( inputSubscriptionNameToParameterNameMap )
              );
        m_outputSubscriptionNameToParameterNameMap
            = Collections.unmodifiableMap(
                new LinkedHashMap<ExecutionDataName, ParameterName>( outputSubscriptionNameToParameterNameMap )
              );
    }

    /**
     * Forwarded unchanged to the wrapped task; time period, location and host id play no part in
     * contract, conditions, relations, binding or junction.
     */
    public Condition getContract()
    {
        return m_task.getContract();
    }

    public ListSet<Condition> getPreconditions()
    {
        return m_task.getPreconditions();
    }

    public ListSet<Condition> getPostconditions()
    {
        return m_task.getPostconditions();
    }

    public Set<Relation<TaskLocalVariableId>> getRelations()
    {
        return m_task.getRelations();
    }

    /**
     * The binding comes from the wrapped task alone; this object's time, place and host are not
     * consulted.
     */
    public Binding calculateBindingTo( Task subordinantTask )
    {
        return m_task.calculateBindingTo( subordinantTask );
    }

    public Junction getJunction()
    {
        return m_task.getJunction();
    }

    public Location getLocation()
    {
        return m_location;
    }

    public HostId getHostId()
    {
        return m_hostId;
    }

    public TimePeriod getTimePeriod()
    {
        return m_timePeriod;
    }

    public WorkflowId getWorkflowId()
    {
        return m_workflowId;
    }

    public TaskInstanceId getTaskInstanceId()
    {
        return m_taskInstanceId;
    }

    /**
     * Callers receive the read-only copy, so an attempt to modify it throws
     * UnsupportedOperationException.
     */
    public Map<ExecutionDataName, ParameterName> getInputSubscriptionNameToParameterNameMap()
    {
        return m_inputSubscriptionNameToParameterNameMap;
    }

    public Map<ExecutionDataName, ParameterName> getOutputSubscriptionNameToParameterNameMap()
    {
        return m_outputSubscriptionNameToParameterNameMap;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal to an
     * AllocatableTaskImpl. A null host id equals only another null host id, and Map equality
     * ignores iteration order, so two tasks whose maps hold the same entries in different orders
     * are equal.
     */
    @Override
    public boolean equals( Object that )
    {
        if ( this == that )
        {
            return true;
        }
        else if ( ( null == that ) || ( this.getClass() != that.getClass() ) )
        {
            return false;
        }
        else
        {
            AllocatableTaskImpl allocatableTask = (AllocatableTaskImpl)that;

            if ( m_hostId != null ? !m_hostId.equals( allocatableTask.m_hostId ) : allocatableTask.m_hostId != null )
            {
                return false;
            }
            if ( !m_inputSubscriptionNameToParameterNameMap.equals( allocatableTask.m_inputSubscriptionNameToParameterNameMap ) )
            {
                return false;
            }
            if ( !m_location.equals( allocatableTask.m_location ) )
            {
                return false;
            }
            if ( !m_outputSubscriptionNameToParameterNameMap.equals( allocatableTask.m_outputSubscriptionNameToParameterNameMap ) )
            {
                return false;
            }
            if ( !m_task.equals( allocatableTask.m_task ) )
            {
                return false;
            }
            if ( !m_taskInstanceId.equals( allocatableTask.m_taskInstanceId ) )
            {
                return false;
            }
            if ( !m_timePeriod.equals( allocatableTask.m_timePeriod ) )
            {
                return false;
            }
            if ( !m_workflowId.equals( allocatableTask.m_workflowId ) )
            {
                return false;
            }

            return true;
        }
    }

    /**
     * Uses the same eight fields as equals, folded as 31 * result + field hash, so equal objects
     * hash alike; a null host id contributes 0.
     */
    @Override
    public int hashCode()
    {
        int result;
        result = m_workflowId.hashCode();
        result = 31 * result + m_taskInstanceId.hashCode();
        result = 31 * result + m_task.hashCode();
        result = 31 * result + m_timePeriod.hashCode();
        result = 31 * result + m_location.hashCode();
        result = 31 * result + ( m_hostId != null ? m_hostId.hashCode() : 0 );
        result = 31 * result + m_inputSubscriptionNameToParameterNameMap.hashCode();
        result = 31 * result + m_outputSubscriptionNameToParameterNameMap.hashCode();
        return result;
    }

    /**
     * The host id entry is left out entirely when there is no host id, and the task is shown in
     * its compact form.
     */
    @Override
    public String toString()
    {
        return "{AllocatableTask " + m_task.toCompactString() +
               " timePeriod:" + m_timePeriod +
               " location:" + m_location +
               ( null == m_hostId ? "" : " hostId:" + m_hostId ) +
               " workflowId:" + m_workflowId +
               " taskInstanceId:" + m_taskInstanceId +
               " inputs:" + m_inputSubscriptionNameToParameterNameMap +
               " outputs:" + m_outputSubscriptionNameToParameterNameMap +
               "}";
    }

    /**
     * Here the compact form is the full toString output.
     */
    public String toCompactString()
    {
        return toString();
    }
}
