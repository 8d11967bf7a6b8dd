package com.garlavo.savanna.minisql.lang;

/**
 * EscapeToken represents the ESCAPE keyword of a LIKE clause.
 */
public class EscapeToken implements Token {

    /**
     * @return 'ESCAPE'
     */
    public String toString() {
        // Parser compares tokens by identity; this text only appears in error messages.
        return "ESCAPE";
    }
}
