/*
 * Serves as Hibernate's cache provider, building each region's cache through the inherited
 * createCache and wrapping it in HibernateCache.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.cache.DefaultCacheStrategy;
import com.garlavo.savanna.common.util.Config;

import java.util.Properties;

import org.hibernate.cache.Cache;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.CacheProvider;
import org.hibernate.cache.Timestamper;

public class HibernateCacheProvider extends DefaultCacheStrategy
		implements CacheProvider {

	public Cache buildCache(String regionName, Properties properties)
			throws CacheException {
		// With region prefix "app" the prototype is "prototypeCache.app"; with no prefix property
		// the result is "prototypeCache.null".
		String prototype = "prototypeCache."
        		+ properties.getProperty("hibernate.cache.region_prefix");
		return new HibernateCache(createCache(regionName, prototype));
	}

	public long nextTimestamp() {		
		return Timestamper.next();
	}

	public void start(Properties properties) throws CacheException {		
		// Hibernate calls start before buildCache, so configuration is loaded before any cache is
		// created.
		Config.initialize();
    }

	public void stop() {
	}    
    
    public boolean isMinimalPutsEnabledByDefault() {		
		return true;
	}	
}
