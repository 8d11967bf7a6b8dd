/*
 * Checks wildcard matching of IP patterns, and checks that RegEx, including the email expression,
 * must match the whole text.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternTest
{
    @Test
    public void ipPatternsMatchWildcards()
    {
        IPPattern[] ps = IPPatterns.getIPPatterns(new String[] {"192.168.1.*", "10.0.0.?"});
        assertEquals("192.168.1.*", ps[0].getPattern());
        assertTrue(ps[0].matches("192.168.1.77"));
        // Fails because after "192.168.1" the pattern needs a dot, but the address has "0" there.
        assertFalse(ps[0].matches("192.168.10.1"));
        assertTrue(ps[1].matches("10.0.0.5"));
        // "?" stands for exactly one character, so "5" matches and "55" does not.
        assertFalse(ps[1].matches("10.0.0.55"));
        assertEquals(0, IPPatterns.getIPPatterns(null).length);
    }

    @Test
    public void regExMatchesWholeText()
    {
        assertTrue(EmailService.EMAIL_REGEX.matches("john.doe@example.com"));
        assertFalse(EmailService.EMAIL_REGEX.matches("john@@example.com"));
        // "Secret1" inside the text would fit, but the match has to cover the whole text, which
        // starts with "x".
        assertFalse(new RegEx("[A-Z]\\w{5,}").matches("xSecret1"));
        assertFalse(new RegEx("x").matches(null));
    }
}
