package com.garlavo.savanna.minisql.lang;

import java.math.BigDecimal;

/**
 * Base for comparisons and logic. AND overrides the precedence with 101.
 */
public abstract class ConditionalOperator implements Operator {

    /**
     * @return 200, the precedence of the comparisons: above the logical
     *          operators, below the arithmetic ones
     */
    public int getPrecedence() {
        return 200;
    }

    /**
     * A {@link Boolean} is taken as it is, a number is true when it is not
     * zero and any other value is true when its text is 'true'.
     *
     * @param v     value, not null
     * @return the boolean value
     */
    protected boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number) {
            // Goes through doubleValue: 0.0 is false, 0.5 is true.
            return ((Number) v).doubleValue() != 0;
        }
        // Boolean.valueOf ignores case: "TRUE" is true, "yes" and "1" are false.
        return Boolean.valueOf(v.toString()).booleanValue();
    }

    /**
     * Numbers are compared by their decimal value, other values by their
     * natural order.
     *
     * @param v1    left value, not null
     * @param v2    right value, not null
     * @return less than, equal to or greater than 0
     */
    protected int compare(Object v1, Object v2) {
        if (v1 instanceof Number && v2 instanceof Number) {
            // Compared through BigDecimal text, and compareTo ignores scale, so Integer 2 and
            // Double 2.0 compare equal.
            return new BigDecimal(v1.toString()).compareTo(
                new BigDecimal(v2.toString()));
        }
        // Non-numbers must be Comparable with each other, or a ClassCastException is thrown.
        return ((Comparable) v1).compareTo(v2);
    }

    /**
     * Numbers are equal when their decimal values are, other values when
     * they are equal objects.
     *
     * @param v1    left value, not null
     * @param v2    right value, not null
     * @return true if equal
     */
    protected boolean isEqual(Object v1, Object v2) {
        if (v1 instanceof Number && v2 instanceof Number) {
            // Numeric equality ignores type: 2 equals 2.0, though Integer.equals(Double) would be
            // false.
            return compare(v1, v2) == 0;
        }
        // A number and a string use equals, so 2 and "2" are unequal.
        return v1.equals(v2);
    }
}
