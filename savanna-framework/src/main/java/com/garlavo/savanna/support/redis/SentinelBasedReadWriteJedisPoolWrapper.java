/*
 * Keeps one Redis connection pool for the current master and one read pool built over its slaves,
 * both located through Redis Sentinel. The constructor parses the sentinel list from the
 * connection string and asks the first reachable sentinel for the master address and slave list.
 * It then builds the write pool, then the read pool, and starts one daemon listener thread per
 * sentinel. Those threads rebuild the pools on master switches and slave up/down events, so the
 * pool references are volatile and both rebuild methods are synchronized. Borrowed connections are
 * returned through the write pool.
 */
package com.garlavo.savanna.support.redis;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool.impl.GenericObjectPool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

/**
 * A sentinel aware read write JedisPool.
 */
public class SentinelBasedReadWriteJedisPoolWrapper implements JedisPoolWrapper {
    private static Logger log = Logger.getInstance(SentinelBasedReadWriteJedisPoolWrapper.class);

    /**
     * Shared by every pool this wrapper builds, including those rebuilt after a master switch or
     * slave change.
     */
    private final GenericObjectPool.Config poolConfig;
    private String masterName;
    private final int timeout;
    private final String password;
    /**
     * Not final. While it is zero or below and a use case is given, a write pool build replaces it
     * with the id looked up for that use case, and later pools reuse that value.
     */
    private int database;
    private final String useCase;

    /**
     * Volatile because listener threads replace these while request threads read them; each
     * replacement publishes the new object before the old pool is destroyed.
     */
    private volatile JedisPool poolToWrite;
    private volatile RoundRobinPool poolToRead;
    private volatile HostAndPort currentHostMaster;

    /**
     * Order matters: initWritePool must run before initReadPool, because the read pool is built
     * with the host and port in currentHostMaster, and only initWritePool sets that field.
     */
    public SentinelBasedReadWriteJedisPoolWrapper(GenericObjectPool.Config poolConfig, int timeout, String password,
                                                  int database, String useCase, String connectionStr) {
        this.poolConfig = poolConfig;
        this.timeout = timeout;
        this.password = password;
        this.database = database;
        this.useCase = useCase;

        // A set, so a sentinel listed twice is queried and listened to only once.
        Set sentinels = new HashSet();
        this.masterName = getMasterNameAndHostAndPortStrSet(connectionStr, sentinels);

        List slaveHostAndPorts = new ArrayList();
        HostAndPort master = initSentinels(sentinels, masterName, slaveHostAndPorts);
        initWritePool(master, useCase);
        initReadPool(slaveHostAndPorts);
    }

    @Override
    public void destroy() {
        // Destroys only the pools referenced at this moment; the daemon listener threads from
        // initSentinels are not stopped here.
        this.poolToWrite.destroy();
        this.poolToRead.destroy();
    }

    public HostAndPort getCurrentHostMaster() {
        return currentHostMaster;
    }

    /**
     * Returns the master name and adds the sentinel entries to the given set. The name runs from
     * one character past CONNECT_PREFIX_SENTINEL up to the first colon. Everything after that
     * colon is split on commas; blank entries are dropped and the rest trimmed. For example, the
     * prefix, one separator, then "mymaster:h1:26379, h2:26379" gives "mymaster" and {"h1:26379",
     * "h2:26379"}. Without the prefix it throws IllegalArgumentException.
     */
    private String getMasterNameAndHostAndPortStrSet(String connectStr, Set hostAndPortStrSet) {
        if (connectStr.startsWith(CONNECT_PREFIX_SENTINEL)) {
            int hostAndPortStartIdx = connectStr.indexOf(":");
            String rtn = connectStr.substring(CONNECT_PREFIX_SENTINEL.length() + 1, hostAndPortStartIdx);
            connectStr = connectStr.substring(hostAndPortStartIdx + 1);
            String hostAndPortTokens[] = TextUtil.split(connectStr, ",");
            for (int i = 0; i < hostAndPortTokens.length; i++) {
                if (!TextUtil.isEmpty(hostAndPortTokens[i])) {
                    hostAndPortStrSet.add(hostAndPortTokens[i].trim());
                }
            }
            return rtn;
        } else {
            throw (new IllegalArgumentException(
                    "connectionStr should start with sentinel@<masterName>"
            ));
        }
    }

