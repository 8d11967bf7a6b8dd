package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.util.TextUtil;

import java.util.regex.Pattern;

/**
 * One rewrite rule for one request parameter. With an empty or null regex the rule applies to
 * every value.
 */
class RewriteRule {

    private char rewriteType;
    private String content;
    private Pattern pattern;

    RewriteRule(String regex, char type, String content) {
        this.rewriteType = type;
        this.content = content;
        if (!TextUtil.isEmpty(regex)) {
            this.pattern = Pattern.compile(regex);
        }
    }

    /**
     * rewrite rule to a value
     *
     * @param value
     *            The String will be used for rewrite
     * @return null for no match or removal, new String for rewritten String
     */
    String rewrite(String value) {
        // With no pattern every value matches. A value that does not match returns null, the same
        // as a removal, so callers use removes() to tell the two apart.
        if (pattern == null || pattern.matcher(value).matches()) {
            switch (rewriteType) {
                case '/':
                    value = content;
                    break;
                case '+':
                    // For '+' a null value becomes the content alone. Any other type character
                    // leaves a matching value unchanged.
                    value = value == null ? content : value + content;
                    break;
                case '-':
                    value = null;
                    break;

            }
        } else {
            value = null;
        }
        return value;
    }

    /**
     * whether this rule removes the value
     */
    boolean removes(String value) {
        return rewriteType == '-' && (pattern == null || pattern.matcher(value).matches());
    }
}
