package com.garlavo.savanna.common.db;

/**
 * What differs between the databases in the SQL the application writes,
 * by product name (<code>DatabaseMetaData.getDatabaseProductName()</code>).
 */
public class DBType
{
    private String m_name;

    private DBType(String name)
    {
        m_name = name;
    }

    public static DBType getInstance(String productName)
    {
        // A new instance on every call; null is taken as a name too.
        return new DBType(productName);
    }

    /**
     * Escapes the wildcards <code>%</code> and <code>_</code> of a text to be
     * matched literally by <code>LIKE</code>: in brackets for SQL Server and
     * Sybase, else with a backslash (MySQL and PostgreSQL take it by
     * default; other databases need <code>ESCAPE '\'</code>).
     */
    public String escapeSQLLike(String sqlLike)
    {
        if (sqlLike == null)
            return null;
        // A null name gives backslash escaping.
        boolean brackets = DBAdapter.isMSSQL(m_name) || (m_name != null && m_name.startsWith("Sybase"));
        StringBuffer buf = new StringBuffer();
        for (int n = 0; n < sqlLike.length(); n++)
        {
            char c = sqlLike.charAt(n);
            // Example: 50%_off becomes 50[%][_]off in brackets, else 50\%\_off. In brackets "[" is
            // escaped too, and with a backslash "\" itself.
            if (brackets && (c == '%' || c == '_' || c == '['))
                buf.append('[').append(c).append(']');
            else if (!brackets && (c == '%' || c == '_' || c == '\\'))
                buf.append('\\').append(c);
            else
                buf.append(c);
        }
        return buf.toString();
    }
}
