package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.PoolSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Our default connection manager implemented following JEE connection manager
 * specification. This connection manager enlist the connection resource to the
 * current transaction hence has the transactional behaviour.
 */
public class JcaConnectionManager implements ConnectionManager, ConnectionEventListener, BeanInitializable,
        BeanDisposable, Runnable, Synchronization {

    // ===== CONSTANTS =========================================================

    static final long serialVersionUID = 200875539930753790L;

    // ===== MEMBER VARIABLES ==================================================

    private Logger m_log = Logger.getInstance(JcaConnectionManager.class);

    private TransactionManager m_tm = null;

    /** Local pool, for each thread */
    private ThreadLocal m_local = new ThreadLocal();

    /** Bad connection */
    private ThreadLocal m_bad = new ThreadLocal();

    /** Enlisted tag */
    private ThreadLocal m_enlisted = new ThreadLocal();

    /** Global pool */
    private Map m_global = new Hashtable();

    /** MCF mapping */
    private Map m_mcfMap = new Hashtable();

    private int m_maxPool = 50;

    private long m_maxIdle = 300;

    private boolean m_killed = false;

    // ===== BEAN METHODS ======================================================

    /**
     * Set JTA transaction manager.
     *
     * @param tm
     *            JTA transaction manager.
     */
    public void setTransactionManager(TransactionManager tm) {
        m_tm = tm;
    }

    /**
     * Set maximum pool size.
     *
     * @param size
     *            Maximum pool size.
     */
    public void setMaxPoolSize(int size) {
        m_maxPool = size;
    }

    /**
     * Set maximum idle time.
     *
     * @param seconds
     *            Maximum idle time.
     */
    public void setMaxIdleTime(int seconds) {
        m_maxIdle = seconds;
    }

    // ===== METHODS ===========================================================

    /** @inheritDoc */
    public void beanInitialize() {
        if (m_tm == null)
            throw new IllegalStateException("transactionManager not defined!");

        if (m_maxPool > 0 && m_maxIdle > 0) {
            Thread t = new Thread(this);
            t.setName("JcaMonitor");
            t.setDaemon(true);
            t.start();
        }
    }

    /** @inheritDoc */
    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo)
            throws ResourceException, ApplicationServerInternalException {
        Subject subject = null;
        ManagedConnection mc = null;

        Set local = (Set) m_local.get();

        boolean isLocal = false;

        if (local == null) {
            m_local.set(local = new HashSet());
        } else {
            mc = mcf.matchManagedConnections(local, subject, cxRequestInfo);

            if (mc != null) {
                m_log.debug("Got from local pool");
                local.remove(mc);
                isLocal = true;
            }
        }

        if (mc == null) {
            if (m_enlisted.get() == null) {
                try {
                    Transaction t = m_tm.getTransaction();

                    if (t != null) {
                        m_tm.getTransaction().registerSynchronization(this);

                        m_enlisted.set(Boolean.TRUE);
                    }
                } catch (Exception ex) {
                    m_log.error(ex);
                    String error = ex.toString();
                    throw new ApplicationServerInternalException(error);
                }
            }

            synchronized (m_global) {
                Set free = (PoolSet) m_global.get(mcf);

                if (free == null) {
                    free = new PoolSet(m_maxIdle);
                    m_global.put(mcf, free);
                }

                mc = mcf.matchManagedConnections(free, subject, cxRequestInfo);

                if (mc != null) {
                    m_log.debug("Got from global pool");
                    free.remove(mc);
                }
            }

            if (mc == null) {
                mc = mcf.createManagedConnection(subject, cxRequestInfo);

                if (mc == null)
                    throw new NullPointerException();

                m_log.debug("New: " + mc);

                m_mcfMap.put(mc, mcf);
            }

            mc.addConnectionEventListener(this);
        }

        XAResource xares = mc.getXAResource();

        if (xares != null && !isLocal) {
            try {
                Transaction txn = m_tm.getTransaction();

                if (txn != null)
                    txn.enlistResource(xares);
            } catch (Throwable ex) {
                m_log.error(ex);
                throw new ApplicationServerInternalException(ex.toString());
            }
        }

        return mc.getConnection(subject, cxRequestInfo);
    }

    /** @inheritDoc */
    public void beforeCompletion() {
    }

    /** @inheritDoc */
    public void afterCompletion(int status) {
        Set local = (Set) m_local.get();
        Set bad = (Set) m_bad.get();

        m_log.debug("Move local to global pool, local: " + local.size());

        ManagedConnection mc;
        Iterator i = local.iterator();

        while (i.hasNext()) {
            mc = (ManagedConnection) i.next();
            try {
                mc.removeConnectionEventListener(this);
                mc.cleanup();
            } catch (Throwable th) {
                m_log.error(th);
                continue;
            }

            if (bad == null || !bad.contains(mc)) {
                synchronized (m_global) {
                    PoolSet free = (PoolSet) m_global.get(m_mcfMap.get(mc));

                    if (m_maxPool > 0) {
                        free.add(mc);

                        if (free.size() > m_maxPool) {
                            mc = (ManagedConnection) free.removeEldest();
                        } else
                            mc = null;
                    }
                }
            }

            if (mc != null) {
                destroy(mc);
            }
        }

        if (bad != null)
            bad.clear();

        local.clear();

        m_enlisted.set(null);
    }

    /** @inheritDoc */
    public void localTransactionStarted(ConnectionEvent event) {
    }

    /** @inheritDoc */
    public void localTransactionCommitted(ConnectionEvent event) {
    }

    /** @inheritDoc */
    public void localTransactionRolledback(ConnectionEvent event) {
    }

    /** @inheritDoc */
    public void connectionErrorOccurred(ConnectionEvent event) {
        Set set = (Set) m_bad.get();

        if (set == null)
            m_bad.set(set = new HashSet());

        set.add((ManagedConnection) event.getSource());
    }

    /** @inheritDoc */
    public void connectionClosed(ConnectionEvent event) {
        ManagedConnection mc = (ManagedConnection) event.getSource();

        boolean jta = false;
        try {
            XAResource xares = mc.getXAResource();

            if (xares != null)
                if (m_tm.getTransaction() != null)
                    jta = true;
        } catch (Throwable th) {
            m_log.error(th);
        }

        try {
            Set local = (Set) m_local.get();
            Set bad = (Set) m_bad.get();

            if (bad == null || !bad.contains(mc)) {
                if (jta) {
                    m_log.debug("Put into local pool");
                    local.add(mc);
                    mc = null;
                }

                // Here the transactional is already false.
                else if (m_maxPool > 0) {
                    mc.removeConnectionEventListener(this);
                    mc.cleanup();

                    synchronized (m_global) {
                        Object mcf = m_mcfMap.get(mc);
                        PoolSet free = (PoolSet) m_global.get(mcf);
                        free.add(mc);

                        if (free.size() > m_maxPool)
                            mc = (ManagedConnection) free.removeEldest();
                        else {
                            m_log.debug("Put into global pool");
                            mc = null;
                        }
                    }
                }
            }

            if (mc != null) {
                destroy(mc);
            }
        } catch (Throwable th) {
            m_log.error(th);
        }
    }

    public void run() {
        int count, n;
        ManagedConnection mc;
        List list = new ArrayList();

        while (!isKilled()) {
            synchronized (m_global) {
                Iterator i = m_global.entrySet().iterator();

                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry) i.next();
                    ((PoolSet) entry.getValue()).removeExpired(list);
                }
            }

            count = list.size();

            for (n = 0; n < count; n++) {
                mc = (ManagedConnection) list.get(n);
                destroy(mc);
            }

            list.clear();

            try {
                for (n = 0; n < m_maxIdle && !isKilled(); n++)
                    Thread.sleep(1000);
            } catch (Exception ex) {
            }
        }
    }

    private void destroy(ManagedConnection mc) {
        try {
            m_log.debug("Destroy: " + mc);
            m_mcfMap.remove(mc);
            mc.destroy();
        } catch (Throwable th) {
            m_log.error(th);
        }
    }

    private boolean isKilled() {
        return m_killed;
    }

    /** @inheritDoc */
    public void beanDispose() {
        m_killed = true;

        synchronized (m_global) {
            Iterator i = m_global.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                Set set = ((Set) entry.getValue());

                Iterator is = set.iterator();

                while (is.hasNext()) {
                    destroy((ManagedConnection) is.next());
                }

                set.clear();
            }

            m_global.clear();
        }
    }
}
