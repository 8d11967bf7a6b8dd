package com.garlavo.savanna.common.service;

import com.garlavo.savanna.common.bean.BeanFactory;

/**
 * A {@link BeanFactory} that makes a service, for example a proxy of a remote
 * service or a service compiled from a script. Subclasses implement
 * <code>getObject()</code>.
 */
public abstract class AbstractServiceFactory implements BeanFactory
{
    /**
     * Null until setServiceInterface is called. Subclasses read it to know which interface the
     * service they make must implement.
     */
    private Class m_serviceInterface;

    /**
     * The interface of the service made.
     */
    public Class getServiceInterface()
    {
        return m_serviceInterface;
    }

    public void setServiceInterface(Class serviceInterface)
    {
        m_serviceInterface = serviceInterface;
    }
}
