package com.garlavo.savanna.common.service;

/**
 * The registry of the application's services: beans described by a
 * {@link ServiceDefinition}, which SOAP and REST publishing export.
 *
 * @see ServiceManagerFactory
 */
public interface ServiceManager
{
    /**
     * The bean that serves the named service.
     */
    public Object getService(String name);

    public ServiceDefinition getServiceDefinition(String name);

    /**
     * Every registered service definition.
     */
    public ServiceDefinition[] getServiceDefinitions();
}
