/*
 * Gives callers Redis key, hash, set and sorted-set commands over connection pools that are built
 * in the background. initJedisPoolWrapper must be called first. It records a start time and starts
 * a daemon thread that holds poolInitLock while it builds a sentinel-based or a round-robin
 * wrapper, chosen by the connection string's prefix, and then wakes any waiters. Each command gets
 * a read or write pool through getReadPool or getWritePool, which wait on the same lock until the
 * wrapper exists or poolInitTimeout runs out. The command then borrows a Jedis and gives it back
 * in a finally block, and Serializer turns object keys, fields and values into bytes.
 */
package com.garlavo.savanna.support.redis;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TextUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.pool.impl.GenericObjectPool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

public class RedisService {

	private static Logger log = Logger.getInstance(RedisService.class);

	/**
	 * Socket timeout in milliseconds, passed to whichever wrapper the init thread builds.
	 */
	private int timeout = 90000;

	/**
	 * Milliseconds after init start during which pool lookups will wait for the wrapper; it is
	 * also the longest single wait.
	 */
	private int poolInitTimeout = 60000;

	/**
	 * Set by initJedisPoolWrapper; pool lookups compare the current time against it to decide
	 * whether waiting is still worthwhile.
	 */
	private long _poolInitStartTime;

	private String password;

	/**
	 * No setter exists, so this stays 0, and a RoundRobinJedisPoolWrapper then looks the database
	 * up by use case when a use case is given.
	 */
	private int database;

	private int maxActive = 8;

	private int maxIdle = 8;

	private long maxWait = 100;

	/**
	 * Becomes true when initialisation starts, before the pool is ready.
	 */
	private boolean initiated = false;

	private String m_connectionStr;

	/**
	 * Written by the init thread while it holds poolInitLock; read by the pool lookups, first
	 * without the lock and then under it.
	 */
	private JedisPoolWrapper m_jedisPoolWrapper;

	private Serializer serializer = new Serializer();

	private Object poolInitLock = new Object();

