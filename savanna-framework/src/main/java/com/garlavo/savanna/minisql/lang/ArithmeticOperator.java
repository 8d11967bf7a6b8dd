package com.garlavo.savanna.minisql.lang;

import java.math.BigDecimal;

/**
 * Precedence 300 binds tighter than comparisons (200) and AND (101).
 */
public abstract class ArithmeticOperator implements Operator {

    /**
     * @return 300, above the comparisons
     */
    public int getPrecedence() {
        return 300;
    }

    /**
     * A number is returned as it is, null as null and any other value is
     * read from its text as a {@link BigDecimal}.
     *
     * @param v     value
     * @return the number
     * @throws NumberFormatException if the value is not a number
     */
    protected Number getNumber(Object v) {
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        // The text is trimmed, so " 12.5 " gives 12.5. Text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(v.toString().trim());
    }

    /**
     * @param v     value, not null
     * @return the value as a {@link BigDecimal}
     */
    protected BigDecimal getBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Goes through toString, so Double 0.1 becomes exactly 0.1, not its binary expansion.
        return new BigDecimal(getNumber(v).toString());
    }
}
