package com.garlavo.savanna.common.io;

import java.io.Serializable;

/**
 * The counts of a page of query results: where the page starts, how many
 * objects were asked for, and how many there are in all.
 */
public class RecordCount implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Start is the index of the first object, max is the page size asked for rather than the
     * number returned, and total counts all matches.
     */
    private long m_startCount;
    private long m_maxCount;
    private long m_totalCount;

    public RecordCount()
    {
    }

    /**
     * Takes the counts of another page.
     */
    public RecordCount(RecordCount rc)
    {
        m_startCount = rc.getStartCount();
        m_maxCount = rc.getMaxCount();
        m_totalCount = rc.getTotalCount();
    }

    public long getStartCount()
    {
        return m_startCount;
    }

    public void setStartCount(long startCount)
    {
        m_startCount = startCount;
    }

    public long getMaxCount()
    {
        return m_maxCount;
    }

    public void setMaxCount(long maxCount)
    {
        m_maxCount = maxCount;
    }

    public long getTotalCount()
    {
        return m_totalCount;
    }

    public void setTotalCount(long totalCount)
    {
        m_totalCount = totalCount;
    }
}
