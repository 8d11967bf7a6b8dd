/*
 * Records each Statement that query creates so that close can later close them all, while the
 * connection stays open until DBSource.release closes it; the ResultSet passed to DBIterator is
 * closed by its toArray.
 */
package com.garlavo.savanna.common.db;

import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A connection of a {@link DBSource} and the statements run on it, closed by
 * {@link DBSource#release(DBSession)}.
 */
public class DBSession
{
    private Connection m_conn;
    private List m_statements = new ArrayList();

    DBSession(Connection conn)
    {
        m_conn = conn;
    }

    Connection getConnection()
    {
        return m_conn;
    }

    /**
     * Runs a query.
     * @return its rows
     */
    public DBIterator query(String sql)
    {
        try
        {
            Statement stmt = m_conn.createStatement();
            // The statement is recorded before it runs, so close still closes it if executeQuery
            // throws.
            m_statements.add(stmt);
            return new DBIterator(stmt.executeQuery(sql));
        }
        catch (SQLException ex)
        {
            throw new NestedRuntimeException(sql, ex);
        }
    }

    void close()
    {
        for (int n = 0; n < m_statements.size(); n++)
            SqlUtil.close((Statement) m_statements.get(n));
        // After clearing, a second close has no statements left to close.
        m_statements.clear();
    }
}
