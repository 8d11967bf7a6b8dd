package com.garlavo.savanna.common.service;

import com.garlavo.savanna.common.io.BasicDao;

/**
 * Base of the services that store their objects through a {@link BasicDao}
 * (the bean property <code>dao</code>).
 */
public abstract class AbstractDaoService
{
    /**
     * Null until setDao is called. Subclasses must not use getDao before then.
     */
    private BasicDao m_dao;

    public BasicDao getDao()
    {
        return m_dao;
    }

    public void setDao(BasicDao dao)
    {
        m_dao = dao;
    }
}
