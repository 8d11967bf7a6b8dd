/*
 * Backs a named cache with Redis through the injected RedisService, in one of two layouts chosen
 * by useHSET. In hash mode every entry is a field of one Redis hash named by the namespace, so
 * clearing and counting each take a single call. In key mode each entry is its own namespaced key,
 * which allows a time to live but needs a key pattern scan to clear or count. The namespace joins
 * the configured instance ID and the bean name. Hit and miss counts live only in this object.
 * redisService must be set before beanInitialize or any cache call.
 */
package com.garlavo.savanna.support.redis;

import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.cache.AbstractCache;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.config.BasicConfigService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Cache implementation that use distributed Redis as underlying data store.
 * 
 *
 */
public class RedisCache extends AbstractCache implements BeanInitializable {

	/** Class level logger. */
	private static Logger log = Logger.getInstance(RedisCache.class);

	/** Namespace separator character. */
	private final static char NS_SEPARATOR = ':';

	/** Redis services. */
	private RedisService redisService;

	/** Configuration service. */
	private BasicConfigService configService;

	/** Key time to live time. */
	private int expiryTime = 0;

	/** Hit count. */
	private long hitCount = 0;

	/** Miss count. */
	private long missCount = 0;
	
	/**
	 * When true, beanInitialize passes getUseCase4Database() to the pool setup instead of null.
	 */
	private boolean enableDynamicDatabaseId = false;

	/**
	 * While this is empty, getUseCase falls back to the bean name.
	 */
	private String m_useCase;
	
	/** Whether use HSET command. */
	private boolean useHSET = true;

	public RedisService getRedisService() {
		return redisService;
	}

	public void setRedisService(RedisService redisService) {
		this.redisService = redisService;
	}

	public BasicConfigService getConfigService() {
		return configService;
	}

	public void setConfigService(BasicConfigService configService) {
		this.configService = configService;
	}

	/**
	 * Used only in key mode; above zero it becomes each key's time to live, zero or below stores
	 * keys without one.
	 */
	public void setExpiryTime(int expiryTime) {
		this.expiryTime = expiryTime;
	}

	public boolean isUseHSET() {
		return useHSET;
	}

	public void setUseHSET(boolean useHSET) {
		this.useHSET = useHSET;
	}

	public void setEnableDynamicDatabaseId(boolean enableDynamicDatabaseId) {
		this.enableDynamicDatabaseId = enableDynamicDatabaseId;
	}

	public String getUseCase() {
		if (!TextUtil.isEmpty(m_useCase)) {
			return m_useCase;
		}
		return getName();
	}

	public void setUseCase(String useCase) {
		this.m_useCase =  useCase;
	}

	@Override
	public Object get(Object key) {
		Object rtn = null;
		if(useHSET) {
			rtn = redisService.hget(this.getNameSpace().toString(), key);
		} else {
			rtn = redisService.get(toKey(key));
		}
		// Any null result counts as a miss, whether or not the key exists.
		if (rtn != null) {
			hitCount++;
		} else {
			missCount++;
		}
		return rtn;
	}

	@Override
	public Object put(Object key, Object obj) {
		if(useHSET) {
			// Hash fields get no time to live here, so expiryTime has no effect in hash mode.
			redisService.hset(this.getNameSpace().toString(), key, obj);
		} else {
			if (expiryTime > 0) {
				redisService.set(toKey(key), obj, this.expiryTime);
			} else {
				redisService.set(toKey(key), obj);
			}
		}
		// Returns the value just stored, not any earlier value.
		return obj;
	}

	/**
	 * Copies each row, namespacing column 0 through toKey and keeping column 1 as the value; each
	 * row must hold at least two elements.
	 */
	private Object[][] getAppendedKeyVals(Object[][] keyVals) {
		Object[][] rtn = new Object[keyVals.length][2];
		for (int i = 0; i < rtn.length; i++) {
			rtn[i][0] = toKey(keyVals[i][0]);
			rtn[i][1] = keyVals[i][1];
		}
		return rtn;
	}

	@Override
	public void put(Object[][] keyVals) {
		if(useHSET) {
			// Raw keys go in unchanged as hash fields; only key mode needs them namespaced.
			redisService.hset(this.getNameSpace().toString(), keyVals);
		} else {
			if (expiryTime > 0) {
				redisService.set(getAppendedKeyVals(keyVals), this.expiryTime);
			} else {
				redisService.set(getAppendedKeyVals(keyVals));
			}
		}
	}

	@Override
	public void clear() {
		if(useHSET) {
			redisService.del(this.getNameSpace().toString());
		} else {
			// Key mode must first find its keys by pattern; see getKeys.
			redisService.del(getKeys());
		}
	}

	@Override
	public boolean containsKey(Object key) {
		if(useHSET) {
			return redisService.hexists(this.getNameSpace().toString(), key);
		} else {
			return redisService.exists(toKey(key));
		}
	}

