/*
 * Plain bean that describes one method of a service: its name and description, its return type,
 * arguments and exceptions as ServiceParam values, and its REST settings. ServiceDefinition keeps
 * an array of them, and nothing here checks or copies what is set.
 */
package com.garlavo.savanna.common.service;

/**
 * Describes a method of a service.
 */
public class ServiceMethod
{
    private String m_name;
    private String m_description;
    private ServiceParam m_returnType;
    /**
     * The array getters return the stored arrays themselves, so a caller that changes an element
     * changes it for every later reader.
     */
    private ServiceParam[] m_arguments;
    private ServiceParam[] m_exceptions;
    /**
     * Starts false, so argument names are taken as placeholders until something sets the flag.
     */
    private boolean m_argumentMeaningful = false;
    private String m_restMethodName;
    private String m_restResponseMediaType;
    /**
     * Starts false, so isNeedHttpServletRequest answers false for any method where it was never
     * set.
     */
    private boolean m_needHttpServletRequest = false;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    /**
     * The return type, null for a method that returns nothing.
     */
    public ServiceParam getReturnType()
    {
        return m_returnType;
    }

    public void setReturnType(ServiceParam returnType)
    {
        m_returnType = returnType;
    }

    public ServiceParam[] getArguments()
    {
        return m_arguments;
    }

    public void setArguments(ServiceParam[] arguments)
    {
        m_arguments = arguments;
    }

    public ServiceParam[] getExceptions()
    {
        return m_exceptions;
    }

    public void setExceptions(ServiceParam[] exceptions)
    {
        m_exceptions = exceptions;
    }

    /**
     * Whether the argument names are the real ones (from javadoc or a
     * {@link ServiceMethodDesc}) and not <code>arg0</code>...
     */
    public boolean isArgumentMeaningful()
    {
        return m_argumentMeaningful;
    }

    public void setArgumentMeaningful(boolean argumentMeaningful)
    {
        m_argumentMeaningful = argumentMeaningful;
    }

    public String getRestMethodName()
    {
        return m_restMethodName;
    }

    public void setRestMethodName(String restMethodName)
    {
        m_restMethodName = restMethodName;
    }

    public String getRestResponseMediaType()
    {
        return m_restResponseMediaType;
    }

    public void setRestResponseMediaType(String restResponseMediaType)
    {
        m_restResponseMediaType = restResponseMediaType;
    }

    public boolean isNeedHttpServletRequest()
    {
        return m_needHttpServletRequest;
    }

    public void setNeedHttpServletRequest(boolean needHttpServletRequest)
    {
        m_needHttpServletRequest = needHttpServletRequest;
    }
}
