package com.garlavo.savanna.common.util;

/**
 * A key of a Map given to {@link XmlUtil#toXml(Object, java.util.Map)}: its
 * entry is written as an attribute of the map's element, named by the key.
 */
public class XmlKey
{
    private String m_name;

    public XmlKey(String name)
    {
        m_name = name;
    }

    public String toString()
    {
        // Used as the attribute name when the map is written.
        return m_name;
    }
}
