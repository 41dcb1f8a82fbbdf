package edu.dalremex.cse.mobilab.openworkflow.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CollectionUtil
{

    /** A set of the elements in array order. */
    @SafeVarargs
    public static <T> Set<T> setFromArray(T... elements)
    {
        return new LinkedHashSet<T>(Arrays.asList(elements));
    }

    @SafeVarargs
    public static <T> List<T> listFromArray(T... elements)
    {
        return new ArrayList<T>(Arrays.asList(elements));
    }

    /** keysAndValues alternates keys and values; each is checked against its class. */
    public static <K, V> Map<K, V> mapFromArray(Class<K> keyClass, Class<V> valueClass, Object... keysAndValues)
    {
        Map<K, V> map = newSizedLinkedHashMap(keysAndValues.length / 2);
        for (int nIndex = 0; nIndex < keysAndValues.length; nIndex += 2)
            map.put(keyClass.cast(keysAndValues[nIndex]), valueClass.cast(keysAndValues[nIndex + 1]));
        return map;
    }

    /** Capacity for nSize entries at the default load factor, without rehashing. */
    private static int capacityFor(int nSize)
    {
        return nSize * 4 / 3 + 1;
    }

    public static <K, V> HashMap<K, V> newSizedHashMap(int nSize)
    {
        return new HashMap<K, V>(capacityFor(nSize));
    }

    public static <K, V> LinkedHashMap<K, V> newSizedLinkedHashMap(int nSize)
    {
        return new LinkedHashMap<K, V>(capacityFor(nSize));
    }

    public static <T> LinkedHashSet<T> newSizedLinkedHashSet(int nSize)
    {
        return new LinkedHashSet<T>(capacityFor(nSize));
    }

    /** Shuffles in place; the same seed gives the same permutation. */
    public static <T> void shuffle(T[] array, Random random)
    {
        Collections.shuffle(Arrays.asList(array), random);
    }

    /** The elements' strings, sorted, written as [a, b]. */
    public static String formatCollectionStringSorted(Collection<?> collection)
    {
        List<String> strings = new ArrayList<String>(collection.size());
        for (Object element : collection)
            strings.add(String.valueOf(element));
        Collections.sort(strings);
        return strings.toString();
    }

    public static String formatSetStringSorted(Set<?> set)
    {
        return formatCollectionStringSorted(set);
    }

}
