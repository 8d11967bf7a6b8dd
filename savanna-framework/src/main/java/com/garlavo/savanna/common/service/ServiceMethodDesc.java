/*
 * A plain mutable holder for one service method's description: each property is a field with a
 * getter and setter. Nothing is checked, defaulted or copied, except the REST request flag, which
 * starts false.
 */
package com.garlavo.savanna.common.service;

/**
 * A description of a service method written in the bean file, for the
 * parameter names and REST settings that reflection cannot find.
 */
public class ServiceMethodDesc
{
    private String m_methodName;
    /**
     * Stored and returned as the same array object, so changes made through either reference show
     * in both.
     */
    private ServiceMethodParamDesc[] m_params;
    private String m_restMethodName;
    private String m_restResponseMediaType;
    /**
     * Stays false until setNeedHttpServletRequest(true) is called.
     */
    private boolean m_needHttpServletRequest = false;

    public String getMethodName()
    {
        return m_methodName;
    }

    public void setMethodName(String methodName)
    {
        m_methodName = methodName;
    }

    public ServiceMethodParamDesc[] getParams()
    {
        return m_params;
    }

    /**
     * Keeps the caller's array itself, not a copy; null is accepted and returned as null by
     * getParams.
     */
    public void setParams(ServiceMethodParamDesc[] params)
    {
        m_params = params;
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
