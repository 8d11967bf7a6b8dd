package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

public class BetweenOperator extends ConditionalOperator {

    /**
     * The top three elements of the stack are popped: the upper bound, the
     * lower bound and the value. Whether the value lies between both bounds
     * (inclusive) is pushed on stack; null if any of them is null.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        // Pops run in reverse push order: high, then low, then the value.
        Object high = values.pop();
        Object low = values.pop();
        Object v = values.pop();
        if (v == null || low == null || high == null) {
            values.push(null);
        } else {
            // Both bounds are inclusive: 5 BETWEEN 5 AND 10 is true. A low bound above the high
            // one never matches.
            values.push(compare(v, low) >= 0 && compare(v, high) <= 0);
        }
    }

    /**
     * @return 'BETWEEN'
     */
    public String toString() {
        return "BETWEEN";
    }
}
