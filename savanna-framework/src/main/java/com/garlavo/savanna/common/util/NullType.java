package com.garlavo.savanna.common.util;

/**
 * A stored procedure argument without a value (see
 * {@link SqlUtil#execSp(java.sql.Connection, String, Object[], boolean)}):
 * an SQL null of a type, or an out-parameter of that type.
 */
public class NullType
{
    /**
     * A java.sql.Types code. It is registered for an out-parameter and passed to setNull
     * otherwise.
     */
    private int m_sqlType;
    private boolean m_out;

    /**
     * @param sqlType the type, from <code>java.sql.Types</code>
     * @param out whether it is an out-parameter
     */
    public NullType(int sqlType, boolean out)
    {
        m_sqlType = sqlType;
        m_out = out;
    }

    public int getSqlType()
    {
        return m_sqlType;
    }

    public boolean isOut()
    {
        return m_out;
    }
}
