/*
 * Feeds a commons-pool object pool whose factory picks Redis servers in turn. The shared counter
 * advances on every attempt, so a slave that fails is skipped and the next creation starts after
 * it. The master is the last resort, and validateObject answers the pool's checks with a ping.
 */
package com.garlavo.savanna.support.redis;

import com.garlavo.savanna.common.logger.Logger;

import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

/**
 * A pool of read connections spread over a list of Redis servers (the slaves): each new connection goes
 * to the next server of the list that answers. When none does (or the list is empty), the connection goes
 * to the master.
 */
public class RoundRobinPool extends Pool<Jedis> {

	private static Logger log = Logger.getInstance(RoundRobinPool.class);

	public RoundRobinPool(GenericObjectPool.Config poolConfig, String masterHost, int masterPort, String password,
			int database, List<JedisShardInfo> shards) {
		super(poolConfig, new RoundRobinFactory(masterHost, masterPort, password, database, shards));
	}

	private static class RoundRobinFactory extends BasePoolableObjectFactory {

		private final String masterHost;

		private final int masterPort;

		private final String password;

		private final int database;

		private final List<JedisShardInfo> shards;

		/**
		 * Shared by every pool thread; it is read and advanced only inside nextShard.
		 */
		private int next = 0;

		RoundRobinFactory(String masterHost, int masterPort, String password, int database, List<JedisShardInfo> shards) {
			this.masterHost = masterHost;
			this.masterPort = masterPort;
			this.password = password;
			this.database = database;
			this.shards = shards;
		}

		private synchronized JedisShardInfo nextShard() {
			// The modulo keeps the index in range: with three shards, next values 0, 1, 2, 3 pick
			// shards 0, 1, 2, 0. makeObject calls this only when there is at least one shard.
			return shards.get(next++ % shards.size());
		}

		private Jedis connect(String host, int port, int timeout) {
			Jedis jedis = new Jedis(host, port, timeout);
			jedis.connect();
			if (password != null) {
				jedis.auth(password);
			}
			// Database 0 is where a new connection already is, so select is skipped for it.
			if (database != 0) {
				jedis.select(database);
			}
			return jedis;
		}

		public Object makeObject() throws Exception {
			// At most one pass over the list: each shard is tried once per call, starting wherever
			// the rotation stands.
			for (int i = 0; i < shards.size(); i++) {
				JedisShardInfo shard = nextShard();
				try {
					return connect(shard.getHost(), shard.getPort(), shard.getTimeout());
				} catch (JedisConnectionException e) {
					log.warn("Cannot connect to " + shard.getHost() + ":" + shard.getPort() + ", trying the next one.");
				}
			}
			if (masterHost == null) {
				throw new JedisConnectionException("No Redis server to read from.");
			}
			// The master takes the first shard's timeout, or the Jedis default when there are no
			// shards.
			int timeout = shards.isEmpty() ? Protocol.DEFAULT_TIMEOUT : shards.get(0).getTimeout();
			return connect(masterHost, masterPort, timeout);
		}

		public void destroyObject(Object obj) throws Exception {
			Jedis jedis = (Jedis) obj;
			if (jedis.isConnected()) {
				try {
					// QUIT can fail on a broken link; the error is ignored so that disconnect
					// still runs.
					jedis.quit();
				} catch (Exception e) {
				}
				jedis.disconnect();
			}
		}

		public boolean validateObject(Object obj) {
			try {
				Jedis jedis = (Jedis) obj;
				return jedis.isConnected() && "PONG".equals(jedis.ping());
			} catch (Exception e) {
				return false;
			}
		}
	}
}
