/*
 * Builds pools for a non-sentinel Redis setup from a comma-separated host:port list. A
 * master-slaves prefix marks the first entry as the master. Reads go through a RoundRobinPool over
 * all listed hosts, including the master. Writes go through a JedisPool on the master, which stays
 * null when no master is named. When no positive database is given and a use case is named, the
 * number comes from RedisService.getUseCaseDBid before either pool is built.
 */
package com.garlavo.savanna.support.redis;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.pool.impl.GenericObjectPool;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.util.Pool;

public class RoundRobinJedisPoolWrapper implements JedisPoolWrapper {

	private static Logger log = Logger.getInstance(RoundRobinJedisPoolWrapper.class);

	private GenericObjectPool.Config poolConfig;

	private RoundRobinPool readPool;

	private JedisPool writePool;

	private String password;

	private int timeout;

	private int database;

	private String masterHost;

	private int masterPort;

	/**
	 * Strips the prefix and the one character after it, then splits on commas and skips empty
	 * tokens. The master comes only from token 0, so an empty first token leaves no master. The
	 * master stays in the returned list, so it also serves reads.
	 */
	private List initMasterAndSlaves(String connectStr) {

		boolean hasMaster = false;
		if (connectStr.startsWith(CONNECT_PREFIX_MASTERSLAVES)) {
			connectStr = connectStr.substring(CONNECT_PREFIX_MASTERSLAVES.length() + 1);
			hasMaster = true;
		}

		String[] hostAndPortTokens = TextUtil.split(connectStr, ",");
		List rtn = new ArrayList();
		for (int i = 0; i < hostAndPortTokens.length; i++) {
			if (TextUtil.isEmpty(hostAndPortTokens[i])) {
				continue;
			}
			if (hasMaster && i == 0) {
				String[] hostAndPort = TextUtil.split(hostAndPortTokens[0], ":");
				masterHost = hostAndPort[0];
				masterPort = Integer.parseInt(hostAndPort[1]);
			}
			rtn.add(hostAndPortTokens[i].trim());
		}
		return rtn;
	}

	/**
	 * Tries the master first, then each shard in order until one returns a positive number. It
	 * also stores the result in the database field.
	 */
	private int getUseCaseDBid(String masterHost, int masterPort, List shards, int timeout, String useCase) {
		if (!TextUtil.isEmpty(masterHost)) {
			database = RedisService.getUseCaseDBid(masterHost, masterPort, password, timeout, useCase);
		}
		if (database <= 0) {
			for (Iterator itr = shards.iterator(); itr.hasNext(); ) {
				JedisShardInfo jedisShardInfo = (JedisShardInfo) itr.next();
				database = RedisService.getUseCaseDBid(jedisShardInfo.getHost(), jedisShardInfo.getPort(), jedisShardInfo.getPassword(), jedisShardInfo.getTimeout(), useCase);
				if (database > 0) {
					break;
				}
			}
		}
		return database;
	}

	public RoundRobinJedisPoolWrapper(GenericObjectPool.Config poolConfig, String password, int timeout, int database,
									  String useCase, String connectionStr) {
		this.poolConfig = poolConfig;
		this.password = password;
		this.timeout = timeout;
		this.database = database;

		List shards = new ArrayList();
		List hostAndPorts = initMasterAndSlaves(connectionStr);
		for (Iterator itr = hostAndPorts.iterator(); itr.hasNext(); ) {
			String[] hostAndPort = TextUtil.split((String) itr.next(), ":");
			JedisShardInfo jedisShardInfo = new JedisShardInfo(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
			jedisShardInfo.setPassword(this.password);
			jedisShardInfo.setTimeout(timeout);
			shards.add(jedisShardInfo);
		}

		// The database must be settled here, before the read and write pools are created, because
		// both are opened on it.
		if (database <= 0 && !TextUtil.isEmpty(useCase)) {
			database = getUseCaseDBid(masterHost, masterPort, shards, timeout, useCase);
		}

		if (log.isInfoEnabled()) {
			log.info("Redis database is :" + database + " for" + useCase);
		}

		readPool = new RoundRobinPool(poolConfig, masterHost, masterPort, password, database, shards);
		initWritePool();
	}

	private void initWritePool() {
		if (!TextUtil.isEmpty(masterHost)) {
			writePool = new JedisPool(poolConfig, masterHost, masterPort, timeout, password, database);
		} else {
			writePool = null;
		}
	}

	public Pool getWritePool() {
		return this.writePool;
	}

	public Pool getReadPool() {
		return readPool;
	}

	/**
	 * The write pool may be null when no master was configured, so it is destroyed only if
	 * present.
	 */
	public void destroy() {
		readPool.destroy();
		if (writePool != null) {
			writePool.destroy();
		}
	}
}
