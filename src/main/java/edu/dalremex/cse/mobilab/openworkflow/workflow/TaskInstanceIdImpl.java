/*
 * Identifies a task instance by a non-empty string, and equality, hashing and toString all use
 * that string alone.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

public class TaskInstanceIdImpl implements TaskInstanceId, Serializable
{
    private final String m_sId;

    public TaskInstanceIdImpl(String sId)
    {
        // Rejects an empty id at construction, so every instance holds a non-empty string.
        Require.nonempty(sId, "sId");
        m_sId = sId;
    }

    @Override
    public boolean equals(Object that)
    {
        if(this == that) return true;
        if(that == null || getClass() != that.getClass()) return false;
        TaskInstanceIdImpl workflowId = (TaskInstanceIdImpl) that;
        if(!m_sId.equals(workflowId.m_sId)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return m_sId.hashCode();
    }

    @Override
    public String toString()
    {
        // Returns the raw id with nothing added.
        return m_sId;
    }
}
