/*
 * Wraps an Ehcache cache behind the framework's cache abstraction, creating or reusing a named
 * cache on first use. One CacheManager, made once when the class loads, is shared by every
 * instance, and each instance holds the Cache it gets from it. The setters only shape a cache that
 * this instance builds itself, so they must run before the first get, put or other access. A cache
 * already registered under the same name is reused with its own settings. Most operations swallow
 * failures and return null, false or 0, so callers cannot tell an error from a miss.
 */
package com.garlavo.savanna.support.ehcache;

import com.garlavo.savanna.common.cache.AbstractCache;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.io.Serializable;
import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;
import net.sf.ehcache.event.CacheEventListener;

/**
 * This is an adaptor class for the EhCache implementations.
 */
public class EhCache extends AbstractCache {
    /**
     * Shared by all instances; if creation fails, the error is only logged and the field stays
     * null.
     */
    private static CacheManager m_factory;

    private Cache m_cache;
    /**
     * Defaults used when this instance builds the cache: up to 10000 entries in memory, each
     * expiring after 300 seconds of life or idleness.
     */
    private int m_maxElementsInMemory = 10000;
    private boolean m_overflowToDisk = false;
    private boolean m_eternal = false;
    private long m_timeToLiveSeconds = 300L;
    private long m_timeToIdleSeconds = 300L;
    private boolean m_diskPersistent = false;
    private long m_diskExpiryThreadIntervalSeconds = 120L;
    private Properties properties;

    static {
        try {
            m_factory = CacheManager.create();
        } catch (Throwable th) {
            Logger.getInstance(EhCache.class).fatal(th);
        }
    }

    /**
     * Uses one value for both limits, so setExpiryTime(60) drops an entry 60 seconds after it is
     * stored or 60 seconds after its last access, whichever comes first.
     */
    public void setExpiryTime(long time) {
        setTimeToLiveSeconds(time);
        setTimeToIdleSeconds(time);
    }

    public int getCapacity() {
        return m_maxElementsInMemory;
    }

    public void setDiskExpiryThreadIntervalSeconds(long diskExpiryThreadIntervalSeconds) {
        m_diskExpiryThreadIntervalSeconds = diskExpiryThreadIntervalSeconds;
    }

    public void setDiskPersistent(boolean diskPersistent) {
        m_diskPersistent = diskPersistent;
    }

    public void setEternal(boolean eternal) {
        m_eternal = eternal;
    }

    public void setMaxElementsInMemory(int maxElementsInMemory) {
        m_maxElementsInMemory = maxElementsInMemory;
    }

    public void setOverflowToDisk(boolean overflowToDisk) {
        m_overflowToDisk = overflowToDisk;
    }

    public void setTimeToIdleSeconds(long timeToIdleSeconds) {
        m_timeToIdleSeconds = timeToIdleSeconds;
    }

    public void setTimeToLiveSeconds(long timeToLiveSeconds) {
        m_timeToLiveSeconds = timeToLiveSeconds;
    }

    /**
     * Synchronized so that concurrent first calls build and register the cache only once; later
     * calls return the held instance.
     */
    private synchronized Cache getCache() {
        if (m_cache == null) {
            // A cache the manager already knows under this name wins over the settings held here.
            m_cache = m_factory.getCache(getName());

            if (m_cache != null) {
                return m_cache;
            }

            try {
                CacheEventListener lsnr = null;
                if (isDistributed()) {

                    if (properties == null) {
                        properties = new Properties();
                        properties.put("replicateAsynchronously", "true");
                        properties.put("replicatePuts", "true");
                        properties.put("replicateUpdates", "true");
                        properties.put("replicateUpdatesViaCopy", "true");
                        properties.put("replicateRemovals", "true");
                    }

                    // The replicator becomes an event listener that forwards puts, updates (as
                    // copies) and removals asynchronously to peers over RMI.
                    RMICacheReplicatorFactory ef = new RMICacheReplicatorFactory();
                    lsnr = ef.createCacheEventListener(properties);
                }

                m_cache = new Cache(getName(),
                    m_maxElementsInMemory,
                    null,
                    m_overflowToDisk,
                    null,
                    m_eternal,
                    m_timeToLiveSeconds,
                    m_timeToIdleSeconds,
                    m_diskPersistent,
                    m_diskExpiryThreadIntervalSeconds,
                    null);
                // the replicator registered with the cache's own listeners, which refer to the cache
                if (lsnr != null)
                    m_cache.getCacheEventNotificationService().registerListener(lsnr);
                // Registering with the manager lets other instances that use the same name find
                // and share this cache.
                m_factory.addCache(m_cache);
            } catch (Throwable th) {
                // Any failure while building is rethrown unchecked; most callers below catch it.
                throw new NestedRuntimeException(th);
            }
        }
        return m_cache;
    }

    public Object get(Object key) {
        try {
            // Keys must be Serializable; a key that is not makes the cast fail, which is caught
            // and reported as a miss.
            Element v = getCache().get((Serializable)key);
            return (v == null)? null : v.getValue();
        } catch (Throwable th) {
            return null;
        }
    }

    public Object put(Object key, Object obj) {
        Element v = null;
        try {
            // getQuiet reads the previous value without counting a hit or a miss.
            v = getCache().getQuiet((Serializable)key);
        } catch (Throwable th) {
            // ignored: the put below still runs if the cache exists
        }

        // Reads the field rather than calling getCache again, so a failed build skips the put
        // instead of throwing.
        Cache c = m_cache;
        if (c != null) {
            c.put(new Element((Serializable)key, (Serializable)obj));
        }
        return (v == null)? null : v.getValue();
    }

    public void clear() {
        try {
            getCache().removeAll();
        } catch (Throwable th) {
            // ignored
        }
    }

    public boolean containsKey(Object key) {
        try {
            Element v = getCache().getQuiet((Serializable)key);
            return (v == null)? false : true;
        } catch (Throwable th) {
            return false;
        }
    }

    public Object remove(Object key) {
        try {
            Element o = getCache().getQuiet((Serializable)key);
            m_cache.remove((Serializable)key);
            return (o == null)? null : o.getValue();
        } catch (Throwable th) {
            return null;
        }
    }

    public int getSize() {
        try {
            return getCache().getSize();
        } catch (Throwable th) {
            return 0;
        }
    }

    /**
     * Unlike the methods above, this method and the two after it let errors from building the
     * cache reach the caller.
     */
    public long getHitCount() {
        return getCache().getHitCount();
    }

    public long getMissCount() {
        Cache c = getCache();
        // Counts both kinds of miss, e.g. 3 expired plus 5 not found gives 8.
        return c.getMissCountExpired() + c.getMissCountNotFound();
    }

    public boolean isLocal() {
        return !isDistributed();
    }

    public String toString() {
        return getCache().toString();
    }
}
