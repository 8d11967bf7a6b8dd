package com.garlavo.savanna.common.db;

import java.io.Serializable;

/**
 * Bytes to be sent to the database as VARBINARY (see
 * <code>support.hibernate.VarBinaryType</code>).
 */
public class VarBinary implements Serializable
{
    static final long serialVersionUID = 1L;

    private byte[] m_bytes;

    public VarBinary(byte[] bytes)
    {
        m_bytes = bytes;
    }

    /**
     * The array given to the constructor itself, so later changes to it show here.
     */
    public byte[] getBytes()
    {
        return m_bytes;
    }
}
