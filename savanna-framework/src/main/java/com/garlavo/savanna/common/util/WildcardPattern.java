/*
 * Matches an address string against the pattern held by IPPattern, passing the pattern and the
 * address to TextUtil.matches in that order.
 */
package com.garlavo.savanna.common.util;

public class WildcardPattern extends IPPattern {

    public WildcardPattern(String pattern) {
        super(pattern);
    }

    // =========================================================================
    // Class Dynamic.Public Methods
    // =========================================================================

    public boolean matches(String ip) {
        return TextUtil.matches(getPattern(), ip);
    }

}
