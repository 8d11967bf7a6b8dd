/*
 * Checks how SQL is adapted to database products. Hibernate mapping files are rewritten for MySQL
 * only: a reserved column name is quoted and SQL Server functions and brackets are translated.
 * Dialect classes are chosen by product name, and LIKE escaping differs between SQL Server and
 * HSQL. The SQL Server dialect renders the bitwise functions.
 */
package com.garlavo.savanna.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.support.hibernate.HibernateDBAdapter;
import com.garlavo.savanna.support.hibernate.SqlServerDialect;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import org.hibernate.dialect.function.SQLFunction;
import org.junit.Test;

/**
 * The SQL adaptation to the database products.
 */
public class DBAdapterTest
{
    /**
     * A mapping with a column named key, one named name, and a query in SQL Server syntax: isnull,
     * getdate and a bracketed table name.
     */
    private static final String HBM = "<hibernate-mapping><class name='A'>"
        + "<property name='k' column='key'/><property name='n' column='name'/></class>"
        + "<sql-query name='A.Q'>select isnull(x, 0), getdate() from [A]</sql-query></hibernate-mapping>";

    @Test
    public void mappingsAreRewrittenForMySqlOnly() throws Exception
    {
        InputStream is = new ByteArrayInputStream(HBM.getBytes("UTF-8"));
        // For HSQL the very same stream object comes back untouched.
        assertSame(is, HibernateDBAdapter.convertMappingFileInputStream("HSQL Database Engine", is));
        is = HibernateDBAdapter.convertMappingFileInputStream("MySQL", is);
        // The \A delimiter makes Scanner return the whole stream as one token.
        String hbm = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
        // key is quoted with backticks, while name is left as it is.
        assertTrue(hbm, hbm.indexOf("column=\"`key`\"") > 0 && hbm.indexOf("column=\"name\"") > 0);
        assertTrue(hbm, hbm.indexOf("select ifnull(x, 0), now() from `A`") > 0);
    }

    @Test
    public void dialectsAndLikeEscapesFollowTheProduct()
    {
        assertEquals("org.hibernate.dialect.HSQLDialect", DBAdapter.getHibernateDialect("HSQL Database Engine"));
        assertEquals(SqlServerDialect.class.getName(), DBAdapter.getHibernateDialect("Microsoft SQL Server"));
        assertTrue(DBAdapter.isMSSQL("Microsoft SQL Server"));
        // SQL Server wraps %, _ and [ in brackets and leaves the backslash; HSQL escapes %, _ and
        // the backslash with a backslash and leaves [.
        assertEquals("a[%][_][[]b\\", DBType.getInstance("Microsoft SQL Server").escapeSQLLike("a%_[b\\"));
        assertEquals("a\\%\\_[b\\\\", DBType.getInstance("HSQL Database Engine").escapeSQLLike("a%_[b\\"));
        SQLFunction and = (SQLFunction) new SqlServerDialect().getFunctions().get("bitwise_and");
        SQLFunction or = (SQLFunction) new SqlServerDialect().getFunctions().get("bitwise_or");
        // render gets the arguments as SQL fragments; the factory argument is null here.
        assertEquals("(flags & 4)", and.render(Arrays.asList(new String[] {"flags", "4"}), null));
        assertEquals("(flags | 4)", or.render(Arrays.asList(new String[] {"flags", "4"}), null));
    }
}
