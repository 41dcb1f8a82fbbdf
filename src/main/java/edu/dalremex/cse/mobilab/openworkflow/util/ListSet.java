/*
 * Combines the List and Set interfaces into one type for ordered collections meant to hold
 * distinct elements. It also supplies an adapter that presents an existing List through that type.
 * The adapter holds the given list by reference and forwards every operation to it, so changes
 * made through either one are seen by both.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Spliterator;

public interface ListSet<T> extends List<T>, Set<T>
{
    /**
     * List and Set each provide a default spliterator, so this interface must choose one; it takes
     * the List version, which reports its elements as ordered.
     */
    @Override
    default Spliterator<T> spliterator()
    { return List.super.spliterator(); }

    public static class Adapter<T> implements ListSet<T>, Serializable
    {
        public Adapter(List<T> list)
        { m_list=list; }

        public int size()
        { return m_list.size(); }

        public boolean isEmpty()
        { return m_list.isEmpty(); }

        public boolean contains(Object o)
        { return m_list.contains(o); }

        public Iterator<T> iterator()
        { return m_list.iterator(); }

        public Object[] toArray()
        { return m_list.toArray(); }

        /**
         * The method's own T hides the class's T, so, as in List.toArray, the array type is
         * independent of the element type.
         */
        @SuppressWarnings("unchecked")
		public <T> T[] toArray(T[] array)
        { return m_list.toArray(array); }

        public boolean add(T t)
        { return m_list.add(t); }

        public boolean remove(Object o)
        { return m_list.remove(o); }

        public boolean containsAll(Collection<?> collection)
        { return m_list.containsAll(collection); }

        public boolean addAll(Collection<? extends T> c)
        { return m_list.addAll(c); }

        public boolean addAll(int index, Collection<? extends T> c)
        { return m_list.addAll(index,c); }

        public boolean removeAll(Collection<?> c)
        { return m_list.removeAll(c); }

        public boolean retainAll(Collection<?> c)
        { return m_list.retainAll(c); }

        public void clear()
        { m_list.clear(); }

        /**
         * Equal only to another Adapter whose wrapped list is equal, so an Adapter never equals a
         * plain List or Set holding the same elements.
         */
        public boolean equals(Object that)
        {
            if(this==that)
                return true;
            if(null==that || getClass()!=that.getClass())
                return false;

            Adapter<?> adapter=(Adapter<?>)that;
            if(!m_list.equals(adapter.m_list))
                return false;

            return true;
        }

        /**
         * Hashes the wrapped list, so adapters that are equal also have equal hashes.
         */
        public int hashCode()
        { return m_list.hashCode(); }

        public String toString()
        { return m_list.toString(); }

        public T get(int index)
        { return m_list.get(index); }

        public T set(int index, T element)
        { return m_list.set(index,element); }

        public void add(int index, T element)
        { m_list.add(index,element); }

        public T remove(int index)
        { return m_list.remove(index); }

        public int indexOf(Object o)
        { return m_list.indexOf(o); }

        public int lastIndexOf(Object o)
        { return m_list.lastIndexOf(o); }

        public ListIterator<T> listIterator()
        { return m_list.listIterator(); }

        public ListIterator<T> listIterator(int index)
        { return m_list.listIterator(index); }

        public List<T> subList(int fromIndex, int toIndex)
        { return m_list.subList(fromIndex,toIndex); }

        private final List<T> m_list;
    }
}
