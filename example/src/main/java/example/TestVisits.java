package example;

import com.garlavo.savanna.support.junit.TestDataSourceAware;
import com.garlavo.savanna.support.junit.TestUtil;
import com.garlavo.savanna.support.junit.TxnAwareTest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import junit.framework.Test;

/**
 * A test of the example application, found and run by TestAll (README) with the savanna home example/junit/home. Its
 * suite starts the application (TestUtil.startupApp: STARTUP through the bean test.App) and runs its tests, with
 * the properties of the bean test.visits, once per TestDataSource bean; each runs in a JTA transaction
 * (TxnAwareTest) that is rolled back after it.
 */
public class TestVisits extends TxnAwareTest implements TestDataSourceAware
{
    private String m_visitor;
    private String m_dataSourceName;

    public static Test suite() throws Exception
    {
        TestUtil.startupApp();
        // the table of ExampleAction, out of any transaction
        DataSource jdbc = (DataSource) TestUtil.getBean("jdbcDataSource");
        execute(jdbc, "create table if not exists visit (name varchar(40))", null);
        return TestUtil.createTestsByDataSource(TestUtil.getTestSuite("test.visits"));
    }

    public void setVisitor(String visitor)
    {
        m_visitor = visitor;
    }

    public void setDataSourceName(String name)
    {
        m_dataSourceName = name;
    }

    /**
     * A visit stored in the test's transaction is there until the transaction is rolled back.
     */
    public void testVisitRolledBack() throws Exception
    {
        DataSource ds = (DataSource) TestUtil.getBean(m_dataSourceName);
        int visits = countVisits(ds);
        execute(ds, "insert into visit values (?)", m_visitor);
        assertEquals(visits + 1, countVisits(ds));
        refreshTxn(false);
        assertEquals(visits, countVisits(ds));
    }

    private int countVisits(DataSource ds) throws Exception
    {
        Connection con = ds.getConnection();
        try
        {
            PreparedStatement ps = con.prepareStatement("select count(*) from visit where name = ?");
            ps.setString(1, m_visitor);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            con.close();
        }
    }

    private static void execute(DataSource ds, String sql, String arg) throws Exception
    {
        Connection con = ds.getConnection();
        try
        {
            PreparedStatement ps = con.prepareStatement(sql);
            if (arg != null)
                ps.setString(1, arg);
            ps.executeUpdate();
        }
        finally
        {
            con.close();
        }
    }
}
