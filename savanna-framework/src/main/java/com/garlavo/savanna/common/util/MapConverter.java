package com.garlavo.savanna.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Converts a Map to a bean of the given type, its entries giving the
 * properties, and a collection of them to an array (see
 * {@link BeanUtil#valueOf2(Object, Class, java.util.Locale, Converter)}).
 */
public class MapConverter extends Converter
{
    public boolean isConvertable(Object value, Class type)
    {
        // For an array type, a collection or map converts unless it already is an instance of the
        // component type.
        if (type.isArray())
            return (value instanceof Collection || value instanceof Map) && !type.getComponentType().isInstance(value);
        // A Map converts to any type it is not already an instance of, so a Map asked for as a Map
        // is left alone.
        return value instanceof Map && !type.isInstance(value);
    }

    public Object valueOf(Object value, Class type)
    {
        return valueOf(value, type, this);
    }

    Object valueOf(Object value, Class type, Converter converter)
    {
        // No locale is passed, and the given converter is used for nested values.
        return BeanUtil.valueOf2(value, type, null, converter);
    }
}
