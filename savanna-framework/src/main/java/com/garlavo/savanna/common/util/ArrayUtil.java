package com.garlavo.savanna.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for arrays of any component type.
 */
public class ArrayUtil
{
    /**
     * Whether two arrays (of objects or primitives) hold equal elements.
     */
    public static boolean equals(Object a, Object b)
    {
        // Wrapping both in one-element arrays lets deepEquals compare primitive arrays, nested
        // arrays and plain objects alike; two nulls are equal.
        return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
    }

    public static boolean contains(Object[] array, Object value)
    {
        return array != null && Arrays.asList(array).contains(value);
    }

    /**
     * Adds the elements of an array to a collection.
     */
    public static void addAll(Collection col, Object array)
    {
        // Throws IllegalArgumentException if array is not an array.
        int len = Array.getLength(array);
        for (int n = 0; n < len; n++)
        {
            col.add(Array.get(array, n));
        }
    }

    /**
     * Copies a collection into the given array and returns the array.
     */
    public static Object copy(Object array, Collection col)
    {
        int n = 0;
        for (java.util.Iterator it = col.iterator(); it.hasNext(); n++)
        {
            // The array must be at least as long as the collection, with a component type that
            // accepts every element.
            Array.set(array, n, it.next());
        }
        return array;
    }

    /**
     * The elements of a list as an array of the given component type.
     */
    public static <E> E[] toArray(Class<E> clazz, List<E> list)
    {
        return toArray(clazz, (Collection<E>) list);
    }

    public static <E> E[] toArray(Class<E> clazz, Collection<E> col)
    {
        // Sized exactly, so toArray fills and returns this new array.
        return col.toArray((E[]) Array.newInstance(clazz, col.size()));
    }
}
