/*
 * Supplies separate Redis pools for writes and reads, plus a destroy hook to release them.
 */
package com.garlavo.savanna.support.redis;

import redis.clients.util.Pool;

public interface JedisPoolWrapper {

	public final static String CONNECT_PREFIX_SENTINEL = "sentinel";
	public final static String CONNECT_PREFIX_MASTERSLAVES = "masterslaves";

	Pool getWritePool();
	
	Pool getReadPool();
	
	void destroy();
	
}
