package com.garlavo.savanna.minisql.lang;

import java.util.Stack;

public class InOperator extends ConditionalOperator {

    /**
     * The topmost element of the stack is the number of items in the list.
     * The items are popped, then the value. Whether the value equals one of
     * the items is pushed on stack; null if the value is null.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        // The count sits above the items, so it must be popped before them.
        int count = ((Number) values.pop()).intValue();
        Object[] items = new Object[count];
        // Filled back to front because the last item is on top, leaving items in list order.
        for (int n = count - 1; n >= 0; n--) {
            items[n] = values.pop();
        }
        Object v = values.pop();
        if (v == null) {
            values.push(null);
            return;
        }
        boolean found = false;
        for (int n = 0; n < count && !found; n++) {
            // A null item never matches, so a list with no equal item gives false, not null.
            found = items[n] != null && isEqual(v, items[n]);
        }
        values.push(found);
    }

    /**
     * @return 'IN'
     */
    public String toString() {
        return "IN";
    }
}
