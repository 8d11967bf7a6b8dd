package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

public class NotOperator extends ConditionalOperator {

    /**
     * @return 102, above AND and OR
     */
    public int getPrecedence() {
        // push() flushes stacked operators of equal or higher precedence, so this value sets how
        // NOT groups with a following operator.
        return 102;
    }

    /**
     * The topmost element of the stack is popped and its boolean value is
     * negated. The result is placed on top of the stack. A null element
     * results in null.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        Object v = values.pop();
        // NOT of null stays null.
        if (v == null) {
            values.push(null);
        } else {
            values.push(!toBoolean(v));
        }
    }

    /**
     * @return 'NOT'
     */
    public String toString() {
        return "NOT";
    }
}
