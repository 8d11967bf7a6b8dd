package com.garlavo.savanna.common.db;

import java.io.Serializable;

/**
 * A character to be sent to the database as a national character (NCHAR),
 * for example a DAO query argument.
 */
public class NCharacter implements Serializable
{
    static final long serialVersionUID = 1L;

    private char m_value;

    public NCharacter(char value)
    {
        m_value = value;
    }

    /**
     * The character as a one-character string, so the DAO layer can bind it as text.
     */
    public String toString()
    {
        return String.valueOf(m_value);
    }
}
