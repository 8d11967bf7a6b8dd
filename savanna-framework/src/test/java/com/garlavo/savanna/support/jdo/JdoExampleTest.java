/*
 * Boots the example container, removes tokens whose TOKEN starts with "t", and exercises
 * JdoBasicDao and the JDO AuthTokenService: create, find, update, query and delete, with the
 * writes in committed transactions. A second test checks that a persistence manager taken inside a
 * transaction is closed when it commits, while one taken outside stays open until it is closed.
 */
package com.garlavo.savanna.support.jdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.io.RecordSet;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.security.token.AuthToken;
import com.garlavo.savanna.security.token.AuthTokenService;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JDO jobs on the example's beans (example/webapp/WEB-INF/beans.xml):
 * DataNucleus on the example database, AuthToken as the persistent class.
 */
public class JdoExampleTest
{
    private static BeanManager m_bm;

    @BeforeClass
    public static void start() throws Exception
    {
        m_bm = HibernateExampleTest.startExample();
        // Clears leftovers from earlier runs so that creating t1, t2 and t3 does not hit existing
        // keys.
        HibernateExampleTest.sql(m_bm, "delete from AUTH_TOKEN where TOKEN like 't%'");
    }

    @AfterClass
    public static void stop()
    {
        ((SpringBeanManager) m_bm).close();
    }

    @Test
    public void daoStoresFindsQueriesAndDeletes()
    {
        BeanManagerFactory.setBeanManager(m_bm);
        JdoBasicDao dao = (JdoBasicDao) m_bm.getBean("jdoDao");
        AuthTokenService service = (AuthTokenService) m_bm.getBean("jdoAuthTokenService");
        boolean txn = TransactionUtil.begin();
        try
        {
            dao.create(new AuthToken("t1", "ann", 1, null, null));
            dao.create(new AuthToken("t2", "Bob", 1, null, null));
            dao.create(new AuthToken("t3", "bob", 3, null, null));
            AuthToken t1 = (AuthToken) dao.find(AuthToken.class, "t1");
            // t1 is changed through the DAO and t3 is replaced through the service; both read back
            // with group 2 after commit.
            t1.setGroupId(2);
            dao.update(t1);
            service.updateAuthToken(new AuthToken("t3", "bob", 2, null, null));
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        assertEquals(2, ((AuthToken) dao.find(AuthToken.class, "t1")).getGroupId());
        assertEquals(2, service.getAuthToken("t3").getGroupId());
        // Only t2 comes back for these arguments, one row.
        RecordSet byLogin = dao.query(AuthToken.class, "ByLoginID", new Object[] {"BOB", "BOB", new Integer(1)});
        assertEquals("t2", ((AuthToken) byLogin.getFirstValue()).getToken());
        assertEquals(1, byLogin.getValues().length);
        // A page of at most one row from offset 0; the total count is 1 as well.
        RecordSet page = dao.query(AuthToken.class, "ByLoginID", new Object[] {"x", "bob", new Integer(2)}, 0, 1);
        assertEquals(1, page.getValues().length);
        assertEquals(1, page.getTotalCount());

        txn = TransactionUtil.begin();
        try
        {
            // One token is deleted through the DAO and one through the service; both finds return
            // null after commit.
            dao.delete(AuthToken.class, "t2");
            service.deleteAuthToken("t3");
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        assertNull(dao.find(AuthToken.class, "t2"));
        assertNull(dao.find(AuthToken.class, "t3"));
    }

    @Test
    public void persistenceManagersOfATransactionAreClosedWithIt()
    {
        BeanManagerFactory.setBeanManager(m_bm);
        PersistenceManagerFactory pmf = (PersistenceManagerFactory) m_bm.getBean("persistenceManagerFactory");
        boolean txn = TransactionUtil.begin();
        PersistenceManager pm;
        try
        {
            pm = pmf.getPersistenceManager();
            assertFalse(pm.isClosed());
            // The commit closes the persistence manager that was taken inside the transaction.
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        assertTrue(pm.isClosed());
        // Taken outside any transaction, this one stays open until it is closed explicitly.
        pm = pmf.getPersistenceManager();
        assertFalse(pm.isClosed());
        pm.close();
    }
}
