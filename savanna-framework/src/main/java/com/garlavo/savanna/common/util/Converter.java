package com.garlavo.savanna.common.util;

/**
 * Converts values of some kinds to other types. {@link BeanUtil} asks it
 * before its own conversions.
 */
public abstract class Converter
{
    public abstract boolean isConvertable(Object value, Class type);

    public abstract Object valueOf(Object value, Class type);

    /**
     * Converts a value whose nested values are converted by the given
     * converter (a chain hands itself on).
     */
    Object valueOf(Object value, Class type, Converter converter)
    {
        return valueOf(value, type);
    }
}
