package com.garlavo.savanna.support.sql;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.PoolSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Provide Connection Pooling feature by wrapping a DataSource or JDBC Driver.
 */
public class SqlPoolingDataSource extends SqlDataSource implements Runnable, BeanDisposable {
    // Shared by all instances, cleaned by a single daemon thread
    private static List m_vlist = new ArrayList(); // pooling instances holder
    /**
     * m_active and m_free hold SqlProxy wrappers, not raw connections, and are only changed while
     * holding this instance's lock.
     */
    private Set m_active = new HashSet(); // Active pool
    /**
     * The expiry is in seconds, the same unit setMaxIdle takes: 300 seconds is 5 minutes.
     */
    private PoolSet m_free = new PoolSet(300L); // idle dead time is 5 minutes, expandable
    private int m_maxPool = 50; // max active connections, 0 for unlimited
    private DataSource m_dataSource;

    public SqlPoolingDataSource() {
        // The first instance starts the single cleaner thread shared by all pools; it is a daemon
        // so it does not keep the JVM alive.
        synchronized (m_vlist) {
            if (m_vlist.size() == 0) {
                String tname = ClassUtil.getShortName(getClass());
                Thread t = new Thread(this, tname);
                t.setDaemon(true);
                t.start();
            }
            m_vlist.add(this);
        }
    }

    public void setDataSource(DataSource dataSource) {
        m_dataSource = dataSource;
    }

    public void setMaxPool(int maxPool) {
        m_maxPool = maxPool;
    }

    public void setMaxIdle(long seconds) {
        m_free.setExpireTime(seconds);
    }

    public Connection getConnection() throws SQLException {
        Connection conn = null;
        // With a login timeout of 3, up to 4 attempts are made, each followed by a one-second
        // sleep, before giving up.
        int n = 0;
        
        // a login timeout of 0 waits until a connection is available
        while (n <= getLoginTimeout()) {
            synchronized (this) {
                if ((conn = (Connection) m_free.removeLatest()) != null) {
                    m_active.add(conn);
                    break; // Found free connection
                }

                if ((m_maxPool == 0) || // Unlimited
                        (m_active.size() < m_maxPool)) {
                    // Create new one
                    if (m_dataSource == null) {
                        // Without a wrapped DataSource, the driver settings inherited from
                        // SqlDataSource are used.
                        conn = super.getConnection();
                    } else {
                        String user = getUser();
                        if (user == null) {
                            conn = m_dataSource.getConnection();
                        } else {
                            conn = m_dataSource.getConnection(user, getPassword());
                        }
                    }
                    // Each new connection is wrapped in a proxy bound to this pool, and the proxy
                    // is what is tracked and handed out.
                    conn = SqlProxy.createProxy(this, conn);
                    m_active.add(conn);
                    break;
                }
                // else
                // Full, retry for timeout
            }

            // The sleep is outside the lock, so release can return connections in the meantime.
            try {
                // Wait 1 second, this limit the max connection rate
                Thread.sleep(1000);
            } catch (Exception ex) {
            }

            if (getLoginTimeout() > 0) {
                n++;
            }
        }

        if (conn == null) {
            throw new SQLException("Connection pool timed out!");
        }

        return conn;
    }

    public Connection getConnection(String user, String pwd) throws SQLException {
        // Cannot set User/password to underlay DataSource
        return getConnection();
    }
    
    protected void release(Connection conn) throws SQLException {
        SqlProxy proxy = SqlProxy.getProxy(conn);
        
        // A bad connection is dropped and its real connection closed; a good one goes back to idle
        // only if it was active, so releasing it twice adds it once.
        if (proxy.isBad()) {
            synchronized (this) {
                m_active.remove(conn); // Remove from Active pool
            }
            if (!proxy.getConnection().isClosed()) {
                proxy.getConnection().close(); // Ensure connection is closed
            }
        } else {
            synchronized (this) {
                if (m_active.remove(conn)) { // Remove from Active pool
                    // Add to idle pool properly
                    m_free.add(conn);
                }
            }
        }
    }

    /**
     * Stop all Connection pooling, close all idle connections.
     */
    public void beanDispose() {
        // Disposing any one instance closes the idle connections of every pool; active connections
        // are left open.
        for (int n = 0; n < m_vlist.size(); n++) {
            SqlPoolingDataSource ds = (SqlPoolingDataSource) m_vlist.get(n);
            Iterator i = ds.m_free.iterator();
            while (i.hasNext()) {
                try {
                    // the proxy's close would only release it: the idle connection itself is closed
                    SqlProxy.getProxy((Connection) i.next()).getConnection().close();
                } catch (SQLException ex) {
                    // ignore
                }
            }
            ds.m_free.clear();
        }
    }

    public void run() {
        // One list is reused for every pass instead of allocating a new one each second.
        List list = new ArrayList(); // Reduce Heap usage
        
        while (true) {
            List vlist = m_vlist;
            if (vlist == null) {
                return; // escape to stop
            }
            
            // Clean idle pool
            for (int n = 0; n < vlist.size(); n++) {
                SqlPoolingDataSource ds = (SqlPoolingDataSource) vlist.get(n);
                // Expired entries from all pools are collected first and closed afterwards, with
                // close errors ignored.
                ds.m_free.removeExpired(list);
            }
            
            // Close connections
            int count = list.size();
            for (int n = 0; n < count; n++) {
                try {
                    SqlProxy.getProxy((Connection) list.get(n)).getConnection().close();
                } catch (SQLException ex) {
                }
            }
            list.clear();

            // Check again in 1 second
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
        }
    }
}
