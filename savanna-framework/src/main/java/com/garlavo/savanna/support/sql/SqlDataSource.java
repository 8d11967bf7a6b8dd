/*
 * Adapts a JDBC Driver to the DataSource interface. The driver is loaded by class name, and each
 * getConnection call asks it directly for a new connection, using the stored URL and a Properties
 * object that holds user and password. No pooling happens here, and the log writer and login
 * timeout are only stored and returned. setDriver and setUrl must both be called before any
 * getConnection call.
 */
package com.garlavo.savanna.support.sql;

import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Wrap JDBC Driver as DataSource like structure.
 */
public class SqlDataSource implements DataSource {
    private Driver m_driver;
    private String m_url;
    /**
     * Holds the "user" and "password" entries that the setters write and that are handed to
     * Driver.connect on every call.
     */
    private Properties m_props = new Properties();

    // DataSource extension
    private PrintWriter m_writer = null;
    private int m_timeOut = 0;

    /**
     * Assign driver by name.
     *
     * @param className the class name of driver
     */
    public void setDriver(String className) {
        try {
            Class clazz = Class.forName(className);
            // newInstance needs a public no-argument constructor; any load or instantiation
            // failure comes out wrapped as an unchecked NestedRuntimeException.
            m_driver = (Driver) clazz.newInstance();
        } catch (Exception ex) {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * Assign url by jdbc format.
     */
    public void setUrl(String url) {
        m_url = url;
    }

    public String getUser() {
        return (String) m_props.get("user");
    }

    public void setUser(String user) {
        m_props.put("user", user);
    }

    public String getPassword() {
        return (String) m_props.get("password");
    }

    public void setPassword(String pwd) {
        m_props.put("password", pwd);
    }

    public int getLoginTimeout() throws SQLException {
        return m_timeOut;
    }

    public void setLoginTimeout(int timeOut) throws SQLException {
        m_timeOut = timeOut;
    }

    public PrintWriter getLogWriter() throws SQLException {
        return m_writer;
    }

    public void setLogWriter(PrintWriter writer) throws SQLException {
        m_writer = writer;
    }

    public Connection getConnection() throws SQLException {
        return m_driver.connect(m_url, m_props);
    }

    public Connection getConnection(String user, String pwd) throws SQLException {
        // The shared properties become defaults of a fresh object, so the per-call user and
        // password override them without changing m_props.
        Properties props = new Properties(m_props);
        props.put("user", user);
        props.put("password", pwd);
        return m_driver.connect(m_url, props);
    }

    public boolean isWrapperFor(Class clazz) throws SQLException {
        // Never reports wrapping anything, so unwrap gives null for any class.
        return false;
    }

    public Object unwrap(Class clazz) throws SQLException {
        return null;
    }

    // DataSource of Java 7
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
