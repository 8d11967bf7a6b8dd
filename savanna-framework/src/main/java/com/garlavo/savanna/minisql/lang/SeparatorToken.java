package com.garlavo.savanna.minisql.lang;

/**
 * SeparatorToken represents a separator in a SQL statement.
 */
public class SeparatorToken implements Token {
    /**
     * @see Object#toString()
     */
    public String toString() {
        // Returns a comma; the token holds no state, so every instance prints alike.
        return ",";
    }
}
