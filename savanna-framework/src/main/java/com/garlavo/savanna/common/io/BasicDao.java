package com.garlavo.savanna.common.io;

import java.util.Map;

/**
 * Stores and loads persistent objects. Named queries are defined by the
 * implementation (e.g. Hibernate named queries "&lt;class&gt;.&lt;name&gt;").
 */
public interface BasicDao
{
    public Object create(Object obj);

    public Object update(Object obj);

    public void delete(Object obj);

    /**
     * Deletes by key without the caller loading the object first.
     */
    public void delete(Class clazz, Object id);

    /**
     * @param id the primary key; an <code>Object[]</code> for a key of
     *            several fields
     * @return the object, or <code>null</code> if there is none
     */
    public Object find(Class clazz, Object id);

    /**
     * All objects of the named query.
     */
    public RecordSet query(Class clazz, String name);

    /**
     * Positional arguments for the named query; all results are returned.
     */
    public RecordSet query(Class clazz, String name, Object[] args);

    /**
     * All objects of the named query with named arguments.
     */
    public RecordSet query(Class clazz, String name, Map args);

    /**
     * A page of the named query.
     * @param start index of the first object
     * @param max maximum number of objects
     */
    public RecordSet query(Class clazz, String name, Object[] args, long start, long max);

    /**
     * A page of all the objects of the type.
     */
    public RecordSet query(Class clazz, long start, long max);

    /**
     * Writes pending changes to the store.
     */
    public void flush();
}