    /**
     * Builds one JedisShardInfo per slave, carrying this wrapper's password and timeout, and
     * passes them with the current master's address and database to a new RoundRobinPool. An empty
     * slave list still builds a pool, with no shards. It is synchronized like initWritePool, so
     * rebuilds started by different listener threads do not interleave.
     */
    private synchronized void initReadPool(List slaveHostAndPorts) {
        List shards = new ArrayList();
        Iterator itr = slaveHostAndPorts.iterator();
        while (itr.hasNext()) {
            HostAndPort hostAndPort = (HostAndPort) itr.next();
            JedisShardInfo jedisShardInfo = new JedisShardInfo(hostAndPort.getHost(), hostAndPort.getPort());
            jedisShardInfo.setPassword(this.password);
            jedisShardInfo.setTimeout(this.timeout);
            shards.add(jedisShardInfo);
        }

        Pool oriPool = this.poolToRead;
        this.poolToRead = new RoundRobinPool(poolConfig, this.currentHostMaster.getHost(),
            this.currentHostMaster.getPort(), this.password, this.database, shards);
        if (oriPool != null) {
            oriPool.destroy();
        }
    }

    /**
     * Rebuilds only when host or port differ from currentHostMaster. The first call always builds,
     * since currentHostMaster starts null and equals returns false for null. When several
     * sentinels announce the same switch, only the first announcement causes a rebuild.
     */
    private synchronized void initWritePool(HostAndPort master, final String useCase) {
        if (!master.equals(this.currentHostMaster)) {
            this.currentHostMaster = master;
            if (log.isDebugEnabled()) {
                log.debug("Created pool: " + master);
            }

            // The use-case lookup goes to the new master and happens only while database is zero
            // or below.
            if (this.database <= 0 && !TextUtil.isEmpty(useCase)) {
                this.database = RedisService.getUseCaseDBid(master.host, master.port, password, timeout, useCase);
            }
            if (log.isInfoEnabled()) {
                log.info("Redis database is :" + database + " for" + useCase);
            }
            final Pool oriPool = this.poolToWrite;
            this.poolToWrite = new JedisPool(poolConfig, master.host, master.port, timeout,
                                             password, database);
            if (oriPool != null) {
                oriPool.destroy();
            }
        }
    }

