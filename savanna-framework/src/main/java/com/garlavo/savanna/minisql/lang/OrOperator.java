package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

public class OrOperator extends ConditionalOperator {

    /**
     * @return 100
     */
    public int getPrecedence() {
        return 100;
    }

    /**
     * The top two elements on the stack are popped. If neither is null, the
     * OR of their boolean values is pushed on stack. Null is pushed
     * otherwise.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        Object v1 = values.pop();
        Object v2 = values.pop();
        // any null results in null
        if (v1 == null || v2 == null) {
            values.push(null);
        } else {
            // Short-circuiting skips toBoolean(v1) when the left operand v2 is true.
            values.push(toBoolean(v2) || toBoolean(v1));
        }
    }

    /**
     * @return 'OR'
     */
    public String toString() {
        return "OR";
    }
}
