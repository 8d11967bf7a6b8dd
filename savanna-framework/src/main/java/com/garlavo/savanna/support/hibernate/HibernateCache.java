/*
 * Adapts a framework cache to Hibernate's Cache interface by forwarding each call to the wrapped
 * cache. read and get, and update and put, reach the same calls, and clear and destroy both just
 * clear the cache. lock and unlock do nothing here.
 */
package com.garlavo.savanna.support.hibernate;

import java.util.Map;

import org.hibernate.cache.Cache;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.Timestamper;

public class HibernateCache implements Cache {
	private com.garlavo.savanna.common.cache.Cache m_cache;

	public HibernateCache(com.garlavo.savanna.common.cache.Cache cache) {
		this.m_cache = cache;
	}

	public Object get(Object key) throws CacheException {
		return m_cache.get(key);
	}

	public void put(Object key, Object value) throws CacheException {
		m_cache.put(key, value);
	}

	public void remove(Object key) throws CacheException {
		m_cache.remove(key);
	}

	public Object read(Object key) throws CacheException {		
		return m_cache.get(key);
	}

	public void update(Object key, Object value) throws CacheException {
		m_cache.put(key, value);
	}

	public void clear() throws CacheException {
		m_cache.clear();
	}

	public void destroy() throws CacheException {
		m_cache.clear();
	}

	public void lock(Object key) throws CacheException {
	}

	public void unlock(Object key) throws CacheException {
	}

	public long nextTimestamp() {
		return Timestamper.next();
	}

	public int getTimeout() {
		// Timeout is in Timestamper units: ONE_MS times 60000 is one minute.
		return Timestamper.ONE_MS * 60000;
	}

	public String getRegionName() {
		return m_cache.getName();
	}

	public long getSizeInMemory() {
		// -1 reports that the memory size is not measured.
		return -1;
	}

	public long getElementCountInMemory() {
		// The wrapped cache's entry count is widened from its own type to long.
		return m_cache.getSize();
	}

	public long getElementCountOnDisk() {
		// Entries are reported as held only in memory, never on disk.
		return 0;
	}

	public Map toMap() {		
		// Callers asking for a map view get UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public String toString() {
		return m_cache.toString();
	}	
}