    /**
     * Queries sentinels in HashSet iteration order, which is not fixed, and stops at the first
     * that answers, filling slaveHostAndPorts from it. A JedisConnectionException is logged and
     * the next sentinel tried; other exceptions propagate. If none answers it throws
     * IllegalArgumentException. It then starts a listener for every listed sentinel, reachable or
     * not, and returns the master.
     */
    private HostAndPort initSentinels(Set sentinels, final String masterName, List slaveHostAndPorts) {
        HostAndPort master = null;
        boolean running = true;
        Iterator itr = sentinels.iterator();
        while (itr.hasNext()) {
            String sentinel = (String) itr.next();
            final HostAndPort hap = toHostAndPort(Arrays.asList(sentinel.split(":")));
            try {
                Jedis jedis = new Jedis(hap.host, hap.port);
                if (master == null) {
                    master = toHostAndPort(jedis.sentinelGetMasterAddrByName(masterName));
                    slaveHostAndPorts.addAll(toSlaveHostAndPort(jedis.sentinelSlaves(masterName)));
                }
                jedis.disconnect();
            } catch (JedisConnectionException e) {
                log.error("Cannot connect to sentinel running @ " + hap + ". Trying next one.");
                log.error(e.getMessage());
                continue;
            }
            // Reached only after a successful query, so the remaining sentinels are not contacted
            // in this first pass.
            break;
        }
        if (master == null) {
            throw new IllegalArgumentException("All sentinels down, cannot determinate where is " +
                masterName + " master is running... sleeping 1000ms.");
        }

        if (log.isInfoEnabled()) {
            log.info("Got master running at " + master + ". Starting sentinel listeners.");
        }
        itr = sentinels.iterator();
        while (itr.hasNext()) {
            String sentinelName = (String) itr.next();
            final HostAndPort sentinelHap = toHostAndPort(Arrays.asList(sentinelName.split(":")));
            // listens for master switches and slave state changes, reconnecting forever
            Thread tmp = new Thread() {
                public void run() {
                    boolean running = true;
                    while (running) {
                        // subscribe blocks on this connection until it fails. A
                        // JedisConnectionException ends it; the thread then sleeps 5000ms and the
                        // loop opens a new connection. An interrupt during the sleep is ignored
                        // and the loop goes on.
                        Jedis jedis = new Jedis(sentinelHap.host, sentinelHap.port);
                        try {
                            jedis.subscribe(new JedisPubSubAdapter() {
                                public void onMessage(String channel, String message) {
                                    if (log.isInfoEnabled()) {
                                        log.info("Sentinel " + sentinelHap + " published: " + channel + " " + message + ".");
                                    }

                                    if ("+switch-master".equals(channel)) {
                                        String[] switchMasterMsg = message.split(" ");

                                        if (masterName.equals(switchMasterMsg[0])) {
                                            initWritePool(toHostAndPort(Arrays.asList(switchMasterMsg[3],
                                                                                    switchMasterMsg[4])), useCase);
                                            refreshSlaves(sentinelHap, masterName);
                                        }

                                    } else if ("+sdown".equals(channel) || "-sdown".equals(channel)) {
                                        String[] switchMasterMsg = message.split(" ");
                                        // Instance details read "<type> <name> <ip> <port> @
                                        // <master name> <master ip> <master port>". Field 0 is the
                                        // type and field 5 the master, so only slave events for
                                        // this master rebuild the read pool.
                                        if ("slave".equals(switchMasterMsg[0]) && masterName.equals(switchMasterMsg[5])) {
                                            refreshSlaves(sentinelHap, masterName);
                                        }
                                    }
                                }
                            }, "+switch-master", "+sdown", "-sdown");
                        } catch (JedisConnectionException e) {
                            log.error("Lost connection to " + sentinelHap + ". Sleeping 5000ms.");
                            log.error(e.getMessage());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e1) {
                                // nop
                            }
                        }
                    }
                }
            };

            // Daemon threads do not keep the JVM alive.
            tmp.setDaemon(true);
            tmp.start();
        }
        return master;
    }

    /**
     * Opens a short connection to the sentinel that published the event and rebuilds the read pool
     * from its current slave list; this runs on that sentinel's listener thread.
     */
    private void refreshSlaves(HostAndPort hap, String masterName) {
        Jedis jedis = new Jedis(hap.host, hap.port);
        initReadPool(toSlaveHostAndPort(jedis.sentinelSlaves(masterName)));
        jedis.disconnect();
    }

    /**
     * Delegates to whichever write pool is current at the moment of return.
     */
    public void returnBrokenResource(final Jedis resource) {
        poolToWrite.returnBrokenResource(resource);
    }

    public void returnResource(final Jedis resource) {
        poolToWrite.returnResource(resource);
    }

    public void returnResourceObject(final Object resource) {
        poolToWrite.returnResourceObject(resource);
    }

    /**
     * Expects a two-element list, host then port text, as sentinel reports a master or as
     * "host:port" split on the colon gives. A non-numeric port throws NumberFormatException.
     */
    private HostAndPort toHostAndPort(List getMasterAddrByNameResult) {
        HostAndPort hap = new HostAndPort();
        hap.host = (String) getMasterAddrByNameResult.get(0);
        hap.port = Integer.parseInt((String) getMasterAddrByNameResult.get(1));
        return hap;
    }

    /**
     * Turns sentinel's slave maps into addresses. Entries whose flags contain "disconnected", such
     * as "slave,disconnected", are skipped; entries without flags are kept.
     */
    private List toSlaveHostAndPort(List slaves) {
        List rtn = new ArrayList();
        Iterator itr = slaves.iterator();
        while (itr.hasNext()) {
            Map slave = (Map) itr.next();
            HostAndPort hap = new HostAndPort();
            String flags = (String) slave.get("flags");
            if (flags != null && flags.indexOf("disconnected") >= 0) {
                continue;
            }
            hap.host = (String) slave.get("ip");
            hap.port = Integer.parseInt((String) slave.get("port"));
            rtn.add(hap);
        }
        return rtn;
    }

    /**
     * Empty JedisPubSub callbacks, so the listener overrides only onMessage.
     */
    public class JedisPubSubAdapter extends JedisPubSub {

        public void onMessage(String channel, String message) {
        }

        public void onPMessage(String pattern, String channel, String message) {
        }

        public void onPSubscribe(String pattern, int subscribedChannels) {
        }

        public void onPUnsubscribe(String pattern, int subscribedChannels) {
        }

        public void onSubscribe(String channel, int subscribedChannels) {
        }

        public void onUnsubscribe(String channel, int subscribedChannels) {
        }
    }


    /**
     * Address compared by port and host; host is dereferenced in equals, so it must be set.
     */
    private class HostAndPort {
        String host;
        int port;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HostAndPort) {
                HostAndPort that = (HostAndPort) obj;
                return this.port == that.port && this.host.equals(that.host);
            } else {
                return false;
            }
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }

    }

    /**
     * Returns the pool current at the call; a later switch replaces the field, not the returned
     * object.
     */
    public Pool getWritePool() {
        return poolToWrite;
    }

    @Override
    public Pool getReadPool() {
        return poolToRead;
    }


}
