/*
 * Extends Hibernate's StandardQueryCache so cached query results can count as current despite
 * updates to some or all query spaces. Two static settings, shared by every instance and cache
 * region, drive this: a flag that skips timestamp checks entirely, and a set of space names whose
 * updates are ignored. Any spaces left over are still checked by the standard logic.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TextUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.cache.StandardQueryCache;
import org.hibernate.cache.UpdateTimestampsCache;
import org.hibernate.cfg.Settings;

public class HibernateQueryCache extends StandardQueryCache {

	private static Logger log = Logger.getInstance(HibernateQueryCache.class);

	/**
	 * When true, isUpToDate returns true for every query.
	 */
	private static boolean ignoredAllUpdates;

	/**
	 * Stays null until the first non-empty setSpacesIgnoredUpdates call. Names only accumulate and
	 * are never removed.
	 */
	private static Set spacesIgnoredUpdates;

	public HibernateQueryCache(Settings settings, Properties props, UpdateTimestampsCache updateTimestampsCache,
			String regionName) throws HibernateException {
		super(settings, props, updateTimestampsCache, regionName);
	}

	public static void setIgnoredAllUpdates(boolean ignoredAllUpdates) {
		HibernateQueryCache.ignoredAllUpdates = ignoredAllUpdates;
	}

	public static synchronized void setSpacesIgnoredUpdates(String spaces) {
		if (!TextUtil.isEmpty(spaces)) {
			log.info("Ignoring timestamp checking when update tables: " + spaces);
			if (spacesIgnoredUpdates == null)
				spacesIgnoredUpdates = new HashSet();

			// Splits on commas without trimming, so "a, b" stores "a" and " b".
			spacesIgnoredUpdates.addAll(Arrays.asList(spaces.split(",")));
		}
	}

	@Override
	protected boolean isUpToDate(Set spaces, Long timestamp) {
		if (ignoredAllUpdates) {
			if (log.isDebugEnabled()) {
				log.debug("Ingoring timestamp checking for all spaces");
			}
			return true;
		}
		if (spacesIgnoredUpdates != null) {
			// Works on a copy so the caller's set is not modified.
			spaces = new HashSet(spaces);
			boolean changed = spaces.removeAll(spacesIgnoredUpdates);
			if (changed && log.isDebugEnabled())
				log.debug("Ingoring timestamp checking for spaces pre-defined");
		}
		// Example: spaces {orders, customers} with customers ignored leaves only orders for the
		// standard check. If every space is ignored, the result counts as up to date.
		return spaces.isEmpty() ? true : super.isUpToDate(spaces, timestamp);
	}
}
