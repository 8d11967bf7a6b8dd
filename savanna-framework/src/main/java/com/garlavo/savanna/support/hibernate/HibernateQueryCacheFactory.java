/*
 * Supplies Hibernate with query caches by building a HibernateQueryCache for each requested region
 * from the given settings, properties and timestamps cache.
 */
package com.garlavo.savanna.support.hibernate;

import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.cache.QueryCache;
import org.hibernate.cache.QueryCacheFactory;
import org.hibernate.cache.UpdateTimestampsCache;
import org.hibernate.cfg.Settings;

public class HibernateQueryCacheFactory implements QueryCacheFactory {
	
	public QueryCache getQueryCache(String regionName, UpdateTimestampsCache updateTimestampsCache,
			Settings settings, Properties props)
			throws HibernateException {
		// The arguments are passed in a different order than received: settings and properties
		// first, then the timestamps cache, and the region name last.
		return new HibernateQueryCache(settings, props, updateTimestampsCache, regionName);
	}

}
