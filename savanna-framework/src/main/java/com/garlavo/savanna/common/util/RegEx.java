package com.garlavo.savanna.common.util;

import com.garlavo.savanna.support.java14.Java14RegEx;

/**
 * A regular expression, run by java.util.regex (see {@link Java14RegEx}).
 */
public class RegEx {

    private RegExImpl impl;

    public RegEx(String pattern) {
        // The engine is always Java14RegEx, and the pattern is set before any match.
        impl = new Java14RegEx();
        impl.setPattern(pattern);
    }

    /**
     * Whether the whole text matches; false for null.
     */
    public boolean matches(String str) {
        return impl.matches(str);
    }
}
