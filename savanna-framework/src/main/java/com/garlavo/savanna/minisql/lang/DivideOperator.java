package com.garlavo.savanna.minisql.lang;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Stack;

public class DivideOperator extends ArithmeticOperator {

    /**
     * @return the precedence of {@link MultiplyOperator}
     */
    public int getPrecedence() {
        // 301, one above the arithmetic base of 300.
        return super.getPrecedence() + 1;
    }

    /**
     * The second element of the stack is divided by the topmost one.
     * Depending on the type of both input arguments, the calculation will be
     * performed by:
     * <ul>
     * <li>{@link BigDecimal} (34 digits) if any of the input is a
     *  {@link BigDecimal}/{@link Float}/{@link Double}</li>
     * <li>{@link Long} (integer division) otherwise</li>
     * </ul>
     * A null input results in null output.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        // The top of the stack is the divisor.
        Number v1 = getNumber(values.pop());
        Number v2 = getNumber(values.pop());
        if (v1 == null || v2 == null) {
            values.push(null);
        } else if (v1 instanceof Float || v2 instanceof Float ||
            v1 instanceof Double || v2 instanceof Double ||
            v1 instanceof BigDecimal || v2 instanceof BigDecimal) {
            // DECIMAL128 keeps 34 digits, rounding half-even: 1/3 gives 0.333… with 34 threes. A
            // zero divisor throws ArithmeticException.
            values.push(getBigDecimal(v2).divide(getBigDecimal(v1),
                MathContext.DECIMAL128));
        } else {
            // Long division truncates toward zero: 7/2 is 3, -7/2 is -3. A zero divisor throws
            // ArithmeticException.
            values.push(new Long(v2.longValue() / v1.longValue()));
        }
    }

    /**
     * @return symbol name
     */
    public String toString() {
        return "/";
    }
}
