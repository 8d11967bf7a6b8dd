package com.garlavo.savanna.common.util;

/**
 * A pattern that IP addresses (or host names) are matched against.
 */
public abstract class IPPattern
{
    private String m_pattern;

    protected IPPattern(String pattern)
    {
        m_pattern = pattern;
    }

    public String getPattern()
    {
        return m_pattern;
    }

    /**
     * Whether the IP address or host name fits this pattern.
     */
    public abstract boolean matches(String ip);
}
