/*
 * Token for a closing parenthesis; its text form is ")".
 */
package com.garlavo.savanna.minisql.lang;

public class CloseParenthesisToken implements Token {

    /**
     * @return )
     */
    public String toString() {
        return ")";
    }
}
