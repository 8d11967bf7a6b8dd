package com.garlavo.savanna.common.db;

import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rows of a query run by a {@link DBSession}.
 */
public class DBIterator
{
    private ResultSet m_rs;

    DBIterator(ResultSet rs)
    {
        m_rs = rs;
    }

    /**
     * Reads the rows that are left.
     * @return a <code>Map[]</code>, one map per row from the column labels
     *         (in any case) to the values
     */
    public Object toArray()
    {
        List rows = new ArrayList();
        try
        {
            ResultSetMetaData md = m_rs.getMetaData();
            while (m_rs.next())
            {
                // Keys ignore case; of two labels differing only in case, the later column wins.
                Map row = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                for (int n = 1; n <= md.getColumnCount(); n++)
                    row.put(md.getColumnLabel(n), m_rs.getObject(n));
                rows.add(row);
            }
        }
        catch (SQLException ex)
        {
            throw new NestedRuntimeException(ex);
        }
        finally
        {
            SqlUtil.close(m_rs);
        }
        // A Map[] even for no rows; it is returned as Object, so callers cast it.
        return rows.toArray(new Map[rows.size()]);
    }
}
