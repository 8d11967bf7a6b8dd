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
 * <p>Default implementation for managing connection factory.</p>
 */

public class JcaConnectionManager implements ConnectionManager, ConnectionEventListener, BeanInitializable, BeanDisposable, Runnable, Synchronization {

	static final long serialVersionUID = 200875539930753790L;

	/** logger */
	private Logger m_log = Logger.getInstance(JcaConnectionManager.class);

	/** transaction manager */
	private TransactionManager m_tm = null;

	/**
	 * Per thread: m_local holds connections closed inside a JTA transaction, m_bad holds
	 * connections reported as failed, and m_enlisted is non-null once this manager is registered
	 * with the current transaction.
	 */
	private ThreadLocal m_local = new ThreadLocal();
	private ThreadLocal m_bad = new ThreadLocal();
	private ThreadLocal m_enlisted = new ThreadLocal();
	/**
	 * m_global maps each factory to its PoolSet of free connections. m_mcfMap maps each created
	 * connection back to its factory so it returns to the right pool. Pool access is synchronized
	 * on m_global.
	 */
	private Map m_global = new Hashtable();
	private Map m_mcfMap = new Hashtable();

	/**
	 * At 0, closed connections are destroyed instead of pooled.
	 */
	private int m_maxPool = 50;
	/**
	 * In seconds. It is the PoolSet idle limit and also the monitor sweep interval.
	 */
	private long m_maxIdle = 300;	// 5 minutes

	private boolean m_killed = false;
	private Thread m_thread;

	/**
	 * Constructor.
	 */
	public JcaConnectionManager() {
		super();
	}

	/**
	 * Setter for transaction manager.
	 */
	public void setTransactionManager(TransactionManager tm) {
		m_tm = tm;
	}

	/**
	 * Setter for max connections in the pool, 0=no pooling.
	 */
	public void setMaxPoolSize(int size) {
		m_maxPool = size;
	}

	/**
	 * Setter for max idle time (in seconds).
	 */
	public void setMaxIdleTime(int seconds) {
		m_maxIdle = seconds;
	}

	/**
	 * Initialize the connection manager.
	 */
	public void beanInitialize() {
		// sanity checks
		if (m_tm == null) throw new IllegalStateException("transactionManager not defined!");

		// create monitor for connections
		if (m_maxPool > 0 && m_maxIdle > 0) {
			// The monitor runs only when pooling and expiry are both on. It is a daemon thread, so
			// it does not keep the JVM alive.
			Thread t = new Thread(this);
			t.setName("JcaMonitor");
			t.setDaemon(true);
			t.start();
			m_thread = t;
		}
	}

