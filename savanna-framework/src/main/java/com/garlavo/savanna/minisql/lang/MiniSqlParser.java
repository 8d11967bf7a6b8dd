/*
 * Turns a SQL-like filter expression into a flat list in reverse Polish order, where operands come
 * before the operators that consume them. The static parse method creates a throwaway instance,
 * and its constructor does all the work. First, tokenize scans characters into m_tokens. Then
 * parseConditional, parsePredicate and parseExpression walk those tokens recursively, sharing
 * m_offset as the cursor. Operands go straight to m_output, while operators wait on m_stack and
 * are released by precedence in push; whatever remains on the stack is flushed at the end. Every
 * syntax error surfaces as IllegalArgumentException with a message looked up in the resource
 * bundle.
 */
package com.garlavo.savanna.minisql.lang;

import com.garlavo.savanna.common.util.TextUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MiniSqlParser {

    // Resource bundle
    public static final String RESOURCE_BUNDLE = "messages.savanna.minisql";

    // Error messages
    private static final String ERROR_MISSING_TOKEN =
        "minisql.error.missing.token";
    /**
     * Formatted with two arguments: the whole expression and the offending token or character.
     */
    private static final String ERROR_UNEXPECTED_TOKEN =
        "minisql.error.unexpected.token";

    /**
     * Formatted with only the expression, for input that stops before the grammar is satisfied.
     */
    private static final String ERROR_UNEXPECTED_END =
        "minisql.error.unexpected.end";
    private static final String ERROR_ESCAPE_LEN =
        "minisql.error.escape.length";

    // Operator tokens
    private static final Token TK_OPEN_PARENTHESIS =
        new OpenParenthesisToken();
    private static final Token TK_CLOSE_PARENTHESIS =
        new CloseParenthesisToken();

    /**
     * Tokens are shared singletons, and the parser tells them apart with ==, so each operator
     * token placed in m_tokens must be one of these instances.
     */
    private static final Operator TK_NOT = new NotOperator();
    private static final Operator TK_AND = new AndOperator();
    private static final Operator TK_OR = new OrOperator();
    /**
     * The tokenizer never produces this token; parseExpression stacks it when a minus sign starts
     * an operand.
     */
    private static final Operator TK_NEGATE = new NegateOperator();

    private static final Operator TK_EQUALS = new EqualsOperator();
    private static final Operator TK_GREATER = new GreaterOperator();
    private static final Operator TK_GREATEREQ = new GreaterEqOperator();
    private static final Operator TK_LESS = new LessOperator();
    private static final Operator TK_LESSEQ = new LessEqOperator();
    private static final Operator TK_NOTEQ = new NotEqualsOperator();

    private static final Token TK_PLUS = new PlusOperator();
    private static final Token TK_MINUS = new MinusOperator();
    private static final Token TK_MULTIPLY = new MultiplyOperator();
    private static final Token TK_DIVIDE = new DivideOperator();

    /**
     * The NOT forms are not scanned directly; the tokenizer swaps a preceding NOT token for them.
     */
    private static final Token TK_NOTBETWEEN = new NotBetweenOperator();
    private static final Token TK_BETWEEN = new BetweenOperator();
    private static final Token TK_NOTIN = new NotInOperator();
    private static final Token TK_IN = new InOperator();
    private static final Token TK_SEPARATOR = new SeparatorToken();

    private static final Token TK_NOTLIKE = new NotLikeOperator();
    private static final Token TK_LIKE = new LikeOperator();
    private static final Token TK_ESCAPE = new EscapeToken();

    private static final Token TK_ISNULL = new IsNullOperator();
    private static final Token TK_ISNOTNULL = new IsNotNullOperator();

    /** Token list being built */
    private List m_tokens = new ArrayList();
    /** Stack for building output expression */
    private Stack m_stack = new Stack();
    /** Output list */
    private List m_output = new ArrayList();
    /** Expression being parsed */
    private String m_expr;
    /** Token pointer */
    private int m_offset = 0;

    /**
     * Performs the whole parse; when it returns without throwing, m_output holds the finished
     * list.
     */
    private MiniSqlParser(String expr) throws IllegalArgumentException {
        // check and trim expression
        if (expr != null) {
            expr = expr.trim();
            // empty string is treated as no expression
            if (expr.length() == 0) {
                // A null or blank expression leaves m_output empty instead of failing.
                expr = null;
            }
        }
        // save this expression
        m_expr = expr;
        // nothing to parse
        if (expr == null) {
            return;
        }
        // convert into output list
        tokenize();
        // The parse methods call m_tokens.get without bounds checks in several places. Running off
        // the end, as in "a =" where the right operand is missing, therefore lands here and is
        // reported as an unexpected end.
        try {
            parseConditional();
        } catch (IndexOutOfBoundsException ex) {
            String s = getMessage(ERROR_UNEXPECTED_END, m_expr);
            throw new IllegalArgumentException(s);
        }
        // check to make sure we covered the entire expression
        if (m_offset < m_tokens.size()) {
            // The parse methods stop quietly at a token they cannot continue with. For "a b" they
            // consume only "a", leaving m_offset at 1 of 2, so "b" is reported here.
            String s = getMessage(
                ERROR_UNEXPECTED_TOKEN, expr, m_tokens.get(m_offset));
            throw new IllegalArgumentException(s);
        }
        // empty out stack
        while (m_stack.size() > 0) {
            // Popping top-first emits the most recently stacked, tighter-binding operators before
            // the looser ones beneath them.
            m_output.add(m_stack.pop());
        }
    }

    /**
     * Case-insensitive keyword test at offset, so the keyword must be given in upper case. The
     * character after the keyword must not be able to continue an identifier, so "orders" fails to
     * match "OR" and is left for the identifier branch.
     */
    private boolean matches(int offset, String token) {
        int len = m_expr.length();
        int end = offset + token.length();
        if (end <= len) {
            int n = 0;
            while (offset < end) {
                char c = Character.toUpperCase(m_expr.charAt(offset));
                if (c != token.charAt(n)) {
                    return false;
                }
                offset++;
                n++;
            }
            // Here offset equals end, the first character after the candidate keyword.
            if (offset < len &&
                Character.isJavaIdentifierPart(m_expr.charAt(end))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first non-whitespace character at or after offset, or the length
     * when only whitespace remains.
     */
    private int skipWhitespace(int offset) {
        int len = m_expr.length();
        while (offset < len &&
            Character.isWhitespace(m_expr.charAt(offset))) {
            offset++;
        }
        return offset;
    }

    /**
     * Takes a single substitution argument; the two-argument overload wraps both arguments in an
     * array.
     */
    private String getMessage(String key, Object args) {
        return TextUtil.lookup(RESOURCE_BUNDLE, key, args);
    }
    private String getMessage(String key, Object arg1, Object arg2) {
        return TextUtil.lookup(RESOURCE_BUNDLE, key, new Object[] {arg1, arg2});
    }

    /**
     * Each case leaves n on the last character it consumed, because the for loop adds one before
     * reading the next token. Cases that scan one character too far step back with n--.
     */
    private void tokenize() throws IllegalArgumentException {
        int len = m_expr.length();
        for (int n = 0; n < len; n++) {
            char c = m_expr.charAt(n);
            // skip whitespace delimiters
            if (Character.isWhitespace(c)) {
                continue;
            }
            // look for numbers
            boolean numberIsDecimal = false;
            // k marks where the current token starts, for the substring taken at the end of a
            // number.
            int k = n;
            switch (c) {
            case '*':
                m_tokens.add(TK_MULTIPLY);
                break;
            case '/':
                m_tokens.add(TK_DIVIDE);
                break;
            case '+':
                m_tokens.add(TK_PLUS);
                break;
            case '-':
                m_tokens.add(TK_MINUS);
                break;
            case '(':
                m_tokens.add(TK_OPEN_PARENTHESIS);
                break;
            case ')':
                m_tokens.add(TK_CLOSE_PARENTHESIS);
                break;
            case ',':
                m_tokens.add(TK_SEPARATOR);
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            // Digits scan the integer part, then fall through so the fraction and exponent checks
            // run with n on the first non-digit.
            case '9':
                // scan integer part first
                while (++n < len && Character.isDigit(m_expr.charAt(n))) {}
                // fall thru
            case '.':
                // then scan to decimal part if a dot is found
                if (n < len && (numberIsDecimal = m_expr.charAt(n) == '.')) {
                    // The '.' case is also entered directly when a number starts with a dot; n is
                    // then on that dot, and ".5" becomes a BigDecimal.
                    while (++n < len && Character.isDigit(m_expr.charAt(n))) {}
                }
                // look for 'e' or 'E' to scan exponential part
                if (n < len && (m_expr.charAt(n) == 'e' ||
                    m_expr.charAt(n) == 'E')) {
                    // floating point syntax only allows integer exponent
                    numberIsDecimal = true;
                    // A number with an exponent is always decimal. Trace "12.5e-3": the integer
                    // scan stops at the dot (n=2) and the fraction at 'e' (n=4). The sign and
                    // digit then bring n to 7, and the substring becomes a BigDecimal.
                    n++;
                    // if followed by +/- then adjust position
                    if (n < len && ((c = m_expr.charAt(n)) == '+' || c == '-')) {
                        n++;
                    }
                    while (n < len && Character.isDigit(m_expr.charAt(n))) {
                        n++;
                    }
                }
                // make sure this number is followed by an acceptable delimiter
                if (n < len && !Character.isWhitespace(
                    c = m_expr.charAt(n)) && c != '+' && c != '-' &&
                    c != '*' && c != '/' && c != '=' && c != '>' &&
                    c != '<' && c != '!' && c != '(' && c != ')' && c != ',') {
                    // A number must be followed by whitespace, an operator character, a
                    // parenthesis or a comma; "12abc" fails here on 'a'.
                    String m = ERROR_UNEXPECTED_TOKEN;
                    m = getMessage(m, m_expr, String.valueOf(c));
                    throw new IllegalArgumentException(m);
                }
                // Plain digit runs become Long; anything with a dot or an exponent becomes
                // BigDecimal.
                if (numberIsDecimal) {
                    m_tokens.add(new BigDecimal(m_expr.substring(k, n)));
                } else {
                    m_tokens.add(new Long(m_expr.substring(k, n)));
                }
                // n is on the delimiter; stepping back lets the loop increment land on it, so it
                // is tokenized next.
                n--;
                break;
            case '\'':
                // scan till matching quote - doubled quotes are ignored
                while (++n < len) {
                    if (m_expr.charAt(n) != '\'') {
                        continue;
                    }
                    // A quote followed by another quote stands for one literal quote, so n jumps
                    // over the pair and scanning continues.
                    if (n + 1 < len && m_expr.charAt(n + 1) == '\'') {
                        n++;
                    } else {
                        break;
                    }
                }
                // Reaching the end without a lone closing quote means the literal is unterminated.
                if (n >= len) {
                    String s = getMessage(ERROR_MISSING_TOKEN, m_expr, "'");
                    throw new IllegalArgumentException(s);
                }
                // remove double-quotes
                if (n - k > 2) {
                    // Only a body of two or more characters can hold a doubled quote, so shorter
                    // literals are copied as they are. The outer quotes stay in the token, which
                    // is how a string literal differs from an identifier. In "'it''s'", the pair
                    // at buffer index 3 loses one quote, giving "'it's'".
                    StringBuffer buf = new StringBuffer(m_expr.substring(k, n + 1));
                    // The bound excludes the closing quote. After a deletion shortens the buffer,
                    // the kept quote is stepped over by i++.
                    for (int i = 1; i < buf.length() - 1; i++) {
                        if (buf.charAt(i) == '\'' && buf.charAt(i + 1) == '\'') {
                            buf.delete(i, i + 1);
                        }
                    }
                    m_tokens.add(buf.toString());
                } else {
                    m_tokens.add(m_expr.substring(k, n + 1));
                }
                break;
            case '=':
                // allow double equals sign
                if (n < len - 1 && m_expr.charAt(n + 1) == '=') {
                    // "==" is accepted as a second spelling of "=".
                    n++;
                }
                m_tokens.add(TK_EQUALS);
                break;
            case '!':
                // "!=" is not-equals; a lone "!" becomes the same NOT as the keyword.
                if (n < len - 1 && m_expr.charAt(n + 1) == '=') {
                    m_tokens.add(TK_NOTEQ);
                    n++;
                } else {
                    m_tokens.add(TK_NOT);
                }
                break;
            case '>':
                if (n < len - 1 && m_expr.charAt(n + 1) == '=') {
                    m_tokens.add(TK_GREATEREQ);
                    n++;
                } else {
                    m_tokens.add(TK_GREATER);
                }
                break;
            case '<':
                // "<>" is another spelling of not-equals. A "<" at the very end still becomes LESS
                // and then fails during parsing for lack of an operand.
                if (n < len - 1) {
                    switch (m_expr.charAt(n + 1)) {
                    case '=':
                        m_tokens.add(TK_LESSEQ);
                        n++;
                        break;
                    case '>':
                        m_tokens.add(TK_NOTEQ);
                        n++;
                        break;
                    default:
                        m_tokens.add(TK_LESS);
                        break;
                    }
                } else {
                    m_tokens.add(TK_LESS);
                }
                break;
            // Keyword cases fall through one into the next, each trying its own keyword at n.
            // Since matches needs the whole word, a non-keyword ends in the identifier branch.
            // After a match, n advances by the keyword length minus one.
            case 'A':
            case 'a':
                if (matches(n, "AND")) {
                    m_tokens.add(TK_AND);
                    n += 2;
                    break;
                }
                // fall thru
            case 'O':
            case 'o':
                if (matches(n, "OR")) {
                    m_tokens.add(TK_OR);
                    n++;
                    break;
                }
                // fall thru
            case 'N':
            case 'n':
                if (matches(n, "NULL")) {
                    // NULL is stored as a Java null, which parseExpression accepts as an ordinary
                    // operand.
                    m_tokens.add(null);
                    n += 3;
                    break;
                } else if (matches(n, "NOT")) {
                    m_tokens.add(TK_NOT);
                    n += 2;
                    break;
                }
                // fall thru
            case 'T':
            case 't':
                if (matches(n, "TRUE")) {
                    m_tokens.add(Boolean.TRUE);
                    n += 3;
                    break;
                }
                // fall thru
            case 'F':
            case 'f':
                if (matches(n, "FALSE")) {
                    m_tokens.add(Boolean.FALSE);
                    n += 4;
                    break;
                }
                // fall thru
            case 'L':
            case 'l':
                if (matches(n, "LIKE")) {
                    // LIKE operator allows a 'NOT' prefix
                    int size = m_tokens.size() - 1;
                    // If the previous token is NOT, it is replaced, so "name NOT LIKE 'a%'" yields
                    // the tokens name, NOT LIKE, 'a%'.
                    if (size >= 0 && m_tokens.get(size) == TK_NOT) {
                        m_tokens.set(size, TK_NOTLIKE);
                    } else {
                        m_tokens.add(TK_LIKE);
                    }
                    n += 3;
                    break;
                }
                // fall thru
            case 'I':
            case 'i':
                if (matches(n, "IN")) {
                    // IN operator allows a 'NOT' prefix
                    int size = m_tokens.size() - 1;
                    if (size >= 0 && m_tokens.get(size) == TK_NOT) {
                        m_tokens.set(size, TK_NOTIN);
                    } else {
                        m_tokens.add(TK_IN);
                    }
                    n++;
                    break;
                } else if (matches(n, "IS")) {
                    // IS operator allows a 'NULL' suffix (and optional 'NOT')
                    n = skipWhitespace(n + 2);
                    // IS must be followed by NULL or NOT NULL, with any whitespace between the
                    // words. This is the only place where several words become one token.
                    if (matches(n, "NOT")) {
                        n = skipWhitespace(n + 3);
                        if (matches(n, "NULL")) {
                            m_tokens.add(TK_ISNOTNULL);
                            n += 3;
                            break;
                        }
                    } else if (matches(n, "NULL")) {
                        m_tokens.add(TK_ISNULL);
                        n += 3;
                        break;
                    }
                    // When no NULL is found, the message names the next word, the next character,
                    // or the end of input. For "x IS 5" it names "5"; for "x IS NOTNULL" it names
                    // "NOTNULL", because matches rejects both NOT and NULL there.
                    String s;
                    if (n >= len) {
                        s = getMessage(ERROR_UNEXPECTED_END, m_expr);
                    } else if (Character.isLetterOrDigit(m_expr.charAt(n))) {
                        int n2 = n + 1;
                        while (n2 < len &&
                            Character.isLetterOrDigit(m_expr.charAt(n2))) {
                            n2++;
                        }
                        s = m_expr.substring(n, n2);
                        s = getMessage(ERROR_UNEXPECTED_TOKEN, m_expr, s);
                    } else {
                        s = Character.toString(m_expr.charAt(n));
                        s = getMessage(ERROR_UNEXPECTED_TOKEN, m_expr, s);
                    }
                    throw new IllegalArgumentException(s);
                }
                // fall thru
            case 'E':
            case 'e':
                if (matches(n, "ESCAPE")) {
                    m_tokens.add(TK_ESCAPE);
                    n += 5;
                    break;
                }
                // fall thru
            case 'B':
            case 'b':
                if (matches(n, "BETWEEN")) {
                    // BETWEEN operator allows a 'NOT' prefix
                    int size = m_tokens.size() - 1;
                    if (size >= 0 && m_tokens.get(size) == TK_NOT) {
                        m_tokens.set(size, TK_NOTBETWEEN);
                    } else {
                        m_tokens.add(TK_BETWEEN);
                    }
                    n += 6;
                    break;
                }
                // fall thru
            default:
                // treat as field name identifier
                if (!Character.isJavaIdentifierStart(c)) {
                    // A character that is neither a recognised symbol nor an identifier start,
                    // such as '#', is rejected.
                    String s = Character.toString(c);
                    s = getMessage(ERROR_UNEXPECTED_TOKEN, m_expr, s);
                    throw new IllegalArgumentException(s);
                }
                k = n;
                while (++n < len &&
                    Character.isJavaIdentifierPart(m_expr.charAt(n))) {}
                // Identifiers are stored as bare strings without quotes, so they differ from
                // string literals only by the missing leading quote.
                m_tokens.add(m_expr.substring(k, n));
                n--;
            }
        }
    }

    /**
     * Before stacking op, operators of equal or higher precedence are moved to output, which makes
     * equal-precedence operators left-associative. "a - b - c" gives a b - c -, while "a - b * c"
     * keeps the minus stacked and gives a b c * -. A non-operator such as the parenthesis marker
     * stops the unwinding.
     */
    private void push(Operator op) {
        // last coded stays on top of the stack
        int order = op.getPrecedence();
        while (m_stack.size() > 0) {
            Object token = m_stack.peek();
            // check for higher weight operator not yet processed
            if (token instanceof Operator && ((Operator) token).getPrecedence() >= order) {
                m_output.add(m_stack.pop());
            } else {
                break;
            }
        }
        m_stack.push(op);
    }

    /**
     * Checks the current token by identity without consuming it; callers advance m_offset
     * themselves.
     */
    private void expect(Token token) throws IllegalArgumentException {
        if (m_offset >= m_tokens.size()) {
            String s = getMessage(ERROR_MISSING_TOKEN, m_expr, token);
            throw new IllegalArgumentException(s);
        }
        if (m_tokens.get(m_offset) != token) {
            String s = ERROR_UNEXPECTED_TOKEN;
            s = getMessage(s, m_expr, m_tokens.get(m_offset));
            throw new IllegalArgumentException(s);
        }
    }

    /**
     * Parses a predicate followed by any number of AND or OR predicates; how AND and OR bind
     * relative to each other comes from their precedences in push.
     */
    private void parseConditional() {
        // first we need a predicate
        parsePredicate();
        // then we can have multiple <operator> <predicate> forms
        Object token;
        while (m_offset < m_tokens.size() &&
            ((token = m_tokens.get(m_offset)) == TK_AND ||
            token == TK_OR)) {
            push((Operator) token);
            m_offset++;
            // eat up next statement
            parsePredicate();
        }
    }

    private void parsePredicate() {
        // first we can have prefix 'NOT's
        int len = m_tokens.size();
        // Prefix NOTs go straight onto the stack without unwinding. They wait beneath whatever the
        // predicate stacks and are released by a later push or by the final flush.
        while (m_offset < len && (m_tokens.get(m_offset) == TK_NOT)) {
            m_stack.push(TK_NOT);
            m_offset++;
        }
        // next parse the equation itself
        parseExpression();
        // An expression alone, such as a boolean field, is a complete predicate.
        if (m_offset >= len) {
            return;
        }
        // we can now have a conditional operator
        Object token = m_tokens.get(m_offset);
        // AND and OR belong to parseConditional, so they are left unconsumed here.
        if (token == TK_AND || token == TK_OR) {
            // do nothing
        } else if (token == TK_LIKE || token == TK_NOTLIKE) {
            // Pushing and immediately popping the operator only flushes stacked operators that
            // bind at least as tightly. This finishes the left operand before the pattern reaches
            // output; in "a + b LIKE c" the plus would otherwise be emitted after c and consume b
            // and c.
            push((Operator) token);
            m_stack.pop();
            m_offset++;
            parseExpression();
            // if next token is "ESCAPE" then we need a quoted escape character
            if (m_offset < len && m_tokens.get(m_offset) == TK_ESCAPE) {
                // An ESCAPE at the very end makes this get throw, which the constructor reports as
                // an unexpected end.
                Object val = m_tokens.get(++m_offset);
                m_offset++;
                // ESCAPE clause can only have a single-char quoted
                if (!(val instanceof String) ||
                    ((String) val).charAt(0) != '\'') {
                    String s = ERROR_UNEXPECTED_TOKEN;
                    s = getMessage(s, m_expr, val);
                    throw new IllegalArgumentException(s);
                }
                // Quoted literals keep their quotes, so a single escape character such as '\' is
                // exactly three characters long.
                if (((String) val).length() != 3) {
                    String s = getMessage(ERROR_ESCAPE_LEN, m_expr, val);
                    throw new IllegalArgumentException(s);
                }
                // make this a final operator
                char c = ((String) val).charAt(1);
                // A fresh operator carries the escape character; the shared singleton is used only
                // when there is no ESCAPE clause.
                push((token == TK_LIKE) ? new LikeOperator(c) :
                    new NotLikeOperator(c));
            } else {
                push((Operator) token);
            }
        } else if (token == TK_BETWEEN || token == TK_NOTBETWEEN) {
            // Uses the same flush trick as LIKE, once before each bound. "x BETWEEN 1 AND 5"
            // becomes x 1 5 BETWEEN, and its AND is consumed by BETWEEN rather than acting as a
            // conjunction.
            push((Operator) token);
            m_stack.pop();
            m_offset++;
            parseExpression();
            // next token must be AND
            expect(TK_AND);
            push((Operator) token);
            m_stack.pop();
            m_offset++;
            parseExpression();
            push((Operator) token);
        } else if (token == TK_IN || token == TK_NOTIN) {
            // The IN operator stays on the stack under a parenthesis marker while the list is
            // parsed, so each value's operators unwind only down to that marker.
            push((Operator) token);
            m_offset++;
            expect(TK_OPEN_PARENTHESIS);
            // this is ugly, we're hijacking the stack here
            m_stack.push(TK_OPEN_PARENTHESIS);
            // The number of values goes to output right after them, so "x IN (1, 2)" yields x 1 2
            // 2 IN once IN leaves the stack.
            int count = 0;
            do {
                // Advancing first skips the '(' on the first pass and the ',' on later passes.
                m_offset++;
                parseExpression();
                count++;
                // read till we meet our marker on stack
                while (m_stack.peek() != TK_OPEN_PARENTHESIS) {
                    m_output.add(m_stack.pop());
                }
            } while (m_offset < len && m_tokens.get(m_offset) == TK_SEPARATOR);
            // list must end with a close parenthesis
            expect(TK_CLOSE_PARENTHESIS);
            // add count to output
            m_output.add(new Integer(count));
            // pop our marker
            m_stack.pop();
            // Consumes the ')'; IN itself leaves the stack later, through push or the final flush.
            m_offset++;
        } else if (token == TK_ISNULL || token == TK_ISNOTNULL) {
            // IS NULL and IS NOT NULL are postfix and take no right operand.
            push((Operator) token);
            m_offset++;
        } else if (token instanceof ConditionalOperator) {
            // Any other conditional operator is binary, with an expression on its right. A token
            // matching no branch is left for the caller, where it closes a parenthesised group or
            // is reported as unexpected.
            push((Operator) token);
            m_offset++;
            parseExpression();
        }
    }

    /**
     * Parses one operand with its unary signs, or a parenthesised group, followed by any
     * arithmetic tail.
     */
    private void parseExpression() {
        // Reading without a bounds check turns a missing operand into the
        // IndexOutOfBoundsException caught by the constructor.
        Object token = m_tokens.get(m_offset);
        // we can have multiple prefix unary operators
        if (token == TK_PLUS) {
            // A unary plus changes nothing and is dropped; repeated signs such as "--a" recurse
            // once per sign.
            m_offset++;
            // just eat up the + sign
            parseExpression();
        } else if (token == TK_MINUS) {
            // NEGATE goes straight onto the stack, beneath the operand's operators. Since it
            // outranks multiply, "-a * b" yields a NEG b *.
            m_stack.push(TK_NEGATE);
            m_offset++;
            parseExpression();
        } else if (token == TK_OPEN_PARENTHESIS) {
            // process what's between first
            m_stack.push(token);
            m_offset++;
            parseConditional();
            // cap with a close parenthesis
            expect(TK_CLOSE_PARENTHESIS);
            // then unroll the stack
            while (m_stack.size() > 0 && m_stack.peek() != TK_OPEN_PARENTHESIS) {
                // The group's operators unwind only down to the marker, where the nested push
                // calls also stop.
                m_output.add(m_stack.pop());
            }
            // pop the open parenthesis marker
            m_stack.pop();
            m_offset++;
            // next is optional
            if (m_offset < m_tokens.size()) {
                // A parenthesised group may continue with an arithmetic operator, as in "(a + b) *
                // c".
                token = m_tokens.get(m_offset);
                if (token instanceof ArithmeticOperator) {
                    push((Operator) token);
                    m_offset++;
                    parseExpression();
                }
            }
        } else {
            // error if not operand
            if (token instanceof Token) {
                // An operator or stray parenthesis where an operand belongs, as in "a = *", is
                // rejected.
                String s = getMessage(ERROR_UNEXPECTED_TOKEN, m_expr, token);
                throw new IllegalArgumentException(s);
            }
            // just add to output
            m_output.add(token);
            // next is optional
            m_offset++;
            // Arithmetic chains use right recursion: after each operand, an arithmetic operator
            // stacks itself through push and the next operand is parsed.
            if (m_offset < m_tokens.size()) {
                token = m_tokens.get(m_offset);
                if (token instanceof ArithmeticOperator) {
                    push((Operator) token);
                    m_offset++;
                    parseExpression();
                }
            }
        }
    }

    /**
     * Parses the input.
     *
     * @param expr  expression to parse
     * @return  {@link List} containing operators and operands converted
     *          into RPN format
     * @throws IllegalArgumentException if the input is badly formatted
     */
    public static List parse(String expr) throws IllegalArgumentException {
        // Each call uses a fresh instance, so no state carries over between calls; a null or blank
        // expression yields an empty list.
        MiniSqlParser parser = new MiniSqlParser(expr);
        return parser.m_output;
    }
}
