package com.garlavo.savanna.common.db;

import java.io.Serializable;

/**
 * A text to be sent to the database as national characters (NVARCHAR), for
 * example a DAO query argument.
 */
public class NString implements Serializable
{
    static final long serialVersionUID = 1L;

    private String m_value;

    public NString(String value)
    {
        m_value = value;
    }

    /**
     * The wrapped text itself, which is null when the object was built with null.
     */
    public String toString()
    {
        return m_value;
    }
}
