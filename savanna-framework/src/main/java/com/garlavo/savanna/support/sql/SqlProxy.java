package com.garlavo.savanna.support.sql;

import com.garlavo.savanna.common.util.SqlUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Wrap original Connection to pooled. e.g. when Connection closed, it will be put back to the Pool.
 */
public class SqlProxy implements InvocationHandler {
    private DataSource m_ds;
    private Connection m_conn;
    private Connection m_proxy;
    private boolean m_bad = false; // true indicate Connection IO error occurred

    private SqlProxy(DataSource ds, Connection conn) {
        m_ds = ds;
        m_conn = conn;
        // Dynamic Proxy
        ClassLoader cl = conn.getClass().getClassLoader();
        Class[] args = new Class[1];
        args[0] = Connection.class;
        // Only Connection is implemented, so the proxy cannot be cast to the driver's connection
        // class. Use getConnection for that.
        m_proxy = (Connection) Proxy.newProxyInstance(cl, args, this);
    }

    /**
     * Proxy.getInvocationHandler rejects a non-proxy with IllegalArgumentException. A proxy with
     * another handler fails the cast.
     */
    public static SqlProxy getProxy(Connection conn) {
        return (SqlProxy) Proxy.getInvocationHandler(conn);
    }

    /**
     * Create proxy for Connection
     */
    public static Connection createProxy(DataSource ds, Connection conn) {
        SqlProxy proxy;
        
        // Wrapping a proxy again would nest handlers. The existing handler is reused instead, and
        // ds is then ignored.
        if (Proxy.isProxyClass(conn.getClass()) && Proxy.getInvocationHandler(conn) instanceof SqlProxy) {
            // got proxy, reuse the original proxy
            proxy = (SqlProxy) Proxy.getInvocationHandler(conn);
        } else {
            // new one
            proxy = new SqlProxy(ds, conn);
        }
        return proxy.m_proxy;
    }

    /**
     * Does this connection has any IO delivery failure.
     */
    public boolean isBad() {
        return m_bad;
    }

    /**
     * Return original connection  
     */
    public Connection getConnection() {
        return m_conn;
    }

    /**
     * Method invoker
     */
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        Object result = null;
        
        try {
            String method = m.getName();
            if ("close".equals(method)) {
                // pooled connections are returned to the pool instead of closed
                if (m_ds instanceof SqlPoolingDataSource) {
                    ((SqlPoolingDataSource) m_ds).release((Connection) proxy);
                } else {
                    // Without a pooling data source, close really closes the driver connection.
                    result = m.invoke(m_conn, args);
                }
            } else if ("hashCode".equals(method)) {
                // hashCode and equals go by proxy identity, not the driver's, so two proxies are
                // equal only when they are the same object.
                return new Integer(System.identityHashCode(proxy));
            } else if ("equals".equals(method)) {
                return (proxy == args[0]) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                // delegate to the original connection
                result = m.invoke(m_conn, args);
            }
        } catch (InvocationTargetException ex) {
            // Any SQLException should be delegated
            Throwable th = ex.getTargetException();
            if (th instanceof SQLException) {
                // Assigned on each SQLException, so the flag reflects the latest failure only.
                m_bad = SqlUtil.isConnectionBad((SQLException) th);
            }
            // Rethrown unwrapped so callers see the driver's exception, not
            // InvocationTargetException.
            throw th;
        }
        
        return result;
    }
}
