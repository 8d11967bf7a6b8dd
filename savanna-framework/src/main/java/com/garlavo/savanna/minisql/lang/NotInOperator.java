package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

public class NotInOperator extends InOperator {

    /**
     * The results of the inherited {@link InOperator#evaluate(Stack)} is
     * negated when the top of the stack is a {@link Boolean}. Any other top
     * value is left as is.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        // get result first
        super.evaluate(values);
        // Only a Boolean IN result is inverted; anything else on top, including null, is passed
        // through untouched.
        if (values.size() > 0 && (values.peek() instanceof Boolean)) {
            boolean b = ((Boolean) values.pop()).booleanValue();
            values.push(!b);
        }
    }

    /**
     * @return 'NOT IN'
     */
    public String toString() {
        return "NOT IN";
    }
}
