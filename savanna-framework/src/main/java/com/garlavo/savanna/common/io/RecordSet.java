package com.garlavo.savanna.common.io;

/**
 * A page of query results. The values are an array of the queried type.
 */
public class RecordSet extends RecordCount
{
    static final long serialVersionUID = 1L;

    /**
     * Null after the no-argument constructor; getFirstValue treats null and empty alike.
     */
    private Object[] m_values;

    public RecordSet()
    {
    }

    /**
     * The values array is kept as given, not copied.
     */
    public RecordSet(long start, long max, long total, Object[] values)
    {
        setStartCount(start);
        setMaxCount(max);
        setTotalCount(total);
        m_values = values;
    }

    public RecordSet(RecordCount rc, Object[] values)
    {
        super(rc);
        m_values = values;
    }

    public Object[] getValues()
    {
        return m_values;
    }

    public void setValues(Object[] values)
    {
        m_values = values;
    }

    /**
     * @return the first value, or <code>null</code> if there is none
     */
    public Object getFirstValue()
    {
        return m_values == null || m_values.length == 0 ? null : m_values[0];
    }
}
