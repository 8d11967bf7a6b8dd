/*
 * Boots the example container with HibernateExampleTest.startExample, makes sure JCA_TEST exists
 * and is empty, and checks the "dataSource" bean in JTA transactions: connections are reused
 * within a transaction and pooled between transactions, they commit or roll back with the
 * transaction, and a commit on the connection counts only outside a transaction. Two more tests
 * check a JcaDataSource built by hand with an encrypted password, and ResourceManager disposing
 * its resources when the transaction ends. count reads the table through the separate
 * "jdbcDataSource" bean.
 */
package com.garlavo.savanna.support.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.support.spring.SpringBeanManager;
import com.garlavo.savanna.support.sql.SqlDataSource;
import com.garlavo.savanna.support.sql.SqlPasswordCipher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.resource.spi.ConnectionManager;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example's JTA data source (JcaDataSource, JcaConnectionManager) on its database.
 */
public class JcaDataSourceTest
{
    private static BeanManager m_bm;

    @BeforeClass
    public static void start() throws Exception
    {
        m_bm = HibernateExampleTest.startExample();
        // "if not exists" lets reruns work on the database kept under target; the delete gives
        // count a known start.
        HibernateExampleTest.sql(m_bm, "create table if not exists JCA_TEST (N int)");
        HibernateExampleTest.sql(m_bm, "delete from JCA_TEST");
    }

    @AfterClass
    public static void stop()
    {
        ((SpringBeanManager) m_bm).close();
    }

    private static int count() throws Exception
    {
        Connection conn = ((DataSource) m_bm.getBean("jdbcDataSource")).getConnection();
        try
        {
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from JCA_TEST");
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            conn.close();
        }
    }

    @Test
    public void connectionsCommitAndRollBackWithTheTransactionAndArePooled() throws Exception
    {
        // The factory must hold this container's manager before TransactionUtil.begin is called.
        BeanManagerFactory.setBeanManager(m_bm);
        DataSource ds = (DataSource) m_bm.getBean("dataSource");
        Connection[] conns = new Connection[3];
        // Each pass inserts its value twice; pass 0 commits and pass 1 ends in rollback, so two
        // rows remain.
        for (int n = 0; n < 2; n++)
        {
            boolean txn = TransactionUtil.begin();
            try
            {
                conns[n] = ds.getConnection();
                conns[n].createStatement().executeUpdate("insert into JCA_TEST values (" + n + ")");
                // Closing returns the connection to the thread's pool, so the next getConnection
                // in the same transaction gets it back.
                conns[n].close();
                // the thread's pool: the same connection again in the transaction
                Connection again = ds.getConnection();
                assertSame(conns[n], again);
                again.createStatement().executeUpdate("insert into JCA_TEST values (" + n + ")");
                again.close();
                if (n == 0)
                    txn = TransactionUtil.commit(txn);
            }
            finally
            {
                TransactionUtil.rollback(txn);
            }
        }
        // committed the first, rolled back the second
        assertEquals(2, count());
        // back in the global pool after each transaction
        assertSame(conns[0], conns[1]);
    }

    @Test
    public void connectionCommitsOnlyOutsideTheTransaction() throws Exception
    {
        BeanManagerFactory.setBeanManager(m_bm);
        DataSource ds = (DataSource) m_bm.getBean("dataSource");
        // The row inserted inside the transaction is committed on the connection, yet the count
        // afterwards is unchanged because the transaction is rolled back.
        int before = count();
        boolean txn = TransactionUtil.begin();
        try
        {
            Connection conn = ds.getConnection();
            conn.createStatement().executeUpdate("insert into JCA_TEST values (9)");
            conn.commit();
            conn.close();
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        assertEquals(before, count());
        // Outside a transaction the same commit does persist the row: one more than before.
        Connection conn = ds.getConnection();
        try
        {
            conn.createStatement().executeUpdate("insert into JCA_TEST values (9)");
            conn.commit();
        }
        finally
        {
            conn.close();
        }
        assertEquals(before + 1, count());
        // Removes the committed row so the count check in the other test stays at 2.
        HibernateExampleTest.sql(m_bm, "delete from JCA_TEST where N = 9");
    }

    @Test
    public void passwordIsDecryptedOnce() throws Exception
    {
        // Connecting once creates the in-memory database with these credentials before the JCA
        // source connects to it.
        DriverManager.getConnection("jdbc:hsqldb:mem:jcaPassword", "SA", "savanna").close();
        SqlDataSource target = new SqlDataSource();
        target.setDriver("org.hsqldb.jdbc.JDBCDriver");
        target.setUrl("jdbc:hsqldb:mem:jcaPassword");
        JcaDataSource jca = new JcaDataSource();
        jca.setTargetDataSource(target);
        jca.setConnectionManager((ConnectionManager) m_bm.getBean("connectionManager"));
        jca.setUser("SA");
        // The password is stored encrypted, and the same cipher is given to decrypt it.
        jca.setPassword(new SqlPasswordCipher().encrypt("savanna"));
        jca.setPasswordCipher(new SqlPasswordCipher());
        // getObject is called twice before connecting, so the connection shows the password still
        // works after a repeated getObject.
        jca.getObject();
        ((DataSource) jca.getObject()).getConnection().close();
    }

    @Test
    public void resourcesAreDisposedWhenTheTransactionEnds() throws Exception
    {
        // The resource is added twice in one transaction: nothing is disposed before commit, and
        // the count of 2 after commit shows each registration is disposed once.
        ResourceManager rm = new ResourceManager();
        rm.setTransactionManager((TransactionManager) m_bm.getBean("transactionManager"));
        final int[] disposed = new int[1];
        BeanDisposable resource = new BeanDisposable()
        {
            public void beanDispose()
            {
                disposed[0]++;
            }
        };
        BeanManagerFactory.setBeanManager(m_bm);
        boolean txn = TransactionUtil.begin();
        try
        {
            rm.addResource(resource);
            rm.addResource(resource);
            assertEquals(0, disposed[0]);
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        assertEquals(2, disposed[0]);
    }
}
