/*
 * Plain bean for one method's name, description, version, arguments and return value, filled in
 * through setters.
 */
package com.garlavo.savanna.common.javadoc;

/**
 * The javadoc of a method.
 */
public class MethodJavadoc
{
    private String m_name;
    private String m_description;
    private String m_version;
    /**
     * Starts empty, so a method with no arguments set yields a zero-length array rather than null.
     */
    private ParamJavadoc[] m_arguments = new ParamJavadoc[0];
    /**
     * Stays null unless set, which is how a method with no return value is represented.
     */
    private ParamJavadoc m_returnType;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }

    public ParamJavadoc[] getArguments()
    {
        return m_arguments;
    }

    public void setArguments(ParamJavadoc[] arguments)
    {
        m_arguments = arguments;
    }

    /**
     * The return value, null for a method that returns nothing.
     */
    public ParamJavadoc getReturnType()
    {
        return m_returnType;
    }

    public void setReturnType(ParamJavadoc returnType)
    {
        m_returnType = returnType;
    }
}
