package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

/**
 * Evaluation replaces operands on the stack with one result, which may be null.
 */
public interface Operator extends Token {

    /**
     * Returns precedence relative to other operators.
     *
     * @return processing precedence, a higher number is higher precedence
     */
    public int getPrecedence();

    /**
     * Performs in-place operation on the stack.
     *
     * @param values    argument stack
     */
    public void evaluate(final Stack values);
}
