package com.garlavo.savanna.minisql.lang;

import java.math.BigDecimal;
import java.util.Stack;

public class NegateOperator extends ArithmeticOperator {

    /**
     * @return {@link MultiplyOperator#getPrecedence()} + 1
     */
    public int getPrecedence() {
        // This is two above the inherited level, one above multiplication, so -a * b negates a
        // before multiplying.
        return super.getPrecedence() + 2;
    }

    /**
     * A {@link Float} or {@link Double} is negated into a {@link Double}, a
     * {@link BigDecimal} into a {@link BigDecimal} and any other number into
     * a {@link Long}. A null input results in null output.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        Number v = getNumber(values.pop());
        if (v == null) {
            values.push(null);
        } else if (v instanceof Float || v instanceof Double) {
            // A Float input is widened, so this branch always yields a Double.
            values.push(new Double(-v.doubleValue()));
        } else if (v instanceof BigDecimal) {
            values.push(((BigDecimal) v).negate());
        } else {
            // Negating Long.MIN_VALUE yields Long.MIN_VALUE again.
            values.push(new Long(-v.longValue()));
        }
    }

    /**
     * @return 'NEG'
     */
    public String toString() {
        return "NEG";
    }
}
