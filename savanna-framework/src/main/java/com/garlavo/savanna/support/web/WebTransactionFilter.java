/*
 * Wraps each request that passes through this filter in a JTA transaction taken from the bean
 * manager. init must run first to resolve the UserTransaction into m_txn. doFilter then begins the
 * transaction, runs the rest of the chain through WebFilter, and commits or rolls back according
 * to the status left afterwards. After every request, failed or not, the read/write database flag
 * is cleared and a Hibernate close-session event is published. destroy deregisters the JDBC
 * drivers that DriverManager reports.
 */
package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.service.ReadWriteDBFlagMarker;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.support.hibernate.HibernateSessionEvent;

import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

public class WebTransactionFilter extends WebFilter
{
    private UserTransaction m_txn;

    public void init(FilterConfig config) throws ServletException
    {
        super.init(config);

        BeanManager bm = BeanManagerFactory.getBeanManager();

        // A userTransaction init parameter names the bean explicitly. Without it, the first bean
        // of type UserTransaction is used, and finding neither stops startup with a
        // ServletException.
        String beanId = config.getInitParameter("userTransaction");
        if (beanId == null)
        {
            String[] beanIds = bm.getBeanNames(UserTransaction.class);
            if (beanIds.length > 0) {
                beanId = beanIds[0];
            }
        }

        if (beanId == null) {
            throw new ServletException("Failed to find userTransaction!");
        }

        m_txn = (UserTransaction) bm.getBean(beanId);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException
    {
        // Starts as true so that any exception, including one from begin or commit, ends in a
        // rollback in the finally block.
        boolean rollbackOnly = true;

        try
        {
            m_txn.begin();
            super.doFilter(request, response, filterChain);

            //Check status
            switch (m_txn.getStatus())
            {
                // Only an ACTIVE transaction is committed. NO_TRANSACTION leaves nothing to undo,
                // while every other status, such as MARKED_ROLLBACK, keeps rollbackOnly set and is
                // rolled back below.
                case Status.STATUS_ACTIVE:
                    m_txn.commit();
                    rollbackOnly = false;
                    break;
                case Status.STATUS_NO_TRANSACTION:
                    rollbackOnly = false;
                    break;
                case Status.STATUS_COMMITTED:
                case Status.STATUS_MARKED_ROLLBACK:
                case Status.STATUS_UNKNOWN:
                case Status.STATUS_PREPARED:
                case Status.STATUS_ROLLEDBACK:
                case Status.STATUS_PREPARING:
                case Status.STATUS_COMMITTING:
                case Status.STATUS_ROLLING_BACK:
                default:
                    break;
            }
        } catch (Throwable ex)
        {
            // Logs the failing request's URL. IOException, ServletException and unchecked
            // throwables are rethrown unchanged, and any other checked exception, such as one from
            // the transaction API, is wrapped in NestedRuntimeException to fit doFilter's
            // signature.
            Logger.getInstance(this.getClass()).error(((HttpServletRequest) request).getRequestURL().toString());
            if (ex instanceof IOException) {
                throw (IOException) ex;
            } else if (ex instanceof ServletException) {
                throw (ServletException) ex;
            } else if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else if (ex instanceof Error) {
                throw (Error) ex;
            }
            throw new NestedRuntimeException(ex);
        } finally {
            ReadWriteDBFlagMarker.clearReadWriteFlag();
            if (rollbackOnly)
            {
                // Rollback errors are logged, not thrown, so they cannot replace an exception
                // already leaving the try block.
                try {
                    m_txn.rollback();
                } catch (Throwable ex) {
                    Logger.getInstance(this.getClass()).error(ex);
                }
            }
            EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
        }
    }

    public void destroy()
    {
        super.destroy();
        // A driver that fails to deregister is logged, and the loop moves on to the next one.
        for (Enumeration e = DriverManager.getDrivers(); e.hasMoreElements();)
        {
            Logger log = Logger.getInstance(this.getClass());
            Driver driver = (Driver) e.nextElement();
            try {
                DriverManager.deregisterDriver(driver);
                if (log.isDebugEnabled()) {
                    log.debug("Unregister jdbc driver: " + driver);
                }
            } catch (SQLException ex) {
                log.error("Error deregistering driver: " + driver);
            }
        }
    }
}
