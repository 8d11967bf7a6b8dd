package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

public class NotLikeOperator extends LikeOperator {

    /**
     * Constructs default instance.
     */
    public NotLikeOperator() {}

    /**
     * Constructs instance with specified escape character.
     *
     * @param escape    escape character
     */
    public NotLikeOperator(char escape) {
        // Escape handling lives entirely in LikeOperator; this class only inverts the match
        // result.
        super(escape);
    }

    /**
     * The results of the inherited {@link LikeOperator#evaluate(Stack)} is
     * negated when the top of the stack is a {@link Boolean}. Any other top
     * value is left as is.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        // get result first
        super.evaluate(values);
        // The size guard prevents peek on an empty stack; non-Boolean results such as null are
        // left unchanged.
        if (values.size() > 0 && (values.peek() instanceof Boolean)) {
            boolean b = ((Boolean) values.pop()).booleanValue();
            values.push(!b);
        }
    }

    /**
     * @return 'NOT LIKE'
     */
    public String toString() {
        return "NOT LIKE";
    }
}
