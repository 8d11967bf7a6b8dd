package com.garlavo.savanna.common.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * JDBC helpers.
 */
public class SqlUtil
{
    private SqlUtil()
    {
    }

    /**
     * Parses a date in the SQL forms <code>yyyy-mm-dd</code>,
     * <code>hh:mm:ss</code> or <code>yyyy-mm-dd hh:mm:ss[.f...]</code>.
     * 
     * @throws IllegalArgumentException when the text is in none of them
     */
    public static Date parseSqlDate(String s)
    {
        s = s.trim();
        if (s.indexOf(':') < 0)
            return new Date(java.sql.Date.valueOf(s).getTime());
        if (s.indexOf('-') < 0)
            return new Date(Time.valueOf(s).getTime());
        return new Date(Timestamp.valueOf(s).getTime());
    }
}
