/*
 * Plain bean giving the name, type name and description of one parameter or return value.
 */
package com.garlavo.savanna.common.javadoc;

/**
 * The javadoc of a method parameter or return value.
 */
public class ParamJavadoc
{
    private String m_name;
    private String m_type;
    private String m_description;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * The class name.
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
}
