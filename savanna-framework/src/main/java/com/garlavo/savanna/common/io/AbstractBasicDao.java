package com.garlavo.savanna.common.io;

import java.util.Map;

/**
 * Base of the DAOs: the finders and queries of {@link BasicDao} are handed
 * to {@link #find(Class, Object, boolean)} and
 * {@link #doQuery(Class, String, Object, long, long)} of the subclass.
 */
public abstract class AbstractBasicDao implements BasicDao
{
    /**
     * Checks if the specified type is stored by this DAO.
     */
    public abstract boolean isPersistenceCapable(Class clazz);

    public abstract Object create(Object obj);

    public abstract Object update(Object obj);

    public abstract void delete(Object obj);

    /**
     * Finds an object by type and primary key.
     * @param lock whether the object is locked for update
     * @return the object, or <code>null</code> if there is none
     */
    protected abstract Object find(Class clazz, Object id, boolean lock);

    /**
     * Runs a query.
     * @param name name of the query; <code>null</code> for all the objects
     *            of the type
     * @param args <code>Object[]</code> of positional or <code>Map</code> of
     *            named arguments, or <code>null</code>
     * @param max maximum number of objects; <code>Long.MAX_VALUE</code> for
     *            all of them
     */
    protected abstract RecordSet doQuery(Class clazz, String name, Object args, long start, long max);

    /**
     * Deletes the object of the given type and key, if there is one.
     */
    public void delete(Class clazz, Object id)
    {
        // Finds without a lock, then deletes through the subclass; a missing object is not an
        // error.
        Object obj = find(clazz, id, false);
        if (obj != null)
            delete(obj);
    }

    public Object find(Class clazz, Object id)
    {
        // Never locks; the locking variant is protected, for subclasses.
        return find(clazz, id, false);
    }

    public RecordSet query(Class clazz, String name)
    {
        // Start 0 and Long.MAX_VALUE ask doQuery for all the results.
        return doQuery(clazz, name, null, 0, Long.MAX_VALUE);
    }

    public RecordSet query(Class clazz, String name, Object[] args)
    {
        return doQuery(clazz, name, args, 0, Long.MAX_VALUE);
    }

    public RecordSet query(Class clazz, String name, Map args)
    {
        return doQuery(clazz, name, args, 0, Long.MAX_VALUE);
    }

    public RecordSet query(Class clazz, String name, Object[] args, long start, long max)
    {
        return doQuery(clazz, name, args, start, max);
    }

    public RecordSet query(Class clazz, long start, long max)
    {
        // A null name asks doQuery for all the objects of the type, here a page of them.
        return doQuery(clazz, null, null, start, max);
    }

    /**
     * Nothing to write by default.
     */
    public void flush()
    {
    }
}
