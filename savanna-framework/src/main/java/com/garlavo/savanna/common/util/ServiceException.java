package com.garlavo.savanna.common.util;

import java.io.IOException;

/**
 * The error of a service call: a code (such as <code>INVALID_RESOURCE</code>,
 * or the fault code a REST service answered) and its message.
 */
public class ServiceException extends IOException
{
    /**
     * Kept apart from the message; getMessage returns only the message.
     */
    private String m_code;

    public ServiceException(String code, String message)
    {
        super(message);
        m_code = code;
    }

    public String getCode()
    {
        return m_code;
    }
}
