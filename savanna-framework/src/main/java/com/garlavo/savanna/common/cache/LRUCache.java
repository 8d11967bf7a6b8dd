/*
 * Keeps objects in an access-ordered LinkedHashMap whose removeEldestEntry hook drops the least
 * recently used entry once a put grows the map past the capacity; the map operations synchronize
 * on the cache instance.
 */
package com.garlavo.savanna.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory cache that drops the least recently used object when it is
 * full.
 */
public class LRUCache extends AbstractCache
{
    private int  m_capacity  = 1000;
    private long m_hitCount;
    private long m_missCount;
    /**
     * The third argument, true, orders entries by access, so get and put move a key to the end and
     * the first entry is the least recently used one.
     */
    private Map  m_map       = new LinkedHashMap(16, 0.75f, true)
    {
        static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            // A negative capacity turns eviction off; with capacity 2, putting a third key makes
            // size 3 > 2, so the eldest entry is dropped.
            return m_capacity >= 0 && size() > m_capacity;
        }
    };

    public int getCapacity()
    {
        return m_capacity;
    }

    public void setCapacity(int capacity)
    {
        // Lowering the capacity evicts nothing until the next put.
        m_capacity = capacity;
    }

    public synchronized Object get(Object key)
    {
        Object obj = m_map.get(key);
        // A key stored with a null value counts as a miss, like an absent key.
        if (obj == null)
            m_missCount++;
        else
            m_hitCount++;
        return obj;
    }

    public synchronized Object put(Object key, Object obj)
    {
        return m_map.put(key, obj);
    }

    public synchronized Object remove(Object key)
    {
        return m_map.remove(key);
    }

    public synchronized boolean containsKey(Object key)
    {
        return m_map.containsKey(key);
    }

    public synchronized void clear()
    {
        m_map.clear();
    }

    public synchronized int getSize()
    {
        return m_map.size();
    }

    public long getHitCount()
    {
        return m_hitCount;
    }

    public long getMissCount()
    {
        return m_missCount;
    }

    public boolean isLocal()
    {
        return true;
    }
}
