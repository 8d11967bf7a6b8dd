package com.garlavo.savanna.common.db;

import com.garlavo.savanna.common.util.SqlUtil;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Plain SQL on a data source, outside the DAOs: a {@link DBSession} holds a
 * connection of the data source until it is released.
 * <pre>
 * DBSession session = null;
 * try {
 *     session = dbSource.createSession();
 *     Map[] rows = (Map[]) session.query(sql).toArray();
 * } finally {
 *     DBSource.release(session);
 * }
 * </pre>
 */
public class DBSource
{
    private DataSource m_dataSource;

    public void setDataSource(DataSource dataSource)
    {
        m_dataSource = dataSource;
    }

    public DBSession createSession()
    {
        try
        {
            // setDataSource must have been called first.
            return new DBSession(m_dataSource.getConnection());
        }
        catch (SQLException ex)
        {
            throw new DBConnectException("Can not connect to the data source", ex);
        }
    }

    /**
     * Closes the statements and the connection of the session (null is
     * ignored).
     */
    public static void release(DBSession session)
    {
        if (session != null)
        {
            // Statements are closed before their connection.
            session.close();
            SqlUtil.close(session.getConnection());
        }
    }
}
