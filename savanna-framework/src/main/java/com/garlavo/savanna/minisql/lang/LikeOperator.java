package com.garlavo.savanna.minisql.lang;

import java.util.Stack;
import java.util.regex.Pattern;

public class LikeOperator extends ConditionalOperator {

    /** Escape character, null if none */
    private Character m_escape;

    /**
     * Constructs default instance.
     */
    public LikeOperator() {}

    /**
     * Constructs instance with specified escape character.
     *
     * @param escape    escape character
     */
    public LikeOperator(char escape) {
        m_escape = new Character(escape);
    }

    /**
     * The top two elements of the stack are popped: the pattern, then the
     * value. Whether the value matches the pattern is pushed on stack; null
     * if either is null. In the pattern '%' stands for any characters, '_'
     * for one, and the escape character makes the next character literal.
     *
     * @param values    argument stack
     */
    public void evaluate(Stack values) {
        Object pattern = values.pop();
        Object v = values.pop();
        if (pattern == null || v == null) {
            values.push(null);
            return;
        }
        String p = pattern.toString();
        StringBuffer regex = new StringBuffer();
        for (int n = 0; n < p.length(); n++) {
            char c = p.charAt(n);
            // An escape as the last pattern character has nothing to escape, so it falls through
            // to the normal rules below.
            if (m_escape != null && c == m_escape.charValue() &&
                n + 1 < p.length()) {
                // ++n consumes the escaped character so it is not handled again.
                regex.append(Pattern.quote(String.valueOf(p.charAt(++n))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Quoting keeps regex metacharacters such as '.' or '(' literal.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets '%' and '_' match line breaks; matches() needs the whole value to match, so
        // 'ab%' matches "abc" but not "xabc".
        values.push(Pattern.compile(regex.toString(), Pattern.DOTALL)
            .matcher(v.toString()).matches());
    }

    /**
     * @return 'LIKE'
     */
    public String toString() {
        return "LIKE";
    }
}
