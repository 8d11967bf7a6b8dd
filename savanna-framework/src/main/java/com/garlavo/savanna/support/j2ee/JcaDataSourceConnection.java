/*
 * Wraps one physical JDBC connection as a JCA ManagedConnection and hands out a single Connection
 * proxy for it, whose calls go through invoke. The proxy reports close to the registered
 * ConnectionEventListeners instead of closing the connection; only destroy closes it. Between
 * begin and commit or rollback, which arrive through the JtaXaResource built here, commit and
 * rollback on the proxy are ignored. When the data source has an SQL store, statements created
 * through the proxy are wrapped in export proxies. Failures go through handleException, which
 * reports broken connections to the listeners and drops them on read-only connections.
 */
package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.SqlUtil;
import com.garlavo.savanna.support.j2ee.sqlexport.CallableStatementProxy;
import com.garlavo.savanna.support.j2ee.sqlexport.PreparedStatementProxy;
import com.garlavo.savanna.support.j2ee.sqlexport.SqlExportUtil;
import com.garlavo.savanna.support.j2ee.sqlexport.StatementProxy;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.UnavailableException;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class JcaDataSourceConnection implements ManagedConnection, JtaTransactionAware,
        InvocationHandler
{
    private Logger log = Logger.getInstance(JcaDataSourceConnection.class);
    private JcaDataSource m_datasource;
    private Connection m_target;
    private boolean m_readOnly;
    /**
     * Created once in the constructor, so getConnection gives every caller the same handle.
     */
    private Object m_proxy;
    private XAResource m_xares;
    private PrintWriter m_log;
    /**
     * Listeners registered by the connection manager; each event is delivered to them in order of
     * registration.
     */
    private List m_listeners = new ArrayList();
    /**
     * Set by begin and cleared by commit or rollback; while true, the proxy ignores application
     * commit and rollback calls.
     */
    private boolean m_inTransaction;

    public JcaDataSourceConnection(JcaDataSource ds, Connection conn)
    {
        m_datasource = ds;
        m_target = conn;
        m_xares = new JtaXaResource(this);
        ClassLoader cl = m_target.getClass().getClassLoader();
        // The proxy implements only java.sql.Connection and is defined in the driver connection's
        // class loader.
        m_proxy = Proxy.newProxyInstance(cl, new Class[] { java.sql.Connection.class }, this);

        // Read-only mode is copied from the data source at creation; it decides whether
        // broken-connection errors are swallowed in handleException.
        setReadOnly(ds.isReadOnly());
    }

    protected JcaDataSource getJcaDataSource()
    {
        return m_datasource;
    }

    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
    }

    public void setLogWriter(PrintWriter out) throws ResourceException
    {
        m_log = out;
    }

    public PrintWriter getLogWriter() throws ResourceException
    {
        return m_log;
    }

    public ManagedConnectionMetaData getMetaData() throws ResourceException
    {
        throw new UnavailableException("Not supported");
    }

    public void begin() throws Throwable
    {
        m_inTransaction = true;
    }

    public void commit() throws Throwable
    {
        // The flag is cleared before the commit, so even a failed commit ends the proxy's
        // transaction mode.
        m_inTransaction = false;
        try
        {
            m_target.commit();
        }
        catch (Throwable th)
        {
            // The name is passed as a String, not a Method, so the error is either swallowed (a
            // broken read-only connection) or wrapped in NestedRuntimeException; in both cases
            // listeners hear no commit event.
            Throwable h = handleException("commit", th);
            if (h != null)
            {
                throw h;
            }
            return;
        }
        
        // Listeners hear of the commit only after the physical commit has succeeded.
        int type = ConnectionEvent.LOCAL_TRANSACTION_COMMITTED;
        ConnectionEvent e = new ConnectionEvent(this, type);
        for (int n = 0; n < m_listeners.size(); n++)
        {
            ((ConnectionEventListener) m_listeners.get(n)).localTransactionCommitted(e);
        }
    }

    public void rollback() throws Throwable
    {
        // Same order as commit: flag first, then the physical rollback, then the event only on
        // success.
        m_inTransaction = false;
        try
        {
            m_target.rollback();
        }
        catch (Throwable th)
        {
            Throwable h = handleException("rollback", th);
            if (h != null)
            {
                throw h;
            }
            return;
        }
        
        int type = ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK;
        ConnectionEvent e = new ConnectionEvent(this, type);
        for (int n = 0; n < m_listeners.size(); n++)
        {
            ((ConnectionEventListener) m_listeners.get(n)).localTransactionRolledback(e);
        }
    }

    public Object getConnection(Subject subject, ConnectionRequestInfo info)
    {
        // Subject and request info are ignored; the same proxy is returned each time.
        return m_proxy;
    }

    public XAResource getXAResource() throws ResourceException
    {
        return m_xares;
    }

    public LocalTransaction getLocalTransaction() throws ResourceException
    {
        throw new UnavailableException("Not supported");
    }

    public void associateConnection(Object connection) throws ResourceException
    {
        throw new UnavailableException("Not supported");
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        m_listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        m_listeners.remove(listener);
    }

    public void cleanup() throws ResourceException
    {
    }

    /**
     * Closes the physical connection; a failure becomes a ResourceException carrying only the
     * failure's text.
     */
    public void destroy() throws ResourceException
    {
        try
        {
            m_target.close();
        }
        catch (Throwable th)
        {
            throw new ResourceException("Problem closing connection: " + th);
        }
    }

    /**
     * Returns the exception to throw, or null when it is to be swallowed.
     */
    protected Throwable handleException(Object method, Throwable th)
    {
        // Reflective calls wrap the driver's exception, so it is unwrapped before it is
        // classified.
        if (th instanceof InvocationTargetException)
        {
            th = ((InvocationTargetException) th).getTargetException();
        }

        // A connection that SqlUtil judges bad is reported to every listener as a connection
        // error, whatever its mode, so the manager can discard it.
        if (th instanceof SQLException && SqlUtil.isConnectionBad((SQLException) th))
        {
            int type = ConnectionEvent.CONNECTION_ERROR_OCCURRED;
            ConnectionEvent e = new ConnectionEvent(this, type);
            for (int n = 0; n < m_listeners.size(); n++)
            {
                ((ConnectionEventListener) m_listeners.get(n)).connectionErrorOccurred(e);
            }

            // A read-only connection then swallows the error, and the caller gets null back
            // instead of an exception.
            if (m_readOnly)
            {
                log.warn("Handled exception silently for readonly connection at " + method + ", error:" + th);
                if (log.isDebugEnabled())
                {
                    log.debug(th);
                }
                return null;
            }
        }

        // Declared exceptions can only be checked against a real Method; a declared one is
        // returned as is, any other is wrapped unchecked so the proxy never throws an undeclared
        // checked exception.
        if (method instanceof Method && ClassUtil.isThrown((Method) method, th))
        {
            return th;
        }
        
        return new NestedRuntimeException(th);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String methodName = method.getName();
        if (methodName.equals("equals"))
        {
            return (proxy == args[0] ? Boolean.TRUE : Boolean.FALSE);
        }

        if (methodName.equals("hashCode"))
        {
            return new Integer(hashCode());
        }

        try
        {
            // Export wrapping applies only when checkExport agrees: createStatement, or
            // prepareStatement with exportable SQL, and in both cases only when the data source
            // has an SQL store.
            if (checkExport(methodName, args))
            {
                if (methodName.equals("prepareStatement"))
                {
                    // The driver statement is created first with the caller's arguments, then
                    // wrapped in a proxy holding the data source and those arguments.
                    PreparedStatement ret = (PreparedStatement) method.invoke(m_target, args);
                    return Proxy.newProxyInstance(m_target.getClass().getClassLoader(), new Class[] { java.sql.PreparedStatement.class }, new PreparedStatementProxy(
                            m_datasource, ret, args));
                }

                if (methodName.equals("prepareCall"))
                {
                    CallableStatement ret = (CallableStatement) method.invoke(m_target, args);
                    return Proxy.newProxyInstance(m_target.getClass().getClassLoader(), new Class[] { java.sql.CallableStatement.class }, new CallableStatementProxy(
                            m_datasource, ret, (String) args[0]));
                }

                if (methodName.equals("createStatement"))
                {
                    Statement ret = (Statement) method.invoke(m_target, args);
                    return Proxy.newProxyInstance(m_target.getClass().getClassLoader(), new Class[] { java.sql.Statement.class }, new StatementProxy(
                            m_datasource, ret));
                }
            }
            else
            {
                // Close is not forwarded: the physical connection stays open and listeners learn
                // that the handle was closed, so the manager can reuse or release it.
                if (methodName.equals("close"))
                {
                    int type = ConnectionEvent.CONNECTION_CLOSED;
                    ConnectionEvent e = new ConnectionEvent(this, type);
                    for (int n = 0; n < m_listeners.size(); n++)
                    {
                        ((ConnectionEventListener) m_listeners.get(n)).connectionClosed(e);
                    }
                    return null;
                }

                // The flag is set by begin and cleared by this object's own commit or rollback,
                // which call the driver connection directly rather than going through the proxy.
                if (m_inTransaction && (methodName.equals("commit") || methodName.equals("rollback")))
                {
                    // Do nothing: the JTA transaction commits or rolls back the connection
                    return null;
                }
            }

            // Every other call, including statement creation without export, goes straight to the
            // driver connection.
            return method.invoke(m_target, args);
        }
        catch (Throwable th)
        {
            Throwable h = handleException(method, th);
            if (h != null)
            {
                throw h;
            }
            // Reached when handleException swallowed a broken-connection error on a read-only
            // connection.
            return null;
        }
    }

    /**
     * Apart from the SQL check, the answer depends only on the method name; any name other than
     * the two tested gives false.
     */
    public boolean checkExport(String methodName, Object[] args)
    {
        if (m_datasource.getSqlStore() == null) return false;

        if ("prepareStatement".equals(methodName))
        {
            // The SQL string is the first argument of the prepareStatement overloads, and
            // SqlExportUtil decides whether it is exportable.
            return args[0] instanceof String ? SqlExportUtil.isExportable((String) args[0]) : false;
        }
        if ("createStatement".equals(methodName)) return true;
        return false;
    }
}
