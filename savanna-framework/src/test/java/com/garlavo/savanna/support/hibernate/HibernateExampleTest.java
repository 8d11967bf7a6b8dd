/*
 * Runs the Hibernate DAO, the current session, the second-level and query caches, the session
 * factory bean and the schema check against the example's bean container, which start boots once
 * for the class and stop closes. Each test puts this class's manager in the factory, works inside
 * JTA transactions through TransactionUtil, and publishes the close-session event between
 * transactions so that later reads go through a new session. startExample and sql are public and
 * static so that other test classes can boot the same container and run plain SQL on its database.
 * Rows stay in ITEM from one test to the next.
 */
package com.garlavo.savanna.support.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.db.NString;
import com.garlavo.savanna.common.db.VarBinary;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.io.RecordSet;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.hsqldb.jdbc.JDBCDataSource;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.stat.Statistics;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Hibernate jobs on the example's beans (example/webapp/WEB-INF/beans.xml)
 * and database, started by Config.initialize, with a test module's mapping.
 */
public class HibernateExampleTest
{
    /**
     * Shared by every test in the class; it is set once in start and closed in stop.
     */
    private static BeanManager m_bm;
    /**
     * Fetched again before each test from the manager's "dao" bean.
     */
    private HibernateBasicDao m_dao;

    /**
     * Starts the example's beans with the test module, its database under target/example-home.
     */
    public static BeanManager startExample()
    {
        // made first: the example's files are named relative to it (${SAVANNA_HOME}/../../../example/...)
        new File("target/example-home").mkdirs();
        Config.setHomePath(new File("target/example-home").getAbsolutePath());
        Config.setConfigFile(new File("src/test/resources/example-test/Savanna.xml").getAbsolutePath());
        // The method returns whatever manager the factory holds once initialize has run, so it
        // depends on initialize having set one.
        Config.initialize();
        return BeanManagerFactory.getBeanManager();
    }

