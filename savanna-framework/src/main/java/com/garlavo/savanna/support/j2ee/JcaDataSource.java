/*
 * Exposes a target JDBC DataSource through a JCA ManagedConnectionFactory so that a container
 * ConnectionManager can pool its connections. getObject returns a DataSource proxy whose handler
 * is this object. A getConnection call on that proxy goes to the ConnectionManager, which calls
 * back createManagedConnection or matchManagedConnections and returns the handle of a
 * JcaDataSourceConnection. Every other DataSource call is passed to the target. The target, the
 * password and its cipher must be set before the first getObject call, because the password is
 * decrypted only while the proxy is still unbuilt.
 */
package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.bean.BeanFactory;
import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.security.TextCipher;
import com.garlavo.savanna.support.j2ee.sqlexport.DataSourceSqlStore;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.UnavailableException;
import javax.security.auth.Subject;
import javax.sql.DataSource;

public class JcaDataSource implements BeanFactory, ManagedConnectionFactory,
        InvocationHandler, BeanInitializable
{
    static final long serialVersionUID = 6907884280633473479L;
    private ConnectionManager m_connectionManager;
    private DataSource m_target;
    /**
     * Built once by getObject and returned to every later caller.
     */
    private Object m_proxy;
    private PrintWriter m_log;
    private DataSourceSqlStore m_store;
    /**
     * Applied to each new physical connection; defaults to read committed.
     */
    private int m_isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    private boolean m_readOnly;
    private String m_user;
    private String m_password;
    private TextCipher m_passwordCipher;
    private boolean m_sendStringParametersAsUnicode = false;

    public void setTargetDataSource(DataSource datasource)
    {
        m_target = datasource;
    }

    public void setConnectionManager(ConnectionManager connectionManager)
    {
        m_connectionManager = connectionManager;
    }

    public void setSqlStore(DataSourceSqlStore store)
    {
        m_store = store;
    }

    public DataSourceSqlStore getSqlStore()
    {
        return m_store;
    }

    public void setIsolationLevel(int level)
    {
        m_isolationLevel = level;
        Logger.getInstance(getClass()).info("Isolation level: " + level);
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
        Logger.getInstance(getClass()).info("Read only: " + readOnly);
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public void setPasswordCipher(TextCipher passwordCipher)
    {
        m_passwordCipher = passwordCipher;
    }

    public boolean isSendStringParametersAsUnicode()
    {
        return m_sendStringParametersAsUnicode;
    }

    public void setSendStringParametersAsUnicode(boolean sendStringParametersAsUnicode)
    {
        m_sendStringParametersAsUnicode = sendStringParametersAsUnicode;
    }

    /**
     * Synchronized so that concurrent first calls build one proxy and decrypt the password once.
     */
    public synchronized Object getObject() throws Exception
    {
        if (m_target == null) throw new Exception("targetDataSource is not defined!");
        
        // The m_proxy == null guard means decryption runs only on the call that builds the proxy;
        // a later call would otherwise decrypt the already plain text again.
        if (m_proxy == null && m_passwordCipher != null && !TextUtil.isEmpty(m_password))
        {
            m_password = m_passwordCipher.decrypt(m_password);
        }
        
        if (m_proxy == null)
        {
            // The proxy is defined in the target's class loader and implements only
            // javax.sql.DataSource.
            ClassLoader cl = m_target.getClass().getClassLoader();
            m_proxy = Proxy.newProxyInstance(cl, new Class[] { javax.sql.DataSource.class }, this);
        }
        return m_proxy;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String methodName = method.getName();

        // Equality is proxy identity and the hash is this handler's, so these two calls never
        // reach the target.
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
            // Every getConnection overload lands here, including the one taking a user and
            // password, whose arguments are ignored; credentials come from setUser and setPassword
            // inside createManagedConnection.
            if (methodName.equals("getConnection"))
            {
                return m_connectionManager.allocateConnection(this, null);
            }

            return method.invoke(m_target, args);
        }
        catch (ResourceAllocationException ex)
        {
            // createManagedConnection wraps its SQLException in a ResourceAllocationException;
            // unwrapping it here lets the caller of getConnection see that SQLException.
            throw ex.getCause();
        }
        catch (Throwable e)
        {
            // A reflective call to the target wraps the target's own exception, so it is unwrapped
            // first.
            if (e instanceof InvocationTargetException)
            {
                e = ((InvocationTargetException) e).getTargetException();
            }

            // An exception that ClassUtil.isThrown matches to the method passes through as is; any
            // other is wrapped in an unchecked NestedRuntimeException, since a proxy throwing an
            // undeclared checked exception makes the JVM raise UndeclaredThrowableException
            // instead.
            if (ClassUtil.isThrown(method, e))
            {
                throw e;
            }

            throw new NestedRuntimeException(e);
        }
    }

    public Object createConnectionFactory(ConnectionManager cm) throws ResourceException
    {
        throw new UnavailableException("Not implemented");
    }

    public Object createConnectionFactory() throws ResourceException
    {
        throw new UnavailableException("Not implemented");
    }

    public ManagedConnection createManagedConnection(Subject subject,
            ConnectionRequestInfo info) throws ResourceException
    {
        try
        {
            // With an empty user the target's default credentials are used; otherwise the user and
            // the password, already decrypted by getObject.
            Connection conn = TextUtil.isEmpty(m_user) ? m_target.getConnection() : m_target
                    .getConnection(m_user, m_password);
            // Each setting is changed only when it differs, sparing driver calls; autocommit is
            // turned off so that work stays uncommitted until commit or rollback is called.
            if (conn.getAutoCommit()) conn.setAutoCommit(false);
            if (conn.getTransactionIsolation() != m_isolationLevel)
                conn.setTransactionIsolation(m_isolationLevel);
            if (conn.isReadOnly() != m_readOnly) conn.setReadOnly(m_readOnly);

            Logger log = Logger.getInstance(getClass());
            if (log.isDebugEnabled())
            {
                log.debug("Created a connection to " + conn.getCatalog()
                        + ", isolation level: " + m_isolationLevel + ", read only: " + m_readOnly);
            }
            return new JcaDataSourceConnection(this, conn);
        }
        catch (SQLException ex)
        {
            // Wrapped to fit the JCA signature and unwrapped again in invoke.
            throw new ResourceAllocationException(ex);
        }
    }

    /**
     * Returns the first connection in the set that this factory created, or null when none matches
     * or the set is null or empty, which lets the ConnectionManager create a new one; subject and
     * request info play no part.
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject,
            ConnectionRequestInfo info) throws ResourceException
    {
        ManagedConnection mc;
        if (connectionSet != null && connectionSet.size() > 0)
        {
            Object obj;
            for (Iterator i = connectionSet.iterator(); i.hasNext();)
            {
                obj = i.next();
                if (obj instanceof JcaDataSourceConnection)
                {
                    mc = (JcaDataSourceConnection) obj;
                    if (((JcaDataSourceConnection) mc).getJcaDataSource() == this)
                    {
                        return mc;
                    }
                }
            }
        }
        return null;
    }

    public void setLogWriter(PrintWriter out) throws ResourceException
    {
        m_log = out;
    }

    public PrintWriter getLogWriter() throws ResourceException
    {
        return m_log;
    }
    
    public void beanInitialize() throws Throwable
    {
        // Passes the unicode flag to the target during bean setup, so only the value set before
        // initialization reaches it.
        SendStringParametersAsUnicodeSetter.getInstance().setSendStringParametersAsUnicode(m_target, isSendStringParametersAsUnicode());
    }

    public String toString()
    {
        return m_target.toString();
    }
}
