package com.garlavo.savanna.common.db;

import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.sql.SQLException;

/**
 * The database could not be reached.
 */
public class DBConnectException extends NestedRuntimeException
{
    static final long serialVersionUID = 1L;

    /**
     * @param message what was being done
     */
    public DBConnectException(String message, SQLException cause)
    {
        // The cause is the SQLException from getConnection.
        super(message, cause);
    }
}
