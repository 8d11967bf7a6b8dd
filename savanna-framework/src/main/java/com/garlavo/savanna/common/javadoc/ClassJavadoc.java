/*
 * Plain bean holding a class's name, description, author, version and the javadoc of its methods,
 * filled in through setters.
 */
package com.garlavo.savanna.common.javadoc;

/**
 * The javadoc of a class, as read from <code>META-INF/savanna/javadoc</code>.
 */
public class ClassJavadoc
{
    private String m_className;
    private String m_description;
    private String m_author;
    private String m_version;
    /**
     * Starts as an empty array, so a class whose methods are never set reads back as zero methods
     * rather than null.
     */
    private MethodJavadoc[] m_methods = new MethodJavadoc[0];

    /**
     * The full class name.
     */
    public String getClassName()
    {
        return m_className;
    }

    public void setClassName(String className)
    {
        m_className = className;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    public String getAuthor()
    {
        return m_author;
    }

    public void setAuthor(String author)
    {
        m_author = author;
    }

    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }

    public MethodJavadoc[] getMethods()
    {
        return m_methods;
    }

    public void setMethods(MethodJavadoc[] methods)
    {
        m_methods = methods;
    }
}
