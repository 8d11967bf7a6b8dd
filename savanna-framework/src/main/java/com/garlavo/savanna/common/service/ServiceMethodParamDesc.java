/*
 * A plain holder for one parameter's name and nilliable flag, with no checks on either.
 */
package com.garlavo.savanna.common.service;

/**
 * A parameter of a {@link ServiceMethodDesc}.
 */
public class ServiceMethodParamDesc
{
    private String m_paramName;
    /**
     * Starts true: a parameter counts as nilliable until it is set false.
     */
    private boolean m_nilliable = true;

    public String getParamName()
    {
        return m_paramName;
    }

    public void setParamName(String paramName)
    {
        m_paramName = paramName;
    }

    public boolean isNilliable()
    {
        return m_nilliable;
    }

    public void setNilliable(boolean nilliable)
    {
        m_nilliable = nilliable;
    }
}
