package com.garlavo.savanna.common.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of idle pooled objects (e.g. connections) that remembers when each
 * one was added: the eldest or the latest can be taken out, and those idle
 * longer than the expire time collected. Its methods are synchronized.
 */
public class PoolSet extends AbstractSet
{
    /**
     * Insertion order keeps the eldest entry first. removeEldest and removeExpired both rely on
     * this.
     */
    private Map m_added = new LinkedHashMap(); // object -> time added, eldest first
    private long m_expireTime;

    /**
     * @param expireTime idle time in seconds after which an object expires;
     *            0 for never
     */
    public PoolSet(long expireTime)
    {
        m_expireTime = expireTime;
    }

    public synchronized void setExpireTime(long expireTime)
    {
        m_expireTime = expireTime;
    }

    public synchronized boolean add(Object obj)
    {
        // Removing first moves a re-added object to the end with a fresh time, because put alone
        // keeps its old place in a LinkedHashMap. It returns false when the object was already
        // there.
        boolean added = m_added.remove(obj) == null;
        m_added.put(obj, new Long(System.currentTimeMillis()));
        return added;
    }

    public synchronized boolean remove(Object obj)
    {
        return m_added.remove(obj) != null;
    }

    public synchronized boolean contains(Object obj)
    {
        return m_added.containsKey(obj);
    }

    public synchronized int size()
    {
        return m_added.size();
    }

    public synchronized void clear()
    {
        m_added.clear();
    }

    public synchronized Iterator iterator()
    {
        return m_added.keySet().iterator();
    }

    /**
     * Takes out the object added first.
     * @return the object, or <code>null</code> if the set is empty
     */
    public synchronized Object removeEldest()
    {
        if (m_added.isEmpty())
            return null;
        Object obj = m_added.keySet().iterator().next();
        m_added.remove(obj);
        return obj;
    }

    /**
     * Takes out the object added last.
     * @return the object, or <code>null</code> if the set is empty
     */
    public synchronized Object removeLatest()
    {
        Object obj = null;
        // LinkedHashMap gives no direct access to its last entry, so every key is walked to reach
        // it.
        for (Iterator i = m_added.keySet().iterator(); i.hasNext();)
            obj = i.next();
        if (obj != null)
            m_added.remove(obj);
        return obj;
    }

    /**
     * Moves the objects idle longer than the expire time into a list.
     */
    public synchronized void removeExpired(List expired)
    {
        // A zero or negative expire time means nothing ever expires.
        if (m_expireTime <= 0)
            return;
        // Seconds are turned into milliseconds. With an expire time of 60, anything added 60000 ms
        // or more before now expires.
        long oldest = System.currentTimeMillis() - m_expireTime * 1000;
        for (Iterator i = m_added.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            // Entries are in the order they were added, so the first newer one ends the scan.
            if (((Long) entry.getValue()).longValue() > oldest)
                break; // the others were added later
            expired.add(entry.getKey());
            // Removing through the iterator keeps the iteration valid.
            i.remove();
        }
    }
}
