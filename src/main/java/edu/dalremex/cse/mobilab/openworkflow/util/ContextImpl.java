/*
 * Implements the typed store with a local hash map over an optional inner context that is only
 * read from. A lookup tries the local map first, then the inner context, and then, for a key that
 * can create its own value, creates that value and caches it locally. Each context in a chain
 * locks on the lock object of the innermost one, so the whole chain shares one monitor.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.HashMap;
import java.util.Map;

public class ContextImpl implements Context
{
    public ContextImpl()
    {
        this(null);
    }

    public ContextImpl(Context context)
    {
        m_innerContext=context;
        m_oStateLock=null==m_innerContext?new Object():m_innerContext.getSyncObject();
    }

    public Object getSyncObject()
    { return m_oStateLock; }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key)
    {
        Require.neqNull(key, "key");
        synchronized(getSyncObject())
        {
            T value=(T)m_map.get(key);
            if(null==value && null!=m_innerContext)
                value=m_innerContext.get(key);
            if(null==value && key instanceof AutoGenKey)
            {
                value=((AutoGenKey<T>)key).create();
                // The created value is stored in this map, not the inner context, so later gets
                // here return the same object.
                m_map.put(key,value);
            }
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getRequired(Key<T> key)
    {
        Require.neqNull(key, "key");
        synchronized(getSyncObject())
        {
            // The monitor is reentrant, so calling get while already holding it does not block.
            T value=get(key);
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T put(Key<T> key, T value)
    {
        Require.neqNull(key, "key");
        synchronized(getSyncObject())
        {
            // Writes only the local map, so a value stored here hides any inner value for the same
            // key.
            T prevValue=(T)m_map.put(key,value);
            return prevValue;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void putNew(Key<T> key, T value)
    {
        Require.neqNull(key, "key");
        Require.neqNull(value, "value");
        synchronized(getSyncObject())
        {
            // The check happens before the put, so on a duplicate key the old value is kept
            // when Require fails.
            T prevValue=(T)m_map.get(key);
            Require.eqNull(prevValue, "prevValue");
            m_map.put(key,value);
        }
    }

    private final Context m_innerContext;
    private final Object m_oStateLock;
    private final Map m_map=new HashMap();
}
