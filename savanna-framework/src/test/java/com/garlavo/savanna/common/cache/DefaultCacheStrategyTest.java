/*
 * Checks caches that DefaultCacheStrategy builds from a prototype bean in a Spring bean file, the
 * Hibernate cache provider built on them, the region name given to a data source, and an LRUCache
 * with no capacity limit. The first test creates the Spring bean manager before any cache and
 * closes it in finally.
 */
package com.garlavo.savanna.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.support.ehcache.EhCache;
import com.garlavo.savanna.support.hibernate.HibernateCacheProvider;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Test;

public class DefaultCacheStrategyTest
{
    /** EhCaches made per region from a prototype bean, also through HibernateCacheProvider */
    @Test
    public void makesNamedCachesFromPrototypeBean()
    {
        SpringBeanManager bm = new SpringBeanManager(new String[] {getClass().getResource("/beans/cache-beans.xml").toString()});
        try
        {
            DefaultCacheStrategy strategy = new DefaultCacheStrategy();
            Cache c1 = strategy.createCache("region1", "prototypeCache.test");
            Cache c2 = strategy.createCache("region2", "prototypeCache.test");
            assertNotSame(c1, c2);
            assertTrue(c1 instanceof EhCache);
            assertEquals("region1", c1.getName());
            // put returns the previous value: null for a new key, then v when replaced by v2.
            assertNull(c1.put("k", "v"));
            assertEquals("v", c1.put("k", "v2"));
            c1.put("k2", "x");
            assertEquals("v2", c1.get("k"));
            // Caches of different regions keep separate entries.
            assertNull(c2.get("k"));
            assertEquals("x", c1.remove("k2"));
            // After k2 is removed, only k remains, so the size is 1.
            assertEquals(1, c1.getSize());
            assertFalse(c1.containsKey("k2"));

            Properties props = new Properties();
            props.setProperty("hibernate.cache.region_prefix", "test");
            org.hibernate.cache.Cache hc = new HibernateCacheProvider().buildCache("test.Order", props);
            hc.put("id", "order");
            assertEquals("order", hc.get("id"));
            // The region name reported is test.Order, the name passed, even with region_prefix set
            // to test.
            assertEquals("test.Order", hc.getRegionName());

            // The region expected for the data source bean is the string dataSource.
            assertEquals("dataSource", DefaultCacheStrategy.getCacheRegion((DataSource) bm.getBean("dataSource")));
        }
        finally
        {
            bm.close();
        }
    }

    /** an LRUCache of capacity -1 has no limit */
    @Test
    public void lruCacheOfNoLimitKeepsItsObjects()
    {
        LRUCache cache = new LRUCache();
        // A capacity of -1 sets no limit, so both entries stay and the size is 2.
        cache.setCapacity(-1);
        cache.put("k", "v");
        cache.put("k2", "v2");
        assertEquals("v", cache.get("k"));
        assertEquals(2, cache.getSize());
    }
}
