/*
 * Tests the example's pooled JDBC data source and the SqlDump tool against the database that
 * HibernateExampleTest.startExample brings up, using one bean manager for the whole class. The
 * pool returns a closed connection proxy as the same object and drops proxies whose physical
 * connection failed. It also closes idle physical connections when it is disposed or when the idle
 * limit passes, and it pools connections that come from another library's proxy data source. dump
 * runs SqlDump.main with System.out swapped for a buffer, so the printed insert statements can be
 * compared as a string.
 */
package com.garlavo.savanna.support.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example's pooled JDBC data source and SqlDump on its database.
 */
public class SqlExampleTest
{
    /**
     * Shared by every test and by dump, which makes it the global bean manager before SqlDump
     * runs.
     */
    private static BeanManager m_bm;

    @BeforeClass
    public static void start() throws Exception
    {
        m_bm = HibernateExampleTest.startExample();
    }

    @AfterClass
    public static void stop()
    {
        ((SpringBeanManager) m_bm).close();
    }

    @Test
    public void closedConnectionsReturnToThePoolAndBadOnesAreDropped() throws Exception
    {
        DataSource ds = (DataSource) m_bm.getBean("jdbcDataSource");
        Connection conn = ds.getConnection();
        conn.close();
        // Getting the same object back shows that closing the proxy returned it to the pool
        // instead of closing the physical connection.
        assertSame(conn, ds.getConnection());
        // lost underneath: the error marks it bad, closing drops it
        SqlProxy.getProxy(conn).getConnection().close();
        try
        {
            // The physical connection was closed underneath, so using the proxy throws
            // SQLException, and that error marks the proxy bad.
            conn.createStatement();
            fail("closed");
        }
        catch (SQLException ex)
        {
        }
        // Closing a bad proxy discards it instead of pooling it, so the next getConnection returns
        // a different proxy.
        conn.close();
        Connection other = ds.getConnection();
        assertNotSame(conn, other);
        // "values (1)" runs without any table in HSQLDB, which shows the new connection works.
        other.createStatement().execute("values (1)");
        other.close();
    }

    @Test
    public void idleConnectionsAreClosedWhenExpiredOrDisposed() throws Exception
    {
        SqlPoolingDataSource pool = new SqlPoolingDataSource();
        pool.setDriver("org.hsqldb.jdbc.JDBCDriver");
        pool.setUrl("jdbc:hsqldb:mem:idle");
        pool.setUser("SA");
        Connection conn = pool.getConnection();
        // Keeps the physical connection under the proxy so its state can be checked after the
        // proxy goes back to the pool.
        Connection physical = SqlProxy.getProxy(conn).getConnection();
        conn.close();
        // Disposing the pool closes its idle physical connections.
        pool.beanDispose();
        assertTrue(physical.isClosed());

        pool.setMaxIdle(1);
        conn = pool.getConnection();
        physical = SqlProxy.getProxy(conn).getConnection();
        // The polling below waits at most 50 × 100 ms = 5 s, well over the one-second cleaner
        // pass, and stops as soon as the connection is closed.
        conn.close();
        // the pools' cleaner looks every second
        for (int n = 0; n < 50 && !physical.isClosed(); n++)
            Thread.sleep(100);
        assertTrue(physical.isClosed());
    }

    @Test
    public void connectionsThatAreProxiesOfAnotherLibraryArePooled() throws Exception
    {
        // Acts as another library's data source: each call opens a new in-memory HSQLDB connection
        // and wraps it in a JDK proxy that forwards every method to it.
        final InvocationHandler foreign = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
            {
                Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:foreign", "SA", "");
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
                    {
                        // Forwarding through reflection means a failure of the real call arrives
                        // wrapped in InvocationTargetException.
                        return m.invoke(conn, args);
                    }
                });
            }
        };
        SqlPoolingDataSource pool = new SqlPoolingDataSource();
        pool.setDataSource((DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DataSource.class}, foreign));
        Connection conn = pool.getConnection();
        conn.createStatement().execute("values (1)");
        conn.close();
        // The same proxy comes back, so a connection that is already a foreign proxy is wrapped
        // and pooled like any other.
        assertSame(conn, pool.getConnection());
    }

    private static String dump(String[] args)
    {
        // SqlDump.main looks up its beans through the global factory, so the factory is set again
        // before each run.
        BeanManagerFactory.setBeanManager(m_bm);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes all printed text reach buf. The finally block restores the real stream
        // even if main throws.
        System.setOut(new PrintStream(buf, true));
        try
        {
            SqlDump.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        // trim drops the line break after the last statement.
        return buf.toString().trim();
    }

    @Test
    public void mainDumpsRowsAsInserts() throws Exception
    {
        // Creating the table only if it is missing, then deleting its rows, lets the test run
        // again on the shared database.
        HibernateExampleTest.sql(m_bm, "create table if not exists DUMP_TEST (N int, S varchar(10))");
        HibernateExampleTest.sql(m_bm, "delete from DUMP_TEST");
        HibernateExampleTest.sql(m_bm, "insert into DUMP_TEST values (1, 'it''s'), (2, 'b')");
        // The arguments are the data source bean, the table, and a condition that keeps only row
        // N=1. The quote in the text value stays doubled in the output.
        assertEquals("insert into DUMP_TEST (N,S) values (1,'it''s');", dump(new String[] {"dataSource", "DUMP_TEST", "N=1"}));
    }

    @Test
    public void mainQuotesDatesAndTimes() throws Exception
    {
        HibernateExampleTest.sql(m_bm, "create table if not exists DUMP_DATES (D date, T time, TS timestamp)");
        HibernateExampleTest.sql(m_bm, "delete from DUMP_DATES");
        HibernateExampleTest.sql(m_bm, "insert into DUMP_DATES values (date '2024-01-02', time '10:11:12', timestamp '2024-01-02 10:11:12')");
        // Dates and times are written in quotes, and the timestamp gains a trailing .0 for its
        // fractional second, as java.sql.Timestamp.toString writes it.
        assertEquals("insert into DUMP_DATES (D,T,TS) values ('2024-01-02','10:11:12','2024-01-02 10:11:12.0');",
            dump(new String[] {"dataSource", "DUMP_DATES"}));
    }
}
