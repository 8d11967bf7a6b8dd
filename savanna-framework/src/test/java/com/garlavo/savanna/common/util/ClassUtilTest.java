/*
 * Exercises ClassUtil on several tasks: resolving class names, including array and primitive
 * forms, and reading and writing a private field of this test. It also calls a private method of
 * this test by reflection and finds classpath resources by wildcard patterns, both in a folder and
 * inside a jar.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class ClassUtilTest
{
    /**
     * Reached only through ClassUtil, so the reflection has to get past private access.
     */
    private String m_secret = "a";

    private int twice(int x)
    {
        return 2 * x;
    }

    @Test
    public void classesFieldsMethodsAndResources() throws Exception
    {
        Class c = ClassUtil.resolveClass("int[][]");
        assertEquals(int[][].class, c);
        assertEquals("int[][]", ClassUtil.getName(c));
        assertEquals("Date[]", ClassUtil.getShortName(ClassUtil.resolveClass("java.util.Date[]")));
        assertEquals("add", ClassUtil.resolveMethod(java.util.ArrayList.class, "add", new Class[] {String.class}).getName());

        ClassUtil.setFieldValue(this, "m_secret", "b");
        assertEquals("b", ClassUtil.getFieldValue(this, "m_secret"));
        // The argument 21 is passed boxed, and the int result comes back boxed as the Integer 42.
        assertEquals(Integer.valueOf(42), ClassUtil.invokeMethod(this, "twice", new Class[] {int.class}, new Object[] {21}));

        // a folder on the classpath, and a jar
        URL[] urls = ClassUtil.getResources("/messages/savanna/comm?n.*");
        assertEquals(1, urls.length);
        assertTrue(urls[0].toString().startsWith("file:"));
        // "**" spans any number of folders under org/junit and "*" any part of one name, and every
        // hit must be a jar URL.
        urls = ClassUtil.getResources("org/junit/**/*Assert*.class");
        assertTrue(urls.length >= 2);
        for (int n = 0; n < urls.length; n++)
            assertTrue(urls[n].toString(), urls[n].toString().matches("jar:.*!/org/junit/(.*/)?[^/]*Assert[^/]*\\.class"));
    }
}
