package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

public class IsNullOperator extends ConditionalOperator {

    /**
     * The topmost element of the stack is popped. Whether it is null is
     * pushed on stack.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        Object v = values.pop();
        // Never pushes null: a null operand gives true.
        values.push(v == null);
    }

    /**
     * @return 'IS NULL'
     */
    public String toString() {
        return "IS NULL";
    }
}
