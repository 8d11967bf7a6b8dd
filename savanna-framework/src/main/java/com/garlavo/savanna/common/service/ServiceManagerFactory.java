/*
 * Keeps one ServiceManager in a static field shared by the whole class. getServiceManager returns
 * null until setServiceManager is called, and a later call replaces the manager.
 */
package com.garlavo.savanna.common.service;

/**
 * Holds the application's {@link ServiceManager}.
 */
public class ServiceManagerFactory
{
    private static ServiceManager m_serviceManager;

    /**
     * The private constructor prevents instances, so the class is used only through its static
     * methods.
     */
    private ServiceManagerFactory()
    {
    }

    public static ServiceManager getServiceManager()
    {
        return m_serviceManager;
    }

    public static void setServiceManager(ServiceManager serviceManager)
    {
        m_serviceManager = serviceManager;
    }
}
