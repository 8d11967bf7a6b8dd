package com.garlavo.savanna.common.service;

import com.garlavo.savanna.common.util.TextUtil;

/**
 * Describes a service: its name, the bean that serves it, its public
 * interface, its methods and whether it is exported (as a web service "WS" or
 * a REST resource "REST").
 */
public class ServiceDefinition
{
    private String m_name;
    private String m_beanName;
    private String m_className;
    private String m_namespace;
    private String m_publicInterface;
    private String m_description;
    private String m_author;
    private String m_version;
    private String[] m_classRef;
    private ServiceMethod[] m_methods;
    private ServiceMethodDesc[] m_methodDescs;
    /**
     * Off by default: a service is exported on no channel until this is set, whatever its service
     * type.
     */
    private boolean m_export = false;
    /**
     * Null means every channel.
     */
    private String m_serviceType;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getBeanName()
    {
        return m_beanName;
    }

    public void setBeanName(String beanName)
    {
        m_beanName = beanName;
    }

    public String getClassName()
    {
        return m_className;
    }

    public void setClassName(String className)
    {
        m_className = className;
    }

    public String getNamespace()
    {
        return m_namespace;
    }

    public void setNamespace(String namespace)
    {
        m_namespace = namespace;
    }

    public String getPublicInterface()
    {
        return m_publicInterface;
    }

    public void setPublicInterface(String publicInterface)
    {
        m_publicInterface = publicInterface;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    public String getAuthor()
    {
        return m_author;
    }

    public void setAuthor(String author)
    {
        m_author = author;
    }

    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }

    /**
     * Classes that the service's methods use besides their own signatures.
     */
    public String[] getClassRef()
    {
        return m_classRef;
    }

    public void setClassRef(String[] classRef)
    {
        m_classRef = classRef;
    }

    public ServiceMethod[] getMethods()
    {
        return m_methods;
    }

    public void setMethods(ServiceMethod[] methods)
    {
        m_methods = methods;
    }

    public ServiceMethodDesc[] getMethodDescs()
    {
        return m_methodDescs;
    }

    public void setMethodDescs(ServiceMethodDesc[] methodDescs)
    {
        m_methodDescs = methodDescs;
    }

    public void setExport(boolean export)
    {
        m_export = export;
    }

    /**
     * The channels the service is exported on, comma separated ("WS",
     * "REST"); all of them when not set.
     */
    public void setServiceType(String serviceType)
    {
        m_serviceType = serviceType;
    }

    /**
     * Whether the service is exported on the channel ("WS" or "REST").
     */
    public boolean isExportable(String channel)
    {
        // The export switch wins over the type list.
        if (!m_export)
        {
            return false;
        }
        if (m_serviceType == null)
        {
            return true;
        }
        // Each listed type is compared whole and ignoring case: "WS,REST" matches "rest", but
        // "WSDL" does not match "WS".
        String[] types = TextUtil.split(m_serviceType, ",");
        for (int n = 0; n < types.length; n++)
        {
            if (types[n].equalsIgnoreCase(channel))
            {
                return true;
            }
        }
        // Reached when no listed type matches; a null channel never matches here.
        return false;
    }
}
