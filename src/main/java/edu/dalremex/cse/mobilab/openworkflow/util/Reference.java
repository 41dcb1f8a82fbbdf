package edu.dalremex.cse.mobilab.openworkflow.util;

/**
 * A mutable holder, so that an inner class or a callee can set a value the caller reads.
 */
public class Reference<T>
{
    private T m_value;

    public Reference()
    {
    }

    public Reference(T value)
    {
        m_value = value;
    }

    public T getValue()
    {
        return m_value;
    }

    public void setValue(T value)
    {
        m_value = value;
    }
}
