package com.garlavo.savanna.common.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the properties of the beans of one class by name. The
 * property descriptors are looked up once, when it is created.
 */
public class BeanClass
{
    private Class m_class;
    /**
     * Keeps the introspector's order, which getFields() returns.
     */
    private Map   m_properties = new LinkedHashMap();

    public BeanClass(Class clazz)
    {
        m_class = clazz;
        PropertyDescriptor[] pds = BeanUtil.getPropertyDescriptors(clazz);
        for (int n = 0; n < pds.length; n++)
        {
            // getClass() is not a bean property here.
            if (!"class".equals(pds[n].getName()))
                m_properties.put(pds[n].getName(), pds[n]);
        }
    }

    /**
     * @return the names of the properties (with a getter, a setter or both)
     */
    public String[] getFields()
    {
        return (String[]) m_properties.keySet().toArray(new String[m_properties.size()]);
    }

    public boolean hasGetter(String field)
    {
        PropertyDescriptor pd = (PropertyDescriptor) m_properties.get(field);
        return pd != null && pd.getReadMethod() != null;
    }

    public Object getValue(Object bean, String field)
    {
        PropertyDescriptor pd = (PropertyDescriptor) m_properties.get(field);
        // Missing and write-only properties both fail here, with the class name in the message.
        if (pd == null || pd.getReadMethod() == null)
            throw new IllegalArgumentException("No readable property " + field + " in " + m_class.getName());
        return invoke(pd.getReadMethod(), bean, new Object[0]);
    }

    /**
     * Sets a property, the value converted to its type by
     * {@link BeanUtil#valueOf(Object, Class)}.
     */
    public void setValue(Object bean, String field, Object value)
    {
        PropertyDescriptor pd = (PropertyDescriptor) m_properties.get(field);
        if (pd == null || pd.getWriteMethod() == null)
            throw new IllegalArgumentException("No writable property " + field + " in " + m_class.getName());
        // Conversion comes before the call, so "5" becomes 5 for an int property, and a value the
        // type cannot take fails in BeanUtil.valueOf.
        invoke(pd.getWriteMethod(), bean, new Object[] {BeanUtil.valueOf(value, pd.getPropertyType())});
    }

    private Object invoke(Method m, Object bean, Object[] args)
    {
        try
        {
            return m.invoke(bean, args);
        }
        catch (InvocationTargetException ex)
        {
            // Unwraps the reflection wrapper, so the getter's or setter's own exception is what
            // reaches NestedRuntimeException.valueOf.
            throw NestedRuntimeException.valueOf(ex.getTargetException());
        }
        catch (IllegalAccessException ex)
        {
            throw new NestedRuntimeException(ex);
        }
    }
}
