package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

public class IsNotNullOperator extends ConditionalOperator {

    /**
     * The topmost element of the stack is popped. Whether it is not null is
     * pushed on stack.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        Object v = values.pop();
        // Never pushes null: a null operand gives false.
        values.push(v != null);
    }

    /**
     * @return 'IS NOT NULL'
     */
    public String toString() {
        return "IS NOT NULL";
    }
}
