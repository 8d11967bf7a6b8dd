package com.garlavo.savanna.support.j2ee.sqlexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * SQL export on the example: its start runs, through the exporting dataSource, an identity insert, an update
 * with parameters and a batch in a JTA transaction that commits, then an identity insert rolled back.
 * Run in a JVM of its own (see the pom): SqlStoreUtil keeps the SqlStore of the JVM's first container.
 */
public class SqlExportTest
{
    @Test
    public void committedSqlIsWrittenAsSqlTextAndRolledBackSqlIsNot() throws Exception
    {
        File dir = new File("target/example-home/data/export");
        File[] old = dir.listFiles();
        for (int n = 0; old != null && n < old.length; n++)
            old[n].delete();
        BeanManager bm = HibernateExampleTest.startExample();
        try
        {
            assumeTrue("first container of the JVM", SqlStoreUtil.getSqlStore() == bm.getBean("jtaSqlStore"));
            ((SqlExporter) bm.getBean("jtaSqlStore")).doExport("test");
        }
        finally
        {
            ((SpringBeanManager) bm).close();
        }
        // (the exporter thread may have written some of it under a serial number of its own)
        List lines = new ArrayList();
        File[] files = dir.listFiles();
        for (int n = 0; n < files.length; n++)
            lines.addAll(Files.readAllLines(files[n].toPath()));
        String text = lines.toString();
        assertTrue(text, text.matches(".*insert into EXAMPLE_NOTE \\(ID,TEXT\\) values \\(\\d+, N'it''s new'\\).*"));
        int note = text.indexOf("N'it''s new')");
        assertTrue(text, text.indexOf("update EXAMPLE_NOTE set TEXT=N'changed' where TEXT=N'it''s new'") > note);
        int batch = text.indexOf("insert into EXAMPLE_NOTE (TEXT) values (N'batch a'), "
            + "insert into EXAMPLE_NOTE (TEXT) values (N'batch b')");
        assertTrue(text, batch > note);
        assertEquals(text, -1, text.indexOf("values (null)"));
        assertEquals(text, -1, text.indexOf("rolled back"));
    }
}
