/*
 * Marks an opening parenthesis; the parser stacks one shared instance as a boundary.
 */
package com.garlavo.savanna.minisql.lang;

public class OpenParenthesisToken implements Token {

    /**
     * @return (
     */
    public String toString() {
        return "(";
    }
}
