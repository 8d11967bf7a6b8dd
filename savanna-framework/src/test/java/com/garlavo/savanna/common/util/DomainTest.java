/*
 * Tests Domain, which builds a value type and constraints from a spec string and converts text
 * into checked values. assertOut runs a conversion that must fail and compares the message of the
 * OutOfDomainException.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DomainTest
{
    private static void assertOut(Domain d, String text, String message)
    {
        try
        {
            d.valueOf(text);
            // Reached only when valueOf accepted text it should have rejected.
            fail(text);
        }
        catch (OutOfDomainException ex)
        {
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void typesRangesEnumsRegexAndDates() throws Exception
    {
        // 5 lies inside the range and converts to an Integer, while 0 and 11 are rejected with
        // messages naming the bound they break.
        Domain range = new Domain("int: [1,10]");
        assertEquals(new Integer(5), range.valueOf("5"));
        assertOut(range, "0", "0 is less than the minimum 1");
        assertOut(range, "11", "11 is greater than the maximum 10");
        assertOut(range, "x", "x is not a valid integer");
        assertFalse(range.isValid(new Integer(50)));

        // Quoted entries may contain spaces; normalize trims the text and matches it regardless of
        // case, returning the listed spelling.
        Domain colours = new Domain("string:red,green,\"dark blue\"");
        assertEquals("red", colours.normalize(" RED "));
        assertEquals("Dark Blue", colours.getDescription("dark blue"));
        // Text that is not a listed value comes back unchanged as its own description.
        assertEquals(" ", colours.getDescription(" "));
        assertOut(colours, "pink", "pink is not one of the allowed values");

        assertEquals(Boolean.TRUE, new Domain("boolean").valueOf("yes"));
        assertTrue(new Domain("regex:[a-z]+\\d").isValidValue("abc1"));
        assertOut(new Domain("regex:[a-z]+\\d"), "ABC", "ABC does not match the required pattern");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"), new Domain("date:yyyy-MM-dd").valueOf("2024-02-29"));
        assertOut(new Domain("date:yyyy-MM-dd"), "29/02/2024", "29/02/2024 is not a valid date");
    }
}
