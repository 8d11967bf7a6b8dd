package com.garlavo.savanna.common.cache;

/**
 * A named cache of objects by key.
 */
public interface Cache
{
    public String getName();

    /**
     * @return the cached object, or <code>null</code> if there is none
     */
    public Object get(Object key);

    /**
     * Returns the object the key held before, or null.
     */
    public Object put(Object key, Object obj);

    public Object remove(Object key);

    public boolean containsKey(Object key);

    public void clear();

    /**
     * @return the number of cached objects
     */
    public int getSize();

    /**
     * @return the most objects the cache holds; -1 for no limit
     */
    public int getCapacity();

    /**
     * Counted by get: a found object is a hit, a null is a miss.
     */
    public long getHitCount();

    public long getMissCount();

    /**
     * @return <code>true</code> if the cache is held by this process alone
     */
    public boolean isLocal();
}
