/*
 * Parses MiniSQL WHERE expressions with MiniSqlParser.parse, which returns a list in reverse
 * Polish order, and evaluates that list on a stack against a fixed row of column values. The
 * checks cover the RPN shape, operator precedence, left-to-right grouping of operators of equal
 * precedence, null results and the parser's error message.
 */
package com.garlavo.savanna.minisql.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.junit.Test;

public class MiniSqlParserTest
{
    /**
     * Column values by name; a name missing here, such as x, evaluates to null.
     */
    private static final Map ROW = new HashMap();
    static
    {
        ROW.put("a", new Long(5));
        ROW.put("b", new Long(2));
        ROW.put("s", "hello");
        ROW.put("t", Boolean.TRUE);
        ROW.put("f", Boolean.FALSE);
    }

    /** Runs the RPN list on a stack: quoted literals unquoted, names read from ROW. */
    private static Object eval(String expr)
    {
        List rpn = MiniSqlParser.parse(expr);
        Stack stack = new Stack();
        for (Object o : rpn)
        {
            // Each Operator pops its operands and pushes its result; a quoted string is a literal,
            // any other string is a column name, and numbers are pushed as parsed.
            if (o instanceof Operator)
                ((Operator) o).evaluate(stack);
            else if (o instanceof String && ((String) o).startsWith("'"))
                stack.push(((String) o).substring(1, ((String) o).length() - 1));
            else
                stack.push(o instanceof String ? ROW.get(o) : o);
        }
        // A well-formed expression leaves exactly one value.
        assertEquals(1, stack.size());
        return stack.pop();
    }

    @Test
    public void parsesAndEvaluatesWhereExpression()
    {
        // The items of the IN list come before a count: b, 1, 3, 1, -, 2, IN tests b against two
        // values, 1 and 3 - 1.
        assertEquals("[a, 1, +, 6, =, s, 'h%o', LIKE, AND, b, 1, 3, 1, -, 2, IN, AND]",
            MiniSqlParser.parse("a + 1 = 6 AND s LIKE 'h%o' AND b IN (1, 3 - 1)").toString());
        assertEquals(Boolean.TRUE, eval("a + 1 = 6 AND s LIKE 'h%o' AND b IN (1, 3 - 1)"));
        assertEquals(Boolean.TRUE, eval("a BETWEEN b AND 5 AND x IS NULL AND s IS NOT NULL AND s <> 'x'"));
        assertEquals(Boolean.TRUE, eval("a >= 5 AND a <= 5.0 AND b < a AND a > b AND '10%' LIKE '10!%' ESCAPE '!'"));
        assertEquals(Boolean.FALSE, eval("a NOT BETWEEN 1 AND 9 OR a NOT IN (4, 5) OR s NOT LIKE 'h_llo'"));
        // x is absent from ROW, so the comparison sees null and the result is null, not FALSE.
        assertEquals(null, eval("x = 1"));
        assertEquals("ab", eval("'a' + 'b'"));
    }

    @Test
    public void precedenceAndLeftToRightGrouping()
    {
        // Left grouping gives (10 - 3) - 2 = 5, where 10 - (3 - 2) would give 9.
        assertEquals(new Long(5), eval("10 - 3 - 2"));
        assertEquals(new Long(9), eval("10 - 3 + 2"));
        assertEquals(new Long(1), eval("8 / 4 / 2"));
        // With b = 2 and a = 5: 2 * -(5) + 5 + 1 = -10 + 6 = -4.
        assertEquals(new Long(-4), eval("2 * -(b + 3) + a + 1"));
        assertEquals(Boolean.TRUE, eval("NOT f AND t"));
        assertEquals(Boolean.TRUE, eval("NOT t OR t"));
        // AND binds tighter than OR in either order: (t AND f) OR t and t OR (t AND f) are both
        // true.
        assertEquals(Boolean.TRUE, eval("t AND f OR t"));
        assertEquals(Boolean.TRUE, eval("t OR t AND f"));
        // NOT NOT t is t; with a = 5, a BETWEEN 6 AND 9 is false, and NOT makes it true.
        assertEquals(Boolean.TRUE, eval("NOT NOT t AND NOT a BETWEEN 6 AND 9"));
        // NOT applies to the whole comparison a = 5, which gives false.
        assertEquals(Boolean.FALSE, eval("b = 2 AND NOT a = 5"));
    }

    @Test
    public void malformedExpressionGivesParserError()
    {
        try
        {
            MiniSqlParser.parse("a = 1 AND");
            fail();
        }
        catch (IllegalArgumentException ex)
        {
            assertEquals("Unexpected end of expression: a = 1 AND", ex.getMessage());
        }
    }
}
