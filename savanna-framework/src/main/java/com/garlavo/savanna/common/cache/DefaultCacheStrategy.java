package com.garlavo.savanna.common.cache;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;

import javax.sql.DataSource;

/**
 * Makes the caches of regions from prototype cache beans of the bean
 * container: each call to {@link #createCache(String, String)} gets a new
 * cache from the prototype bean and names it after the region.
 */
public class DefaultCacheStrategy
{
    /**
     * @param regionName name of the new cache
     * @param prototypeBeanName bean of the cache, of scope prototype
     */
    public Cache createCache(String regionName, String prototypeBeanName)
    {
        // Throws NullPointerException until BeanManagerFactory has a container.
        Cache cache = (Cache) BeanManagerFactory.getBeanManager().getBean(prototypeBeanName);
        // Only an AbstractCache can be renamed; other caches keep their own name.
        if (cache instanceof AbstractCache)
            ((AbstractCache) cache).setName(regionName);
        return cache;
    }

    /**
     * The cache region of a data source: the name of its bean, or
     * <code>null</code> if it is no bean of the container.
     */
    public static String getCacheRegion(DataSource ds)
    {
        BeanManager bm = BeanManagerFactory.getBeanManager();
        if (bm == null || ds == null)
            return null;
        String[] names = bm.getBeanNames(DataSource.class);
        for (int n = 0; n < names.length; n++)
        {
            // Compared by identity with what getBean hands out, so a data source made by a
            // BeanFactory matches its product.
            if (bm.getBean(names[n]) == ds)
                return names[n];
        }
        return null;
    }
}
