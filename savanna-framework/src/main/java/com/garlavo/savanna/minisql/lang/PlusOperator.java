/*
 * Implements the SQL plus operator on an operand stack. It pops two values and pushes one result:
 * null, a concatenated string, a BigDecimal sum or a Long sum, depending on the operand types.
 */
package com.garlavo.savanna.minisql.lang;

import java.math.BigDecimal;
import java.util.Stack;

public class PlusOperator extends ArithmeticOperator {

    public void evaluate(Stack values) {
        // pop operands
        Object val1 = values.pop();
        // The first pop is the right-hand operand, so for a stack holding "a" then "b" the
        // concatenation below gives "ab".
        Object val2 = values.pop();

        if (val1 == null || val2 == null) {
            // null handling
            values.push(null);
        } else if (val1 instanceof String && val2 instanceof String) {
            // concatenation
            values.push(val2.toString() + val1.toString());
        } else {
            // A single float, double or decimal operand moves both operands into BigDecimal
            // arithmetic; otherwise both are summed as longs.
            if (val1 instanceof Float || val2 instanceof Float
                    || val1 instanceof Double || val2 instanceof Double
                    || val1 instanceof BigDecimal
                    || val2 instanceof BigDecimal) {
                val1 = getBigDecimal(val1);
                val2 = getBigDecimal(val2);

                // mathematical addition
                values.push(((BigDecimal) val1).add((BigDecimal) val2));
            } else {
                val1 = getNumber(val1);
                val2 = getNumber(val2);

                // mathematical addition
                values.push(new Long(((Number) val1).longValue()
                        + ((Number) val2).longValue()));
            }
        }

    }

    public String toString() {
        return "+";
    }
}
