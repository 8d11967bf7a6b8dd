/*
 * Clears the export directory and boots the example container, whose start writes SQL through the
 * exporting data source. export triggers the "jtaSqlStore" bean's export under a serial number and
 * joins the lines of every file in the directory into one string. export skips the test through
 * assumeTrue unless SqlStoreUtil returns this container's store. The tests check the SQL text of
 * committed statements, that failed and out-of-transaction statements are left out, and that
 * DataSourceSqlStore keeps the items it could not write.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.io.ExportStrategy;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL export on the example: its start runs, through the exporting dataSource, an identity insert, an update
 * with parameters and a batch in a JTA transaction that commits, then an identity insert rolled back.
 * Run in a JVM of its own (see the pom): SqlStoreUtil keeps the SqlStore of the JVM's first container.
 */
public class SqlExportTest
{
    /**
     * A relative path inside the home directory that startExample sets.
     */
    private static final File DIR = new File("target/example-home/data/export");
    private static BeanManager m_bm;

    @BeforeClass
    public static void start()
    {
        // listFiles returns null until the directory exists; old files are deleted so that earlier
        // runs' exports cannot match.
        File[] old = DIR.listFiles();
        for (int n = 0; old != null && n < old.length; n++)
            old[n].delete();
        m_bm = HibernateExampleTest.startExample();
    }

    @AfterClass
    public static void stop()
    {
        ((SpringBeanManager) m_bm).close();
    }

    /** the export's files as one text, after an export */
    private static String export(String serialNumber) throws Exception
    {
        // assumeTrue marks the test as skipped rather than failed when another container's store
        // was registered first.
        assumeTrue("first container of the JVM", SqlStoreUtil.getSqlStore() == m_bm.getBean("jtaSqlStore"));
        ((SqlExporter) m_bm.getBean("jtaSqlStore")).doExport(serialNumber);
        // (the exporter thread may have written some of it under a serial number of its own)
        List lines = new ArrayList();
        File[] files = DIR.listFiles();
        for (int n = 0; n < files.length; n++)
            lines.addAll(Files.readAllLines(files[n].toPath()));
        return lines.toString();
    }

    @Test
    public void committedSqlIsWrittenAsSqlTextAndRolledBackSqlIsNot() throws Exception
    {
        String text = export("test");
        // The ID may be any number; the text is written with an N prefix and its quote doubled.
        assertTrue(text, text.matches(".*insert into EXAMPLE_NOTE \\(ID,TEXT\\) values \\(\\d+, N'it''s new'\\).*"));
        int note = text.indexOf("N'it''s new')");
        // The update and the batch must both appear after the insert they depend on.
        assertTrue(text, text.indexOf("update EXAMPLE_NOTE set TEXT=N'changed' where TEXT=N'it''s new'") > note);
        int batch = text.indexOf("insert into EXAMPLE_NOTE (TEXT) values (N'batch a'), "
            + "insert into EXAMPLE_NOTE (TEXT) values (N'batch b')");
        assertTrue(text, batch > note);
        assertEquals(text, -1, text.indexOf("values (null)"));
        assertEquals(text, -1, text.indexOf("rolled back"));
    }

    @Test
    public void statementsThatFailAndSqlOutsideTransactionsAreNotExported() throws Exception
    {
        DataSource ds = (DataSource) m_bm.getBean("dataSource");
        Connection conn = ds.getConnection();
        // Runs outside any transaction, so "outside" must not show up in the export.
        conn.createStatement().executeUpdate("update EXAMPLE_NOTE set TEXT='outside' where ID < 0");
        conn.close();
        // Pads 0 to 201 digits, one more than the column's 200, so both inserts below fail.
        String tooLong = String.format("%0201d", 0); // TEXT varchar(200)
        boolean txn = TransactionUtil.begin();
        try
        {
            conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("insert into EXAMPLE_NOTE (TEXT) values (?)");
            ps.setString(1, tooLong);
            try
            {
                ps.executeUpdate();
                fail("too long");
            }
            catch (SQLException ex)
            {
            }
            try
            {
                conn.createStatement().executeUpdate("insert into EXAMPLE_NOTE (TEXT) values ('" + tooLong + "')");
                fail("too long");
            }
            catch (SQLException ex)
            {
            }
            // After the two failures, the same prepared statement succeeds with a short value and
            // commits; only this insert should be exported.
            ps.setString(1, "after the failures");
            ps.executeUpdate();
            conn.close();
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        String text = export("test2");
        assertTrue(text, text.indexOf("insert into EXAMPLE_NOTE (TEXT) values (N'after the failures')") >= 0);
        assertEquals(text, -1, text.indexOf(tooLong));
        assertEquals(text, -1, text.indexOf("outside"));
    }

    @Test
    public void itemsNotWrittenWhenTheWriterFailsStayForTheNextExport() throws Exception
    {
        // A store used alone, outside the container, holding three items.
        DataSourceSqlStore store = new DataSourceSqlStore();
        for (int n = 1; n <= 3; n++)
            store.add(new SqlItem(store, "delete from T where N=" + n));
        // BufferedWriter's write(String) ends in this three-argument write, so the item with N=2
        // fails while N=1 gets through.
        BufferedWriter failing = new BufferedWriter(new StringWriter())
        {
            public void write(String s, int off, int len) throws IOException
            {
                if (s.contains("N=2"))
                    throw new IOException("disk full");
                super.write(s, off, len);
            }
        };
        try
        {
            store.export(failing);
            fail("disk full");
        }
        catch (NestedRuntimeException ex)
        {
        }
        // Only the items from the failed one onward remain: N=2 and N=3, so the count is 2 and N=1
        // is not written again.
        StringWriter out = new StringWriter();
        BufferedWriter bw = new BufferedWriter(out);
        assertEquals(2, store.export(bw));
        bw.flush();
        // Line separators are normalised to "\n" so the comparison works on any platform.
        assertEquals("delete from T where N=2\ndelete from T where N=3\n", out.toString().replace(System.lineSeparator(), "\n"));

        // the writer's close, which writes what it still holds, fails: a failure, not a count
        store.setExportStrategy(new ExportStrategy()
        {
            public Writer getWriter(String serialNumber)
            {
                return new BufferedWriter(new StringWriter())
                {
                    public void close() throws IOException
                    {
                        throw new IOException("disk full");
                    }
                };
            }
        });
        // One item is added so the export has something to write before the failing close.
        store.add(new SqlItem(store, "delete from T where N=4"));
        try
        {
            store.doExport("closed");
            fail("disk full");
        }
        catch (NestedRuntimeException ex)
        {
        }
    }
}
