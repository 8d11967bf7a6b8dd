/*
 * Starts two Redis servers, the second replicating the first, and a sentinel that watches the
 * first. Each runs as a separate process with its own config folder, and every test reaches them
 * through static ports. startServers waits until replication is up and the sentinel lists the
 * replica, and stopServers destroys every process afterwards. The tests cover RedisService reads
 * and writes, the round-robin pool wrapper, and RedisCache storing one hash per cache or one key
 * per entry. They also cover per-use-case database ids and the sentinel-based wrapper before and
 * after a failover.
 */
package com.garlavo.savanna.support.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.config.BasicConfigService;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * Runs the Redis jobs on Debian's redis-server and redis-sentinel: a master, one slave and one sentinel, on
 * free loopback ports. The sentinel test swaps master and slave, so the other tests ask the servers for their roles.
 */
public class RedisJobsTest {
	/**
	 * Each started process gets its own folder here for its config file, working directory and
	 * log, and all of them are deleted after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static List<Process> processes = new ArrayList<Process>();

	/**
	 * Server a starts as master and b as its replica, but after the failover test the roles are
	 * swapped.
	 */
	private static int a, b, sentinel;

	@BeforeClass
	public static void startServers() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed again so the
		// server can bind that port itself.
		a = freePort();
		b = freePort();
		sentinel = freePort();
		start("redis-server", a, "");
		start("redis-server", b, "replicaof 127.0.0.1 " + a);
		// With a quorum of 1 the single sentinel decides on its own. Sixty seconds of down-after
		// time keep it from starting a failover of its own during the tests, so a failover happens
		// only when the sentinel test asks for one.
		start("redis-sentinel", sentinel, "sentinel monitor mymaster 127.0.0.1 " + a + " 1\n"
				+ "sentinel down-after-milliseconds mymaster 60000\nsentinel failover-timeout mymaster 5000");
		// Waits at most 100 × 100 ms = 10 s and then carries on even if the link or the sentinel's
		// view is not ready yet.
		for (int i = 0; i < 100 && !(info(b).contains("master_link_status:up") && sentinelSeesSlave()); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopServers() {
		for (Process p : processes) {
			p.destroy();
		}
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	private static void start(String program, int port, String conf) throws Exception {
		File dir = tmp.newFolder();
		File file = new File(dir, "redis.conf");
		FileWriter w = new FileWriter(file);
		// save "" turns off snapshot saving, and dir keeps each server's files inside its own
		// temporary folder.
		w.write("bind 127.0.0.1\nport " + port + "\nsave \"\"\ndir " + dir + "\n" + conf + "\n");
		w.close();
		processes.add(new ProcessBuilder(program, file.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "log")).start());
		// PING is tried up to 100 times 50 ms apart, about 5 s. A refused connection throws and is
		// retried, and the method returns without error even if the server never answers.
		for (int i = 0; i < 100; i++) {
			try {
				Jedis jedis = new Jedis("127.0.0.1", port);
				jedis.ping();
				jedis.disconnect();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
	}

	private static String info(int port) {
		Jedis jedis = new Jedis("127.0.0.1", port);
		try {
			return jedis.info();
		} finally {
			jedis.disconnect();
		}
	}

	private static boolean sentinelSeesSlave() {
		Jedis jedis = new Jedis("127.0.0.1", sentinel);
		try {
			return !jedis.sentinelSlaves("mymaster").isEmpty();
		} finally {
			jedis.disconnect();
		}
	}

	/**
	 * Only server a is asked for its role; if a is not master, b is taken to be.
	 */
	private static int master() {
		return info(a).contains("role:master") ? a : b;
	}

	private static int slave() {
		return master() == a ? b : a;
	}

	/** Port of the server a connection of the pool goes to. */
	private static int portOf(Pool pool) {
		// The borrowed connection is handed back in finally, so asking for the port does not use
		// up the pool.
		Jedis jedis = (Jedis) pool.getResource();
		try {
			return jedis.getClient().getPort();
		} finally {
			pool.returnResource(jedis);
		}
	}

	private static Object awaitGet(RedisService service, Object key) throws Exception {
		Object value = null;
		// A read may go to the replica, which lags the master, so get is retried up to 250 times
		// 20 ms apart, about 5 s, until it sees a value.
		for (int i = 0; i < 250 && (value = service.get(key)) == null; i++) { // the slave follows the master
			Thread.sleep(20);
		}
		return value;
	}

	private static RedisService service(String connectionStr, String useCase) {
		RedisService service = new RedisService();
		service.setConnectionStr(connectionStr);
		service.initJedisPoolWrapper(useCase);
		return service;
	}

	@Test
	public void serviceWritesToMasterReadsRoundRobinAndRunsItsCommands() throws Exception {
		int m = master(), s = slave();
		RedisService service = service("masterslaves@127.0.0.1:" + m + ",127.0.0.1:" + s, null);
		service.set("k1", "v1");
		assertEquals("v1", awaitGet(service, "k1"));
		assertTrue(service.exists("k1"));
		// Each row of the array is one key and its value, written in a single call.
		service.set(new Object[][] { { "k2", Integer.valueOf(2) }, { "k3", "v3" } });
		service.hset("h", "f1", "x");
		service.hset("h", new Object[][] { { "f2", "y" } });
		assertEquals("v3", awaitGet(service, "k3"));
		assertEquals(Integer.valueOf(2), service.get("k2"));
		assertEquals("y", service.hget("h", "f2"));
		assertTrue(service.hexists("h", "f1"));
		assertEquals(Long.valueOf(1), service.del("k1"));
		service.zadd("z", 1, "one");
		service.zadd("z", 2, "two");
		service.zincrby("z", 5, "one");
		// zincrby raises one from 1 to 6, above two at 2, so rank 0 in descending order holds only
		// one.
		assertEquals(new HashSet<String>(Arrays.asList("one")), service.zrevrange("z", 0, 0));
		service.sadd("s", new String[] { "p", "q" });
		assertEquals(new HashSet<String>(Arrays.asList("p", "q")), service.smembers("s"));

		Jedis onMaster = new Jedis("127.0.0.1", m);
		// Values are stored serialized, so the raw bytes read straight from the master are turned
		// back into an object before comparing.
		assertEquals("v3", new Serializer().bytes2Object(onMaster.get("k3".getBytes("UTF-8"))));
		onMaster.disconnect();

		// the master and the slave both serve reads, a connection each in turn
		RoundRobinJedisPoolWrapper wrapper = new RoundRobinJedisPoolWrapper(new redis.clients.jedis.JedisPoolConfig(),
				null, 2000, 0, null, "masterslaves@127.0.0.1:" + m + ",127.0.0.1:" + s);
		assertEquals(m, portOf(wrapper.getWritePool()));
		Pool read = wrapper.getReadPool();
		// Both connections are held at once, so the pool has to hand out a second one; the test
		// expects them to go to the two different servers.
		Jedis r1 = (Jedis) read.getResource(), r2 = (Jedis) read.getResource();
		assertEquals(new HashSet<Integer>(Arrays.asList(m, s)),
				new HashSet<Integer>(Arrays.asList(r1.getClient().getPort(), r2.getClient().getPort())));
		read.returnResource(r1);
		read.returnResource(r2);
		wrapper.destroy();

		// a plain list: reads only
		RedisService readOnly = service("127.0.0.1:" + s, null);
		assertEquals("v3", awaitGet(readOnly, "k3"));
	}

	/**
	 * The instance id app1 and the bean name make up the cache's key prefix, and the use case
	 * selects the database looked up through getUseCaseDBid.
	 */
	private static RedisCache cache(String name, String useCase, boolean useHSET, int expiryTime) throws Throwable {
		RedisCache cache = new RedisCache();
		cache.setUseCase(useCase);
		RedisService service = new RedisService();
		service.setConnectionStr("masterslaves@127.0.0.1:" + master());
		cache.setRedisService(service);
		BasicConfigService config = new BasicConfigService();
		config.setInstanceID("app1");
		cache.setConfigService(config);
		cache.setUseHSET(useHSET);
		cache.setExpiryTime(expiryTime);
		cache.setEnableDynamicDatabaseId(true);
		cache.setBeanName(name);
		cache.beanInitialize();
		return cache;
	}

	@Test
	public void cacheInOneHashPerCache() throws Throwable {
		RedisCache cache = cache("users", "accounts", true, 0);
		cache.put("u1", "Ann");
		cache.put(new Object[][] { { "u2", "Bob" }, { Integer.valueOf(3), "Cy" } });
		assertEquals("Bob", cache.get("u2"));
		assertEquals("Cy", cache.get(Integer.valueOf(3)));
		assertNull(cache.get("none"));
		assertTrue(cache.containsKey("u1"));
		// Three puts give a size of 3.
		assertEquals(3, cache.getSize());
		cache.remove("u1");
		assertTrue(!cache.containsKey("u1"));
		// The gets for u2 and 3 count as hits and the get for none as the one miss; the
		// containsKey calls are expected to change neither count.
		assertEquals(2, cache.getHitCount());
		assertEquals(1, cache.getMissCount());

		Jedis jedis = new Jedis("127.0.0.1", master());
		jedis.select(RedisService.getUseCaseDBid("127.0.0.1", master(), null, 2000, "accounts"));
		// Instance id and bean name make the hash key app1:users, which still holds two fields
		// after u1 was removed.
		assertEquals(Long.valueOf(2), jedis.hlen("app1:users"));
		cache.clear();
		assertTrue(!jedis.exists("app1:users"));
		jedis.disconnect();
		assertEquals(0, cache.getSize());
	}

	@Test
	public void cacheInOneKeyPerEntryWithExpiry() throws Throwable {
		RedisCache cache = cache("sessions", null, false, 60);
		cache.put("s1", "a");
		cache.put(new Object[][] { { "s2", "b" }, { Integer.valueOf(3), "c" } });
		assertEquals("b", cache.get("s2"));
		assertTrue(cache.containsKey("s1"));
		assertEquals(3, cache.getSize());
		assertEquals("c", cache.get(Integer.valueOf(3)));
		cache.remove(Integer.valueOf(3));
		assertTrue(!cache.containsKey(Integer.valueOf(3)));

		Jedis jedis = new Jedis("127.0.0.1", master());
		// With no use case set, the database id is looked up under the cache's prefix
		// app1:sessions instead.
		jedis.select(RedisService.getUseCaseDBid("127.0.0.1", master(), null, 2000, "app1:sessions"));
		// In this mode each entry is its own key, the prefix plus the entry key. Its TTL should
		// fall between 1 and the configured 60 seconds.
		long ttl = jedis.ttl("app1:sessions:s2");
		assertTrue(ttl > 0 && ttl <= 60);
		jedis.disconnect();
		cache.clear();
		assertEquals(0, cache.getSize());
	}

	@Test
	public void cacheInOneKeyPerEntryClearsItsOwnEntriesOnly() throws Throwable {
		// No config service and no use case are set, so no instance id is added to the keys.
		RedisCache cache = new RedisCache(); // in database 0, as configured by default
		RedisService service = new RedisService();
		service.setConnectionStr("masterslaves@127.0.0.1:" + master());
		cache.setRedisService(service);
		cache.setUseHSET(false);
		cache.setBeanName("tokens");
		cache.beanInitialize();
		cache.put("t1", "a");
		cache.put(Integer.valueOf(2), "b");
		Jedis jedis = new Jedis("127.0.0.1", master());
		// An unrelated key in the same database shows that clear removes only the cache's own
		// entries.
		jedis.set("other", "kept");
		assertEquals(2, cache.getSize());
		cache.clear();
		assertEquals(0, cache.getSize());
		assertEquals("kept", jedis.get("other"));
		jedis.disconnect();
	}

	@Test
	public void useCasesGetTheirOwnDatabase() throws Exception {
		int m = master();
		// Use cases are expected to get database ids of 2 or more, different for different names
		// and the same when a name is asked for again.
		int first = RedisService.getUseCaseDBid("127.0.0.1", m, null, 2000, "uc1");
		int second = RedisService.getUseCaseDBid("127.0.0.1", m, null, 2000, "uc2");
		assertTrue(first >= 2 && second >= 2 && first != second);
		assertEquals(first, RedisService.getUseCaseDBid("127.0.0.1", m, null, 2000, "uc1"));

		RedisService service = service("masterslaves@127.0.0.1:" + m, "uc2");
		service.set("inUseCaseDb", "yes");
		Jedis jedis = new Jedis("127.0.0.1", m);
		jedis.select(second);
		assertTrue(jedis.exists("inUseCaseDb"));
		// Database 0 must not hold the key written through the uc2 service.
		jedis.select(0);
		assertTrue(!jedis.exists("inUseCaseDb"));
		jedis.disconnect();
	}

	@Test
	public void sentinelWrapperFollowsTheMasterAfterFailover() throws Exception {
		int m = master(), s = slave();
		SentinelBasedReadWriteJedisPoolWrapper wrapper = new SentinelBasedReadWriteJedisPoolWrapper(
				new redis.clients.jedis.JedisPoolConfig(), 2000, null, 0, null, "sentinel@mymaster:127.0.0.1:" + sentinel);
		assertEquals(m, portOf(wrapper.getWritePool()));
		assertEquals(s, portOf(wrapper.getReadPool()));

		Jedis jedis = new Jedis("127.0.0.1", sentinel);
		String reply = null;
		for (int i = 0; i < 50 && reply == null; i++) {
			try {
				// The SENTINEL FAILOVER command is sent raw through the client. It is retried up
				// to 50 times 200 ms apart until it gets a bulk reply.
				jedis.getClient().sentinel("failover", "mymaster");
				reply = jedis.getClient().getBulkReply();
			} catch (Exception e) { // NOGOODSLAVE until the sentinel has fresh news of the slave
				Thread.sleep(200);
			}
		}
		jedis.disconnect();
		// Polls for up to 10 s until the write pool's connections go to the old replica.
		for (int i = 0; i < 100 && portOf(wrapper.getWritePool()) != s; i++) {
			Thread.sleep(100);
		}
		assertEquals(s, portOf(wrapper.getWritePool()));
		Jedis w = (Jedis) wrapper.getWritePool().getResource();
		assertEquals("OK", w.set("afterFailover", "1"));
		wrapper.getWritePool().returnResource(w);
		wrapper.destroy();
		// The test waits up to 30 s for the old master to become a replica with a working link, so
		// the other tests again find a replicating pair. There is no assertion on this wait.
		for (int i = 0; i < 300 && !(info(m).contains("role:slave") && info(m).contains("master_link_status:up")); i++) { // the old master follows
			Thread.sleep(100);
		}
	}
}
