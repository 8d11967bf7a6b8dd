/*
 * Tests message lookup in resource bundles, exceptions whose messages come from bundle keys, and
 * the expansion and splitting of text.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Collections;

import org.junit.Test;

public class TextUtilTest
{
    @Test
    public void lookupFormatsBundleMessage()
    {
        assertEquals("Bad recipient address: a@b", TextUtil.lookup("messages.savanna.common", "email.bad.to.address", "a@b"));
        // A null bundle name still finds this key, and an unknown key comes back as itself.
        assertEquals("No service definition for calc", TextUtil.lookup(null, "service.error.no.definition", "calc"));
        assertEquals("no.such.key", TextUtil.lookup(null, "no.such.key"));
    }

    @Test
    public void nestedExceptionCarriesBundleMessage()
    {
        Exception cause = new Exception("bad key");
        NestedRuntimeException ex = new NestedRuntimeException("text.error.encrypt", "secret", cause);
        assertEquals("Failed to encrypt text secret", ex.getMessage());
        assertSame(cause, ex.getCause());
        // valueOf returns an exception that is already nested as it is, and wraps any other
        // exception, keeping it as the cause.
        assertSame(ex, NestedRuntimeException.valueOf(ex));
        assertSame(cause, NestedRuntimeException.valueOf(cause).getCause());
    }

    @Test
    public void expandAndSplit()
    {
        System.setProperty("savanna.test.dir", "/tmp/x");
        // Unknown variables are left in the text rather than removed.
        assertEquals("/tmp/x/data ${UNKNOWN_VAR}", TextUtil.expand("${savanna.test.dir}/data ${UNKNOWN_VAR}"));
        assertEquals("a-1", TextUtil.expand("a-${n}", Collections.singletonMap("n", "1")));
        // Pieces are trimmed and empty ones are dropped, so the blank piece between commas and the
        // empty piece after the last comma both disappear.
        assertArrayEquals(new String[] {"a@x", "b@y"}, TextUtil.split(" a@x, ,b@y,", ","));
    }
}
