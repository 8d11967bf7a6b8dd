/*
 * Holds a single static container, shared by all callers of this class; getBeanManager returns
 * null until setBeanManager is called, and a later call replaces it.
 */
package com.garlavo.savanna.common.bean;

/**
 * Holds the application's bean container, which
 * {@link com.garlavo.savanna.common.util.Config#initialize()} builds.
 */
public class BeanManagerFactory
{
    private static BeanManager m_beanManager;

    private BeanManagerFactory()
    {
    }

    public static BeanManager getBeanManager()
    {
        return m_beanManager;
    }

    public static void setBeanManager(BeanManager beanManager)
    {
        m_beanManager = beanManager;
    }
}
