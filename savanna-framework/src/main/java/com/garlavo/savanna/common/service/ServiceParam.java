package com.garlavo.savanna.common.service;

/**
 * Describes an argument, return value or exception of a service method.
 */
public class ServiceParam
{
    private String m_name;
    private String m_type;
    private String m_description;
    /**
     * True by default, so an argument, return value or exception may be nil unless set otherwise.
     */
    private boolean m_nillable = true;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * The class name, arrays in the JVM's form (<code>[I</code>,
     * <code>[Ljava.lang.String;</code>).
     */
    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    public boolean isNillable()
    {
        return m_nillable;
    }

    public void setNillable(boolean nillable)
    {
        m_nillable = nillable;
    }
}
