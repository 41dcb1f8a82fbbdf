/*
 * Declares a typed key-value store where each Key<T> fixes the type of the value kept under it, so
 * get and put return T without casts at call sites. Implementations also expose the object that
 * guards their state, so callers and nested stores can share one lock.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

public interface Context {

    interface Key<T>
    {
    }

    interface AutoGenKey<T> extends Key<T>
    {
        public T create();
    }

    class SimpleKey<T> implements Key<T>
    {
    }

    class IntegerKey<T> implements Key<T>
    {
        public IntegerKey(int nId)
        {
            m_nId=nId;
        }
        public int getId()
        { return m_nId; }
        private final int m_nId;
    }

    class StringKey<T> implements Key<T>, Comparable<StringKey<T>>
    {
        public StringKey(String sId)
        {
            m_sId=sId;
        }
        /**
         * Orders keys by their id strings alone.
         */
        public int compareTo(StringKey<T> that) { return m_sId.compareTo(that.m_sId); }
        private final String m_sId;
    }

    @SuppressWarnings("unchecked")
    <T> T get(Key<T> key);

    @SuppressWarnings("unchecked")
    <T> T getRequired(Key<T> key);
    
    @SuppressWarnings("unchecked")
    <T> T put(Key<T> key, T value);

    @SuppressWarnings("unchecked")
    <T> void putNew(Key<T> key, T value);
    
    Object getSyncObject();
}
