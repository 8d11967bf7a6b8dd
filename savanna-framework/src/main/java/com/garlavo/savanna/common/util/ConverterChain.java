/*
 * Asks its converters in array order and hands the work to the first whose isConvertable accepts
 * the value and type. When none does, valueOf falls back to BeanUtil.valueOf.
 */
package com.garlavo.savanna.common.util;

/**
 * Converts through the first of its converters that can convert the value.
 */
public class ConverterChain extends Converter
{
    private Converter[] m_converters;

    /**
     * Keeps the given array as it is; find reads it on every call.
     */
    public ConverterChain(Converter[] converters)
    {
        m_converters = converters;
    }

    public boolean isConvertable(Object value, Class type)
    {
        return find(value, type) != null;
    }

    public Object valueOf(Object value, Class type)
    {
        Converter converter = find(value, type);
        // The chain passes itself, so the chosen converter can send nested values back through
        // every converter in the chain.
        return converter == null ? BeanUtil.valueOf(value, type) : converter.valueOf(value, type, this);
    }

    private Converter find(Object value, Class type)
    {
        for (int n = 0; n < m_converters.length; n++)
        {
            // Order decides ties: an earlier converter wins over a later one that could also
            // convert.
            if (m_converters[n].isConvertable(value, type))
                return m_converters[n];
        }
        return null;
    }
}
