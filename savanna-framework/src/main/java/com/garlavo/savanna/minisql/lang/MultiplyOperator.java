package com.garlavo.savanna.minisql.lang;

import java.math.BigDecimal;
import java.util.Stack;

public class MultiplyOperator extends ArithmeticOperator {

    /**
     * @return 1 level higher than {@link MinusOperator}
     */
    public int getPrecedence() {
        // This is one above the inherited arithmetic level, so in a - b * c the product is
        // evaluated before the subtraction.
        return super.getPrecedence() + 1;
    }

    /**
     * Depending on the type of both input arguments, the calculation will be
     * performed by:
     * <ul>
     * <li>{@link BigDecimal} if any of the input is a
     *  {@link BigDecimal}/{@link Float}/{@link Double}</li>
     * <li>{@link Long} otherwise</li>
     * </ul>
     * A null input results in null output.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        Number v1 = getNumber(values.pop());
        Number v2 = getNumber(values.pop());
        if (v1 == null || v2 == null) {
            values.push(null);
        } else if (v1 instanceof Float || v2 instanceof Float ||
            v1 instanceof Double || v2 instanceof Double ||
            v1 instanceof BigDecimal || v2 instanceof BigDecimal) {
            // BigDecimal multiplication is exact and the result scale is the sum of both scales,
            // e.g. 1.5 * 2.25 = 3.375.
            values.push(getBigDecimal(v1).multiply(getBigDecimal(v2)));
        } else {
            // Pop order is irrelevant because multiplication commutes; long overflow wraps
            // silently.
            values.push(new Long(v1.longValue() * v2.longValue()));
        }
    }

    /**
     * @return symbol name
     */
    public String toString() {
        return "*";
    }
}