	/**
	 * Allocate a connection (software artifact) - server internal usage.
	 */
	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo) throws ResourceException, ApplicationServerInternalException {
		// The subject is always null, so matching relies on the request info alone.
		Subject subject = null;
		ManagedConnection mc = null;
		boolean isLocal = false;

		// look in thread local
		Set local = (Set) m_local.get();
		if (local == null) {
			m_local.set(local = new HashSet());
		} else {
			// The do/while(false) exists only so break can leave the block.
			do {
				// return connection if available
				mc = mcf.matchManagedConnections(local, subject, cxRequestInfo);
				if (mc != null) {
					if (m_log.isDebugEnabled()) m_log.debug("Got from local pool: " + mc);
					local.remove(mc);
					// Local connections are already enlisted in this transaction, so enlistment
					// below is skipped.
					isLocal = true;
					break;
				}
			} while(false);
		}

		// look in global pool
		if (mc == null) {
			// register for notifications
			if (m_enlisted.get() == null) {
				try {
					// This registers once per transaction so afterCompletion can move the local
					// pool back to the global pool.
					Transaction t = m_tm.getTransaction();
					if (t != null) {
						m_tm.getTransaction().registerSynchronization(this);
						m_enlisted.set(Boolean.TRUE);
					}
				} catch(Exception ex) {
					m_log.error(ex);
					String error = ex.toString();
					throw new ApplicationServerInternalException(error);
				}
			}

			// look up global pool
			synchronized(m_global) {
				// The pool for each factory is created on first use.
				Set free = (PoolSet) m_global.get(mcf);
				if (free == null) {
					free = new PoolSet(m_maxIdle);
					m_global.put(mcf, free);
				}
				// return connection if available
				mc = mcf.matchManagedConnections(free, subject, cxRequestInfo);
				if (mc != null) {
					if (m_log.isDebugEnabled()) m_log.debug("Got from global pool: " + mc);
					// The connection is removed under the lock, so two threads cannot take the
					// same one.
					free.remove(mc);
				}
			}

			// create new connection
			if (mc == null) {
				mc = mcf.createManagedConnection(subject, cxRequestInfo);
				if (mc == null) throw new NullPointerException();
				m_log.debug("New: " + mc);
				// The owning factory is needed later to return the connection to its pool.
				m_mcfMap.put(mc, mcf);
			}

			// hook for notifications
			mc.addConnectionEventListener(this);
		}

		// always hook session to transaction
		XAResource xares = mc.getXAResource();
		// New and global-pool connections are enlisted with the current transaction, if there is
		// one.
		if (xares != null && !isLocal) {
			try {
				Transaction txn = m_tm.getTransaction();
				if (txn != null) txn.enlistResource(xares);
			} catch(Throwable ex) {
				m_log.error(ex);
				throw new ApplicationServerInternalException(ex.toString());
			}
		}

		return mc.getConnection(subject, cxRequestInfo);
	}

	/**
	 * <i>Implements: Synchronization.beforeCompletion()</i><br>
	 * JTA is about to commit a transaction.
	 */
	public void beforeCompletion() {
	}

	/**
	 * <i>Implements: Synchronization.afterCompletion(int status)</i><br>
	 * JTA has completed a transaction.
	 */
	public void afterCompletion(int status) {
		Set local = (Set) m_local.get();
		Set bad = (Set) m_bad.get();

		// put back local pool to global pool
		if (m_log.isDebugEnabled()) m_log.debug("Move local to global pool, size: " + local.size());
		for(Iterator i=local.iterator(); i.hasNext();) {
			ManagedConnection mc = (ManagedConnection) i.next();

			// cleanup the connection
			try {
				mc.removeConnectionEventListener(this);
				mc.cleanup();
			} catch(Throwable th) {
				m_log.error(th);
				// A connection whose cleanup fails is neither pooled nor destroyed here.
				continue;
			}

			// don't return to pool (1) on error, (2) max pool size is 0
			if (bad == null || !bad.contains(mc)) {
				synchronized(m_global) {
					PoolSet free = (PoolSet) m_global.get(m_mcfMap.get(mc));
					// When pooling is off or the connection is bad, mc stays set and is destroyed
					// below.
					if (m_maxPool > 0) {
						if (m_log.isDebugEnabled()) m_log.debug("Moved local to global pool: " + mc);
						free.add(mc);

						// re-org pool size
						if (free.size() > m_maxPool) {
							mc = (ManagedConnection) free.removeEldest();
						} else {
							mc = null;
						}
					}
				}
			}

			// destroy connection not kept in the pool
			if (mc != null) {
				destroy(mc);
			}
		}

		// unregister bad connections
		if (bad != null) bad.clear();

		// clear data
		local.clear();

		// allow to register again
		m_enlisted.set(null);
	}

	/**
	 * <i>Implements: ConnectionEventListener.localTransactionStarted(ConnectionEvent event)</i><br>
	 */
	public void localTransactionStarted(ConnectionEvent event) {
	}

	/**
	 * <i>Implements: ConnectionEventListener.localTransactionCommitted(ConnectionEvent event)</i><br>
	 */
	public void localTransactionCommitted(ConnectionEvent event) {
	}

	/**
	 * <i>Implements: ConnectionEventListener.localTransactionRolledback(ConnectionEvent event)</i><br>
	 */
	public void localTransactionRolledback(ConnectionEvent event) {
	}

	/**
	 * <i>Implements: ConnectionEventListener.connectionErrorOccurred(ConnectionEvent event)</i><br>
	 */
	public void connectionErrorOccurred(ConnectionEvent event) {
		Set set = (Set) m_bad.get();
		if (set == null) {
			m_bad.set(set = new HashSet());
		}
		// A recorded connection is destroyed instead of pooled when it is closed or its
		// transaction completes.
		set.add((ManagedConnection)event.getSource());
	}

	/**
	 * <i>Implements: ConnectionEventListener.connectionClosed(ConnectionEvent event)</i><br>
	 */
	public void connectionClosed(ConnectionEvent event) {
		ManagedConnection mc = (ManagedConnection)event.getSource();

		boolean jta = false;
		try {
			XAResource xares = mc.getXAResource();
			// Inside a JTA transaction, the connection is kept in the thread-local pool uncleaned.
			// The same thread then reuses it without enlisting again.
			if (xares != null && m_tm.getTransaction() != null) jta = true;
		} catch(Throwable th) {
			m_log.error(th);
		}

		try {
			Set local = (Set) m_local.get();
			Set bad = (Set) m_bad.get();
			// Bad connections fall through to destroy, as do non-JTA connections when pooling is
			// off.
			do {
				// move connection to global pool
				if (bad != null && bad.contains(mc)) {
					// we have a bad connection
				} else if (jta) {
					if (m_log.isDebugEnabled()) m_log.debug("Put into local pool: " + mc);
					local.add(mc);
					break;
				} else if (m_maxPool > 0) {
					mc.removeConnectionEventListener(this);
					mc.cleanup();
					synchronized(m_global) {
						Object mcf = m_mcfMap.get(mc);
						PoolSet free = (PoolSet) m_global.get(mcf);
						free.add(mc);
						if (free.size() > m_maxPool) {
							mc = (ManagedConnection) free.removeEldest();
						} else {
							if (m_log.isDebugEnabled()) m_log.debug("Put into global pool: " + mc);
							mc = null;
						}
					}
				}

				// destroy connection
				if (mc != null) destroy(mc);
			} while(false);
		} catch(Throwable th) {
			// Failures are logged only and never reach the code that closed the connection.
			m_log.error(th);
		}
	}

	/**
	 * <i>Implements: Runnable.run()</i><br>
	 * Expire unused connection.
	 */
	public void run() {
		List list = new ArrayList();

		loop:
		while (!isKilled()) {
			// collect expired connections from global pool
			synchronized(m_global) {
				// Expired connections are collected under the lock and destroyed outside it, so
				// slow destroy calls do not block allocation.
				for(Iterator g=m_global.entrySet().iterator(); g.hasNext();) {
					Map.Entry entry = (Map.Entry) g.next();
					PoolSet free = (PoolSet) entry.getValue();
					free.removeExpired(list);
				}
			}

			// destroy connection
			int count = list.size();
			for(int n=0; n<count; n++) {
				destroy((ManagedConnection) list.get(n));
			}
			list.clear();

			// process items every m_maxIdle seconds
			try {
				// Sleeping in one-second steps lets dispose stop the loop within about a second.
				// With 300, a sweep runs roughly every 300 seconds.
				for(int n=0; n<m_maxIdle; n++) {
					if (isKilled()) break loop;
					Thread.sleep(1000);
				}
			} catch(Exception ex) {
			}
		}
	}

	/**
	 * Destroy a managed connection, for internal use ONLY.
	 */
	private void destroy(ManagedConnection mc) {
		try {
			if (m_log.isDebugEnabled()) m_log.debug("Destroy: " + mc);
			m_mcfMap.remove(mc);
			mc.destroy();
		} catch(Throwable th) {
			m_log.error(th);
		}
	}

	/**
	 * Check if this thread is to be killed.
	 */
	private boolean isKilled() {
		return m_killed;
	}

	/**
	 * <i>Implements: BeanDisposable.beanDispose()</i><br>
	 */
	public void beanDispose() {
		// This is set before the interrupt so the woken monitor sees it and exits.
		m_killed = true;
		if (m_thread != null) {
			m_thread.interrupt();
			m_thread = null;
		}

		// destroy global pool
		synchronized(m_global) {
			// Only free pooled connections are destroyed here. Connections in use or in
			// thread-local pools are not touched.
			for(Iterator i=m_global.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				Set set = (Set) entry.getValue();
				for(Iterator is=set.iterator(); is.hasNext();) {
					destroy((ManagedConnection)is.next());
				}
				set.clear();
			}
			m_global.clear();
		}
	}
}