	@Override
	public Object remove(Object key) {
		Long delRtn = null;
		if(useHSET) {
			delRtn = redisService.hdel(this.getNameSpace().toString(), key);
		} else {
			delRtn = redisService.del(toKey(key));
		}
		if(delRtn <= 0) {
			log.debug("Failed to remove key: " + key);
		}
		// Always returns null; a delete count of zero or less is only logged.
		return null;
	}

	@Override
	public int getSize() {
		if(useHSET) {
			return redisService.hlen(this.getNameSpace().toString()).intValue();
		} else {
			// Counts by a key pattern scan, so the cost grows with the whole Redis key space, not
			// just this cache.
			return getKeys().length;
		}
	}

	@Override
	public int getCapacity() {
		return -1;
	}

	@Override
	public long getHitCount() {
		return hitCount;
	}

	@Override
	public long getMissCount() {
		return missCount;
	}

	public boolean isLocal() {
		return false;
	}

	private Object toKey(Object rawKey) {
		if (rawKey instanceof String) {
			// Example: with namespace "prod:users" and key "42", the key becomes "prod:users:42".
			return getNameSpace().append(NS_SEPARATOR).append(rawKey).toString();
		} else {
			// Any other key type is wrapped with the namespace, so equal raw keys in different
			// caches stay apart.
			return new KeyWithNameSpace(this.getNameSpace().toString(), rawKey);
		}
	}

	/**
	 * Get the keys of the cache elements, when not using HSET: String keys start with the namespace and
	 * the separator, the others are KeyWithNameSpace whose bytes start as that of a null raw key.
	 */
	private byte[][] getKeys() {
		// Builds one pattern for String keys and one for wrapped keys, and merges the matches.
		Serializer serializer = new Serializer();
		byte[] objectKey = serializer.object2bytes(new KeyWithNameSpace(getNameSpace().toString(), null));
		Set<byte[]> keys = new HashSet<byte[]>();
		// The second prefix drops the final byte, so it matches a wrapper holding any raw key.
		for (byte[] start : new byte[][] { serializer.object2bytes4key(toKey("")), Arrays.copyOf(objectKey, objectKey.length - 1) }) {
			ByteArrayOutputStream pattern = new ByteArrayOutputStream();
			for (byte b : start) {
				// Glob metacharacters are escaped so the prefix bytes match literally in the KEYS
				// pattern.
				if ("*?[]\\".indexOf(b) >= 0) {
					pattern.write('\\');
				}
				pattern.write(b);
			}
			// The trailing star matches whatever follows the prefix.
			pattern.write('*');
			keys.addAll(redisService.keys(pattern.toByteArray()));
		}
		return keys.toArray(new byte[keys.size()][]);
	}

	/**
	 * Get namespace of cache elements.
	 */
	private StringBuffer getNameSpace() {
		// Example: instance ID "prod" and bean name "users" give "prod:users"; without an instance
		// ID it is ":users". A new buffer is built on each call, so toKey can append to it safely.
		StringBuffer buf = new StringBuffer();
		String instanceId = configService == null ? null : configService.getInstanceID();
		if (!TextUtil.isEmpty(instanceId)) {
			buf.append(instanceId);
		}
		String beanName = getName();
		if (!TextUtil.isEmpty(beanName)) {
			buf.append(NS_SEPARATOR).append(beanName);
		}
		return buf;
	}

	/**
	 * In hash mode this is the use case; in key mode it is the same string that getNameSpace
	 * builds.
	 */
	private String getUseCase4Database() {
		if(this.isUseHSET()) {
			return this.getUseCase();
		} else {
			StringBuffer buf = new StringBuffer();
			String instanceId = configService == null ? null : configService.getInstanceID();
			if (!TextUtil.isEmpty(instanceId)) {
				buf.append(instanceId);
			}
			String beanName = getName();
			if (!TextUtil.isEmpty(beanName)) {
				buf.append(NS_SEPARATOR).append(beanName);
			}
			return buf.toString();
		}
	}

	/**
	 * Key used for non-String raw keys; the namespace field keeps entries of different caches
	 * apart.
	 */
	static class KeyWithNameSpace implements java.io.Serializable {

		public String nameSpace;

		public Object rawKey;

		public KeyWithNameSpace(String nameSpace, Object rawKey) {
			this.nameSpace = nameSpace;
			this.rawKey = rawKey;
		}
	}

	@Override
	public void beanInitialize() throws Throwable {
		// Ensures getUseCase and getUseCase4Database return a use case even when none was
		// configured.
		if (TextUtil.isEmpty(m_useCase)) {
			setUseCase(getName());
		}

		// Initialize the pool wrapper only if the service has not been initiated yet.
		if(!redisService.isInitiated()) {
			// A RedisService shared by several caches is set up only by the first one initialized,
			// so later caches do not change its database choice.
			redisService.initJedisPoolWrapper(enableDynamicDatabaseId ? getUseCase4Database() : null);
		}
	}
}
