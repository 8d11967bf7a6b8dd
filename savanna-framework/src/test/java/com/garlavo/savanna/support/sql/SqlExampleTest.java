package com.garlavo.savanna.support.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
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
        assertSame(conn, ds.getConnection());
        // lost underneath: the error marks it bad, closing drops it
        SqlProxy.getProxy(conn).getConnection().close();
        try
        {
            conn.createStatement();
            fail("closed");
        }
        catch (SQLException ex)
        {
        }
        conn.close();
        Connection other = ds.getConnection();
        assertNotSame(conn, other);
        other.createStatement().execute("values (1)");
        other.close();
    }

    @Test
    public void mainDumpsRowsAsInserts() throws Exception
    {
        HibernateExampleTest.sql(m_bm, "create table if not exists DUMP_TEST (N int, S varchar(10))");
        HibernateExampleTest.sql(m_bm, "delete from DUMP_TEST");
        HibernateExampleTest.sql(m_bm, "insert into DUMP_TEST values (1, 'it''s'), (2, 'b')");
        BeanManagerFactory.setBeanManager(m_bm);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            SqlDump.main(new String[] {"dataSource", "DUMP_TEST", "N=1"});
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals("insert into DUMP_TEST (N,S) values (1,'it''s');", buf.toString().trim());
    }
}