	public void setConnectionStr(String connectionStr) {
		m_connectionStr = connectionStr;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	public void setPoolInitTimeout(int poolInitTimeout) {
		this.poolInitTimeout = poolInitTimeout;
	}

	public boolean isInitiated() {
		return initiated;
	}

	/**
	 * Returns right after starting the thread; callers that need a pool block in getReadPool or
	 * getWritePool instead of here.
	 */
	public void initJedisPoolWrapper(final String useCase) {
		initiated = true;
		_poolInitStartTime = System.currentTimeMillis();
		log.error("poolInitLock:" + System.identityHashCode(poolInitLock));
		// testOnBorrow and testOnReturn make the pool validate each connection as it is handed out
		// and taken back.
		final GenericObjectPool.Config config = new JedisPoolConfig();
		config.testOnReturn = true;
		config.testOnBorrow = true;
		config.maxActive = maxActive;
		config.maxIdle = maxIdle;
		config.maxWait = maxWait;
		/// use a thread to init the jedis pool, so the initJedis function could return immediately.
		/// if jedis pool is used, it is blocked until the pool is init successfully
		Thread initJedisPoolThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Building under the lock means a lookup that takes the lock either finds the
				// wrapper already set or waits and is woken by notifyAll.
				synchronized (poolInitLock) {
					// With no connection string the wrapper stays null, but notifyAll below still
					// runs, so waiting lookups wake at once.
					if (TextUtil.isEmpty(m_connectionStr)) {
						log.warn("No connectionStr is configured.");
					} else if (m_connectionStr.startsWith(JedisPoolWrapper.CONNECT_PREFIX_SENTINEL)) {
						m_jedisPoolWrapper = new SentinelBasedReadWriteJedisPoolWrapper(config, timeout, password, database, useCase, m_connectionStr);
					} else {
						m_jedisPoolWrapper = new RoundRobinJedisPoolWrapper(config, password, timeout, database, useCase, m_connectionStr);
					}
					poolInitLock.notifyAll();
					log.info("poolInitLock.notifyAll() called.");
				}
				log.info("jedis pool initiated.");
			}

			@Override
			protected void finalize() {
				log.info("initJedisPoolThread ended.");
			}
		});
		// As a daemon, the thread does not keep the JVM alive if construction hangs.
		initJedisPoolThread.setDaemon(true);
		initJedisPoolThread.start();
	}

	/**
	 * Fast path without the lock once the wrapper exists. Past the init window it returns null
	 * without waiting. Otherwise it checks again under the lock, because the init thread may have
	 * finished in between. Example: with poolInitTimeout 60000 and a call made 10 s after init
	 * started, the call waits at most 60 s.
	 */
	private Pool<Jedis> getWritePool() {
		if (m_jedisPoolWrapper != null) {
			return m_jedisPoolWrapper.getWritePool();
		}
		if (System.currentTimeMillis() - _poolInitStartTime > poolInitTimeout) {
			return null;
		}
		synchronized (poolInitLock) {
			if (m_jedisPoolWrapper != null) {
				return m_jedisPoolWrapper.getWritePool();
			}
			try {
				poolInitLock.wait(poolInitTimeout);
			} catch (InterruptedException e) {
				log.warn("Wait for poolInitTimeout interrupted.");
			}
		}
		// Reached after the wait ends, either by notifyAll or by timeout or interruption; the
		// wrapper is read whichever way the wait ended.
		return m_jedisPoolWrapper.getWritePool();
	}

	/**
	 * Same waiting rules as getWritePool, but returns the wrapper's read pool.
	 */
	private Pool<Jedis> getReadPool() {
		if (m_jedisPoolWrapper != null) {
			return m_jedisPoolWrapper.getReadPool();
		}
		if (System.currentTimeMillis() - _poolInitStartTime > poolInitTimeout) {
			return null;
		}
		synchronized (poolInitLock) {
			if (m_jedisPoolWrapper != null) {
				return m_jedisPoolWrapper.getReadPool();
			}
			try {
				poolInitLock.wait(poolInitTimeout);
			} catch (InterruptedException e) {
				log.warn("Wait for poolInitTimeout interrupted.");
			}
		}
		return m_jedisPoolWrapper.getReadPool();
	}

	/**
	 * Borrows a connection, runs the callback and returns the connection in finally, so it goes
	 * back to the pool even when the command throws.
	 */
	private void interReadExecute(RedisCallBack action) {
		Pool<Jedis> jedisPool = getReadPool();
		Jedis jedis = jedisPool.getResource();
		try {
			action.execute(jedis);
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	private void interWriteExecute(RedisCallBack action) {
		Pool<Jedis> jedisPool = getWritePool();
		Jedis jedis = jedisPool.getResource();
		try {
			action.execute(jedis);
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	public void zincrby(final String key, final double score, final String subKey) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				jedis.zincrby(key, score, subKey);
			}
		});
	}

	public void sadd(final String key, final String[] subKey) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				jedis.sadd(key, subKey);
			}
		});
	}

	/**
	 * Runs on the write pool, and its results are copied into a new HashSet.
	 */
	public Set zrevrange(final String key, final long start, final long end) {
		final Set result = new HashSet();
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				result.addAll(jedis.zrevrange(key, start, end));
			}
		});
		return result;
	}

	public Set smembers(final String key) {
		final Set result = new HashSet();
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				result.addAll(jedis.smembers(key));
			}
		});
		return result;
	}

	public void zadd(final String key, final double score, final String member) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				jedis.zadd(key, score, member);
			}
		});
	}


	public void flushDB() {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				jedis.flushDB();
			}
		});
	}

	/**
	 * The key is serialized with object2bytes4key, as in set, so an equal key object removes the
	 * entry that set wrote.
	 */
	public Long del(Object key) {
		Pool<Jedis> jedisPool = getWritePool();
		Jedis jedis = jedisPool.getResource();
		try {
			return jedis.del(serializer.object2bytes4key(key));
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	public Long hdel(Object key, Object field) {

		Pool<Jedis> jedisPool = getWritePool();
		Jedis jedis = jedisPool.getResource();
		try {
			return jedis.hdel(serializer.object2bytes4key(key), serializer.object2bytes4key(field));
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	public Long dbSize() {
		Pool<Jedis> jedisPool = getReadPool();
		Jedis jedis = jedisPool.getResource();
		try {
			return jedis.dbSize();
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	/** Keys that match a glob-style pattern, from the master (so that clearing one finds what was just written). */
	public Set<byte[]> keys(byte[] pattern) {
		Pool<Jedis> jedisPool = getWritePool();
		Jedis jedis = jedisPool.getResource();
		try {
			return jedis.keys(pattern);
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	/** Deletes keys as they are stored (as {@link #keys(byte[])} gives them). */
	public Long del(byte[][] keys) {
		if (keys.length == 0) {
			return 0L;
		}
		Pool<Jedis> jedisPool = getWritePool();
		Jedis jedis = jedisPool.getResource();
		try {
			return jedis.del(keys);
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	public Long hlen(Object key) {
		Pool<Jedis> jedisPool = getReadPool();
		Jedis jedis = jedisPool.getResource();
		try {
			return jedis.hlen(serializer.object2bytes4key(key));
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	public boolean exists(Object key) {
		Pool<Jedis> jedisPool = getReadPool();
		Jedis jedis = jedisPool.getResource();
		try {
			// Boolean.TRUE.equals turns a null reply into false.
			return Boolean.TRUE.equals(jedis.exists(serializer.object2bytes4key(key)));
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	public boolean hexists(Object key, Object field) {
		Pool<Jedis> jedisPool = getReadPool();
		Jedis jedis = jedisPool.getResource();
		try {
			return Boolean.TRUE.equals(jedis.hexists(serializer.object2bytes4key(key), serializer.object2bytes4key(field)));
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	public void set(final Object key, final Object obj) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				jedis.set(serializer.object2bytes4key(key), serializer.object2bytes(obj));
			}
		});
	}

	/**
	 * SET and EXPIRE go out as two separate commands; Redis reads expireTime as seconds.
	 */
	public void set(final Object key, final Object obj, final int expireTime) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				byte[] keyBytes = serializer.object2bytes4key(key);
				jedis.set(keyBytes, serializer.object2bytes(obj));
				System.out.println(jedis.expire(keyBytes, expireTime));
			}
		});
	}

	/**
	 * Every SET is queued without waiting for its reply, and syncAndReturnAll reads all replies
	 * before the connection goes back to the pool. An empty array sends nothing.
	 */
	public void set(final Object[][] keyVals) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				Pipeline pipeline = jedis.pipelined();
				for (int i = 0; i < keyVals.length; i++) {
					pipeline.set(serializer.object2bytes4key(keyVals[i][0]), serializer.object2bytes(keyVals[i][1]));
				}
				pipeline.syncAndReturnAll();
			}
		});
	}

	/**
	 * Each key gets its SET and then its EXPIRE, in that order, in the same pipeline.
	 */
	public void set(final Object[][] keyVals, final int expireTime) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				Pipeline pipeline = jedis.pipelined();
				for (int i = 0; i < keyVals.length; i++) {
					byte[] keyBytes = serializer.object2bytes4key(keyVals[i][0]);
					pipeline.set(keyBytes, serializer.object2bytes(keyVals[i][1]));
					pipeline.expire(keyBytes, expireTime);
				}
				pipeline.syncAndReturnAll();
			}
		});
	}

	public void hset(final Object key, final Object field, final Object obj) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				jedis.hset(serializer.object2bytes4key(key), serializer.object2bytes4key(field), serializer.object2bytes(obj));
			}
		});
	}

	/**
	 * All fields go to the same hash key, which is serialized again on each pass.
	 */
	public void hset(final Object key, final Object[][] fieldObjs) {
		interWriteExecute(new RedisCallBack() {
			public void execute(Jedis jedis) {
				Pipeline pipeline = jedis.pipelined();
				for (int i = 0; i < fieldObjs.length; i++) {
					pipeline.hset(serializer.object2bytes4key(key), serializer.object2bytes4key(fieldObjs[i][0]), serializer
							.object2bytes(fieldObjs[i][1]));
				}
				pipeline.syncAndReturnAll();
			}
		});
	}

	public Object hget(Object key, Object field) {
		Pool<Jedis> jedisPool = getReadPool();
		Jedis jedis = jedisPool.getResource();
		try {
			byte[] bytes = jedis.hget(serializer.object2bytes4key(key), serializer.object2bytes4key(field));
			// A missing field comes back as null, and it is returned without going through the
			// deserializer.
			if (bytes == null) {
				return null;
			}
			return serializer.bytes2Object(bytes);
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	/**
	 * A missing key gives null; otherwise the stored bytes are deserialized.
	 */
	public Object get(Object key) {
		Pool<Jedis> jedisPool = getReadPool();
		Jedis jedis = jedisPool.getResource();
		try {
			byte[] bytes = jedis.get(serializer.object2bytes4key(key));
			if (bytes == null) {
				return null;
			} else {
				return serializer.bytes2Object(bytes);
			}
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	/**
	 * Lets interReadExecute and interWriteExecute own borrowing and returning the connection while
	 * callers supply only the command.
	 */
	private interface RedisCallBack {

		public void execute(Jedis jedis);
	}


	/**
	 * Opens its own connection and selects database 1, which holds the use-case map. It returns a
	 * mapped number at once if one exists. While another client's claim key reads "1", it polls
	 * every 50 ms, checking the map and trying SET NX PX 100 to claim the slot itself. It then
	 * increments the counter, records the value with HSETNX and rereads the map if another client
	 * won, so all clients agree on one number.
	 */
	public static int getUseCaseDBid(String host, int port, String password, int timeout, String useCase) {
		Jedis jedis = null;
		try {
			jedis = new Jedis(host, port, timeout);
			if (password != null) {
				jedis.auth(password);
			}
			jedis.select(1);
			/// 1. try to get the map
			String dbId = jedis.hget(_USECASE_DBID_MAP_KEY, useCase);
			if (!TextUtil.isEmpty(dbId)) {
				return Integer.parseInt(dbId);
			}
			/// 2. wait for the setting
			String useCaseDBIDSettingKey = _USECASE_DBID_SETTING_KEY_PREFIX + useCase;
			String useCaseDBIDSetting = jedis.get(useCaseDBIDSettingKey);
			// The claim key expires after 100 ms, so a claim that is never completed stops
			// blocking other clients.
			while ("1".equals(useCaseDBIDSetting)) {
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
				}
				//// try to get the map again
				dbId = jedis.hget(_USECASE_DBID_MAP_KEY, useCase);
				if (!TextUtil.isEmpty(dbId)) {
					return Integer.parseInt(dbId);
				}
				///// try to tell redis I am gonna set the dbid
				String isMeDo = jedis.set(useCaseDBIDSettingKey, "1", "nx", "px", 100);
				if (isMeDo != null && "ok".equalsIgnoreCase(isMeDo)) {
					break;
				}
			}
			///// 3. I am gonna set the dbid.
			Long current = jedis.incr(_USECASE_DBID_COUNTER_KEY);
			// Counter value 1 is skipped because database 1 holds the map. The first use case gets
			// 2 and the next gets 3.
			if (current == 1) {
				///// db 1 holds the dbid map, so skip it
				current = jedis.incr(_USECASE_DBID_COUNTER_KEY);
			}
			dbId = String.valueOf(current);
			///// try to tell other I have set the change.
			Long isMeSet = jedis.hsetnx(_USECASE_DBID_MAP_KEY, useCase, dbId);
			// HSETNX returns 1 only when this call created the field; any other result means
			// another client's number is already stored.
			if (isMeSet == null || isMeSet != 1) {
				/// some body else has already set the dbid.
				dbId = jedis.hget(_USECASE_DBID_MAP_KEY, useCase);
			}
			return Integer.parseInt(dbId);
		} catch (JedisConnectionException e) {
			log.error("Cannot connect to sentinel running @ " + host + ":" + port);
			throw e;
		} finally {
			if (jedis != null) {
				// The connection is closed on every path, including after a connection error has
				// been logged and rethrown.
				jedis.disconnect();
			}
		}
	}


	/**
	 * Names of the hash and counter kept in database 1, and of the per-use-case claim keys; they
	 * are shared by every client that assigns database numbers.
	 */
	public static final String _USECASE_DBID_MAP_KEY = "_USECASE_DBID_MAP";

	public static final String _USECASE_DBID_COUNTER_KEY = "_USECASE_DBID_COUNTER";

	public static final String _USECASE_DBID_SETTING_KEY_PREFIX = "_USECASE_DBID_SETTING_";
}
