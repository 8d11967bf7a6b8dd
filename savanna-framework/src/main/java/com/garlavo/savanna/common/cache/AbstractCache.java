package com.garlavo.savanna.common.cache;

import com.garlavo.savanna.common.bean.BeanNameAware;

/**
 * Base of the caches: the name (by default the name of the cache's bean) and
 * whether the cache is shared with other processes.
 */
public abstract class AbstractCache implements Cache, BeanNameAware
{
    private String  m_name;
    private boolean m_distributed;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * The bean name names the cache unless a name was set.
     */
    public void setBeanName(String name)
    {
        // Keeps a name set earlier; SimpleBeanManager hands over the bean name before it sets
        // properties.
        if (m_name == null)
            m_name = name;
    }

    public boolean isDistributed()
    {
        return m_distributed;
    }

    public void setDistributed(boolean distributed)
    {
        m_distributed = distributed;
    }

    /**
     * Puts several objects.
     * @param keyVals pairs of key and object
     */
    public void put(Object[][] keyVals)
    {
        // Each row needs a key at index 0 and the object at index 1; a shorter row throws
        // ArrayIndexOutOfBoundsException.
        for (int n = 0; n < keyVals.length; n++)
            put(keyVals[n][0], keyVals[n][1]);
    }
}
