package com.garlavo.savanna.common.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Adapts the application's SQL, written for Microsoft SQL Server, to the
 * database in use (by its product name, as
 * <code>DatabaseMetaData.getDatabaseProductName()</code> gives it).
 */
public class DBAdapter
{
    private static final String MSSQL = "Microsoft SQL Server";
    private static final String MYSQL = "MySQL";

    // product name, Hibernate dialect
    private static final String[][] DIALECTS = {
        {MSSQL, "com.garlavo.savanna.support.hibernate.SqlServerDialect"},
        {MYSQL, "org.hibernate.dialect.MySQL5Dialect"},
        {"Oracle", "org.hibernate.dialect.Oracle9Dialect"},
        {"PostgreSQL", "org.hibernate.dialect.PostgreSQLDialect"},
        {"HSQL Database Engine", "org.hibernate.dialect.HSQLDialect"},
        {"Apache Derby", "org.hibernate.dialect.DerbyDialect"},
        {"DB2", "org.hibernate.dialect.DB2Dialect"},
        {"Sybase", "org.hibernate.dialect.SybaseDialect"},
    };

    // SQL Server functions and their MySQL names
    private static final String[][] MYSQL_FUNCTIONS = {
        {"getdate(", "now("},
        {"isnull(", "ifnull("},
        {"len(", "char_length("},
    };

    // MySQL reserved words that SQL Server allows as column names
    private static final Set MYSQL_RESERVED = new HashSet(Arrays.asList(new String[] {
        "condition", "desc", "div", "group", "index", "interval", "key", "keys", "limit", "match",
        "mod", "option", "order", "range", "read", "release", "separator", "usage", "write"}));

    private DBAdapter()
    {
    }

    /**
     * The Hibernate dialect of a database product.
     * @throws IllegalArgumentException for a product it does not know
     */
    public static String getHibernateDialect(String dbType)
    {
        for (int n = 0; n < DIALECTS.length; n++)
        {
            // Prefix match on the product name; the first matching row wins and null matches none.
            if (dbType != null && dbType.startsWith(DIALECTS[n][0]))
                return DIALECTS[n][1];
        }
        throw new IllegalArgumentException("No Hibernate dialect known for " + dbType);
    }

    public static boolean isMSSQL(String dbType)
    {
        // A null product name is not SQL Server.
        return dbType != null && dbType.startsWith(MSSQL);
    }

    /**
     * Rewrites SQL Server SQL for the database: for MySQL the
     * <code>[name]</code> quotes become back quotes and the SQL Server
     * functions are renamed; other databases get it unchanged.
     */
    public static String adapt(String dbType, String sql)
    {
        // Only the exact name "MySQL" is adapted; null sql comes back as null.
        if (!MYSQL.equals(dbType) || sql == null)
            return sql;
        // Example: "select [key] from [my table]" becomes "select `key` from `my table`". A name
        // ends at its first ].
        String ret = sql.replaceAll("\\[([^\\]]*)\\]", "`$1`");
        for (int n = 0; n < MYSQL_FUNCTIONS.length; n++)
        {
            // Pattern.quote keeps the "(" literal, and \b keeps longer names intact: "LEN(" is
            // renamed, "strlen(" is not. The replacements hold no $ or \, so they are used
            // literally.
            ret = ret.replaceAll("(?i)\\b" + Pattern.quote(MYSQL_FUNCTIONS[n][0]),
                MYSQL_FUNCTIONS[n][1]);
        }
        return ret;
    }

    /**
     * Quotes a column name that is a reserved word of the database (in the
     * back quotes of Hibernate mappings).
     */
    public static String convertReservedWords(String dbType, String column)
    {
        // Looked up in lower case, but the column keeps its own case: "Order" becomes "`Order`".
        if (MYSQL.equals(dbType) && column != null && MYSQL_RESERVED.contains(column.toLowerCase()))
            return "`" + column + "`";
        return column;
    }
}
