package com.garlavo.savanna.common.util;

import com.garlavo.savanna.common.logger.Logger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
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
        // A null text throws NullPointerException.
        s = s.trim();
        // No ':' means a date only (yyyy-mm-dd). A ':' without '-' means a time only, which
        // java.sql.Time places on the epoch day.
        if (s.indexOf(':') < 0)
            return new Date(java.sql.Date.valueOf(s).getTime());
        if (s.indexOf('-') < 0)
            return new Date(Time.valueOf(s).getTime());
        return new Date(Timestamp.valueOf(s).getTime());
    }

    /**
     * Closes a connection, if any; errors are logged.
     */
    public static void close(Connection conn)
    {
        try
        {
            if (conn != null)
                conn.close();
        }
        catch (SQLException ex)
        {
            // Close errors are logged, not thrown, so a close in a finally block does not hide the
            // first error.
            Logger.getInstance(SqlUtil.class).error(ex);
        }
    }

    public static void close(Statement stmt)
    {
        try
        {
            if (stmt != null)
                stmt.close();
        }
        catch (SQLException ex)
        {
            Logger.getInstance(SqlUtil.class).error(ex);
        }
    }

    public static void close(ResultSet rs)
    {
        try
        {
            if (rs != null)
                rs.close();
        }
        catch (SQLException ex)
        {
            Logger.getInstance(SqlUtil.class).error(ex);
        }
    }

    /**
     * Commits the work on a connection that is not in auto-commit mode.
     */
    public static void commit(Connection conn)
    {
        try
        {
            // An auto-commit connection has already committed each statement. A commit failure is
            // thrown, unlike rollback errors, which are only logged.
            if (conn != null && !conn.getAutoCommit())
                conn.commit();
        }
        catch (SQLException ex)
        {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * Rolls back the work on a connection that is not in auto-commit mode;
     * errors are logged.
     */
    public static void rollback(Connection conn)
    {
        try
        {
            // A rollback error is only logged, so it does not replace the error that led to the
            // rollback.
            if (conn != null && !conn.getAutoCommit())
                conn.rollback();
        }
        catch (SQLException ex)
        {
            Logger.getInstance(SqlUtil.class).error(ex);
        }
    }

    /**
     * Whether the error means that the connection is lost (SQL state class
     * 08, connection exception): such a connection is not used again.
     */
    public static boolean isConnectionBad(SQLException ex)
    {
        String state = ex.getSQLState();
        // Besides class 08 states, the JDBC subclasses for lost connections count even when the
        // driver sets no state.
        return (state != null && state.startsWith("08"))
            || ex instanceof SQLNonTransientConnectionException
            || ex instanceof SQLRecoverableException;
    }

    /**
     * Calls a stored procedure: <code>{call proc(?,...)}</code> with one
     * parameter per argument. A {@link NullType} argument is an SQL null
     * of its type, or an out-parameter whose value replaces it in
     * <code>args</code> after the call.
     * 
     * @param close whether the connection is closed after the call
     */
    public static void execSp(Connection conn, String proc, Object[] args, boolean close)
        throws SQLException
    {
        StringBuffer sql = new StringBuffer("{call ").append(proc).append("(");
        // For example, proc "p" with three arguments gives "{call p(?,?,?)}", and no arguments
        // give "{call p()}".
        for (int n = 0; n < args.length; n++)
            sql.append(n == 0 ? "?" : ",?");
        CallableStatement cs = null;
        try
        {
            cs = conn.prepareCall(sql.append(")}").toString());
            for (int n = 0; n < args.length; n++)
            {
                if (!(args[n] instanceof NullType))
                    cs.setObject(n + 1, args[n]);
                else if (((NullType) args[n]).isOut())
                    cs.registerOutParameter(n + 1, ((NullType) args[n]).getSqlType());
                else
                    cs.setNull(n + 1, ((NullType) args[n]).getSqlType());
            }
            cs.execute();
            // Out values are read only after execute. They replace their NullType in the caller's
            // array.
            for (int n = 0; n < args.length; n++)
            {
                if (args[n] instanceof NullType && ((NullType) args[n]).isOut())
                    args[n] = cs.getObject(n + 1);
            }
        }
        finally
        {
            // The statement is closed first and the connection after, whether or not the call
            // failed.
            close(cs);
            if (close)
                close(conn);
        }
    }
}
