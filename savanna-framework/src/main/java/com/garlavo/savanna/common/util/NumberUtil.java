package com.garlavo.savanna.common.util;

/**
 * Number parsing helpers.
 */
public class NumberUtil
{
    private NumberUtil()
    {
    }

    /**
     * @return the integer in the text, or null when it is not one
     */
    public static Integer parseInteger(String s)
    {
        try
        {
            // Surrounding whitespace is allowed, so " 42 " gives 42. Null, non-numeric or
            // out-of-range text throws a RuntimeException, which gives null.
            return Integer.valueOf(s.trim());
        }
        catch (RuntimeException ex)
        {
            return null;
        }
    }
}
