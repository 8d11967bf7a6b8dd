/*
 * Checks that converting text to a URL through BeanUtil first expands ${...} references from
 * system properties.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class UrlPropertyEditorTest
{
    @Test
    public void beanValueOfUrlExpandsVariables()
    {
        System.setProperty("savanna.test.site", "http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080/savanna/index.html",
            BeanUtil.valueOf("${savanna.test.site}/savanna/index.html", URL.class).toString());
    }
}
