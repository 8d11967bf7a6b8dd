package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

/**
 * Strict less-than test; null on either side gives null rather than false.
 */
public class LessOperator extends ConditionalOperator {

    /**
     * The top two elements on the stack are popped, the first one being the
     * right-hand value. Whether the left-hand value is less than the
     * right-hand one is pushed on stack; null if either value is null.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        Object v1 = values.pop();
        Object v2 = values.pop();
        if (v1 == null || v2 == null) {
            values.push(null);
        } else {
            // v2 is the left operand: for 2 < 3, v1 is 3 and v2 is 2.
            values.push(compare(v2, v1) < 0);
        }
    }

    /**
     * @return the &lt; symbol
     */
    public String toString() {
        return "<";
    }
}
