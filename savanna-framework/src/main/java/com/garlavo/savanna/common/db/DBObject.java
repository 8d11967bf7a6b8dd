package com.garlavo.savanna.common.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of a data model: the names of its fields and their values, in
 * the order they were set.
 */
public class DBObject
{
    private String m_modelName;
    private List   m_fields = new ArrayList();
    private List   m_values = new ArrayList();

    public DBObject(String modelName)
    {
        m_modelName = modelName;
    }

    public String modelName()
    {
        return m_modelName;
    }

    /**
     * The live lists: index n of fields and values belong together, so change both or neither.
     */
    public List fields()
    {
        return m_fields;
    }

    public List values()
    {
        return m_values;
    }

    /**
     * Sets the value of a field, adding the field if it is new.
     */
    public void set(String field, Object value)
    {
        // Fields match by equals; a repeated field keeps its place and takes the new value.
        int n = m_fields.indexOf(field);
        if (n < 0)
        {
            m_fields.add(field);
            m_values.add(value);
        }
        else
        {
            m_values.set(n, value);
        }
    }
}