    /**
     * Runs one statement on its own connection from the "jdbcDataSource" bean and ignores the
     * result; the connection is closed even when execute throws.
     */
    public static void sql(BeanManager bm, String sql) throws Exception
    {
        Connection conn = ((DataSource) bm.getBean("jdbcDataSource")).getConnection();
        try
        {
            conn.createStatement().execute(sql);
        }
        finally
        {
            conn.close();
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        m_bm = startExample();
        // Empties ITEM so that counts such as the five "dao%" items cannot pick up rows from an
        // earlier run on the database kept under target.
        sql(m_bm, "delete from ITEM");
    }

    @AfterClass
    public static void stop()
    {
        ((SpringBeanManager) m_bm).close();
    }

    @Before
    public void setUp()
    {
        // Puts this class's manager back in the factory before each test, so lookups made through
        // the factory reach the container that start booted.
        BeanManagerFactory.setBeanManager(m_bm);
        m_dao = (HibernateBasicDao) m_bm.getBean("dao");
    }

    private Item createItem(String name)
    {
        // Throughout these tests, rollback in finally receives whatever commit returned, or
        // begin's value if something threw before commit was reached, so a failed step ends the
        // transaction by rollback.
        boolean txn = TransactionUtil.begin();
        try
        {
            // Code, flag and data are left null; the cache test reads the item back only by id and
            // name.
            Item item = (Item) m_dao.create(new Item(name, null, null, null));
            txn = TransactionUtil.commit(txn);
            return item;
        }
        finally
        {
            TransactionUtil.rollback(txn);
            // The event closes the thread's current session, as the session test checks, so the
            // caller's next transaction cannot get this item from that session.
            EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
        }
    }

    @Test
    public void daoStoresQueriesPagesAndDeletes() throws Exception
    {
        boolean txn = TransactionUtil.begin();
        try
        {
            // Creates five items, dao0 to dao4, with code "cé"+n, the flag é and data {1, n}, so
            // non-ASCII text and bytes both make a round trip through the database.
            for (int n = 0; n < 5; n++)
                m_dao.create(new Item("dao" + n, "c\u00e9" + n, new Character('\u00e9'), new byte[] {1, (byte) n}));
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        // Closes the session so the reads below come from a new session rather than from the
        // objects just created.
        EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);

        txn = TransactionUtil.begin();
        try
        {
            RecordSet all = m_dao.query(Item.class, "ByName", new Object[] {"dao%"});
            assertEquals(5, all.getTotalCount());
            // The checks on code and data hold only if the first row is dao0: code "cé0", data {1,
            // 0}.
            Item first = (Item) all.getFirstValue();
            Item found = (Item) m_dao.find(Item.class, new Long(first.getId()));
            assertEquals("c\u00e90", found.getCode());
            assertEquals(new Character('\u00e9'), found.getFlag());
            assertArrayEquals(new byte[] {1, 0}, found.getData());

            // a page: list mode with the derived count query, then scroll mode (beyond topThreshold)
            RecordSet page = m_dao.query(Item.class, "ByName", new Object[] {"dao%"}, 1, 2);
            // The total is still 5 although the page has two rows; offset 1 skips dao0, so the
            // page begins at dao1.
            assertEquals(5, page.getTotalCount());
            assertEquals("dao1", ((Item) page.getValues()[0]).getName());
            assertEquals(2, page.getValues().length);
            // From offset 3 only dao3 and dao4 remain, so a maximum of 5000 still yields two rows.
            page = m_dao.query(Item.class, "ByName", new Object[] {"dao%"}, 3, 5000);
            assertEquals(5, page.getTotalCount());
            assertEquals(2, page.getValues().length);
            page = m_dao.top(Item.class, "ByName", new Object[] {"dao%"}, 0, 3);
            assertEquals(3, page.getValues().length);
            // the count query derived from a query in capitals
            page = m_dao.query(Item.class, "ByNameInCapitals", new Object[] {"dao%"}, 1, 2);
            assertEquals(5, page.getTotalCount());
            assertEquals("dao1", ((Item) page.getValues()[0]).getName());
            // a locking find of a missing id
            assertNull(m_dao.find(Item.class, new Long(-1), true));

            // dao0 becomes "dao-renamed" and the second row of the first query (dao1) is deleted;
            // both changes commit together.
            found.setName("dao-renamed");
            m_dao.update(found);
            m_dao.delete(Item.class, new Long(((Item) all.getValues()[1]).getId()));
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);

        txn = TransactionUtil.begin();
        try
        {
            // "_" matches exactly one character, so only dao2, dao3 and dao4 match (dao0 is
            // renamed, dao1 is deleted), which gives 3; the NString pattern "dao-%" matches only
            // the renamed item.
            assertEquals(3, m_dao.query(Item.class, "ByName", new Object[] {"dao_"}).getTotalCount());
            assertEquals(1, m_dao.query(Item.class, "ByName", new Object[] {new NString("dao-%")}).getTotalCount());
        }
        finally
        {
            // The transaction only reads, so it is always rolled back.
            TransactionUtil.rollback(txn);
        }
    }

    @Test
    public void varBinaryEqualsTheBytesOfItsContentOnly()
    {
        // isEqual compares a VarBinary with a plain byte array by their bytes; the third check
        // passes the two kinds the other way round, with different bytes.
        VarBinaryType type = new VarBinaryType();
        assertTrue(type.isEqual(new VarBinary(new byte[] {1, 2}), new byte[] {1, 2}));
        assertFalse(type.isEqual(new VarBinary(new byte[] {1, 2}), new byte[] {1, 3}));
        assertFalse(type.isEqual(new byte[] {1, 3}, new VarBinary(new byte[] {1, 2})));
    }

    @Test
    public void currentSessionIsOnePerThreadInTheJtaTransaction() throws Exception
    {
        // Outside a JTA transaction getCurrentSession must throw HibernateException; inside one it
        // returns the same session until the close event, then a new one.
        SessionFactory sf = (SessionFactory) m_bm.getBean("sessionFactory");
        try
        {
            sf.getCurrentSession();
            fail("no transaction");
        }
        catch (HibernateException ex)
        {
        }
        boolean txn = TransactionUtil.begin();
        try
        {
            Session session = sf.getCurrentSession();
            assertSame(session, sf.getCurrentSession());
            EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
            assertFalse(session.isOpen());
            assertNotSame(session, sf.getCurrentSession());
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
    }

    @Test
    public void secondLevelAndQueryCachesServeRepeatedReads() throws Exception
    {
        SessionFactoryImplementor sf = (SessionFactoryImplementor) m_bm.getBean("sessionFactory");
        // The entity's cache region name is "hibernate." followed by the class name; both cache
        // types are checked before their counters are read.
        assertTrue(sf.getSecondLevelCacheRegion("hibernate." + Item.class.getName()) instanceof HibernateCache);
        assertTrue(sf.getQueryCache() instanceof HibernateQueryCache);
        Statistics stats = sf.getStatistics();
        stats.setStatisticsEnabled(true);
        // createItem commits and closes its session, and the statistics are cleared afterwards so
        // that the puts it made are not counted.
        Long id = new Long(createItem("cached").getId());
        stats.clear();
        // Two passes, each with a new session: the first pass fills the second-level cache and the
        // query cache, and the second pass is served by them, so each hit count ends at exactly 1.
        for (int n = 0; n < 2; n++)
        {
            boolean txn = TransactionUtil.begin();
            try
            {
                assertEquals("cached", ((Item) m_dao.find(Item.class, id)).getName());
                assertEquals(1, m_dao.query(Item.class, "ByName", new Object[] {"cached"}).getValues().length);
            }
            finally
            {
                TransactionUtil.rollback(txn);
                // Closing the session in each pass means the second find cannot be served from the
                // first pass's session.
                EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
            }
        }
        assertEquals(1, stats.getSecondLevelCacheHitCount());
        assertEquals(1, stats.getQueryCacheHitCount());
    }

    @Test
    public void cacheStrategiesSetOnTheBeanApplyToItsMappings() throws Throwable
    {
        // A factory built outside the container on the same transaction manager, data source and
        // mappings; the "no-cache" entry for Item turns off the cache that the container's factory
        // has for Item.
        HibernateSessionFactoryBean bean = new HibernateSessionFactoryBean();
        bean.setJtaTransactionManager((TransactionManager) m_bm.getBean("transactionManager"));
        bean.setDataSource((DataSource) m_bm.getBean("dataSource"));
        bean.setMappingResources(new String[] {"hibernate-test/*.hbm.xml"});
        bean.setEntityCacheStrategies(Collections.singletonMap(Item.class.getName(), "no-cache"));
        SessionFactoryImplementor sf = (SessionFactoryImplementor) bean.getObject();
        try
        {
            assertFalse(sf.getEntityPersister(Item.class.getName()).hasCache());
        }
        finally
        {
            // Disposing in finally releases the extra factory even when the assertion fails.
            bean.beanDispose();
        }
    }

    @Test
    public void appCheckReportsMissingColumn() throws Exception
    {
        // The subclass collects the messages passed to fail into the list, so the test can read
        // them instead of whatever fail does by default.
        final List failures = new ArrayList();
        HibernateAppCheck check = new HibernateAppCheck()
        {
            protected void fail(List messages)
            {
                failures.addAll(messages);
            }
        };
        check.check();
        // On the intact schema the check reports nothing.
        assertEquals("[]", failures.toString());
        sql(m_bm, "alter table ITEM drop column CODE");
        try
        {
            check.check();
            // (once per configuration built in this JVM)
            assertEquals("[Missing column: CODE]", new HashSet(failures).toString());
            // With failfast on, the same missing column makes check throw a HibernateException
            // that names the column.
            check.setFailfast(true);
            try
            {
                check.check();
                fail("failfast");
            }
            catch (HibernateException ex)
            {
                assertTrue(ex.getMessage(), ex.getMessage().indexOf("CODE") >= 0);
            }
        }
        finally
        {
            // Puts CODE back as varchar(40) even when an assertion fails, so later tests and runs
            // find the full table.
            sql(m_bm, "alter table ITEM add column CODE varchar(40)");
        }
    }

    @Test
    public void appCheckReadsTablesOfADataSourceWhoseConnectionsClose() throws Exception
    {
        final List failures = new ArrayList();
        HibernateAppCheck check = new HibernateAppCheck()
        {
            protected void fail(List messages)
            {
                failures.addAll(messages);
            }
        };
        // A data source of its own on the same database: only the URL is read from a container
        // connection, which is then closed.
        JDBCDataSource ds = new JDBCDataSource();
        Connection conn = ((DataSource) m_bm.getBean("jdbcDataSource")).getConnection();
        ds.setUrl(conn.getMetaData().getURL());
        conn.close();
        ds.setUser("SA");
        ds.setPassword("savanna");
        // Validates the first configuration that getAllConfigs holds against this data source; no
        // failures are expected.
        check.validateSchema((Configuration) HibernateSessionFactoryBean.getAllConfigs().keySet().iterator().next(),
            ds, false);
        assertEquals("[]", failures.toString());
    }
}
