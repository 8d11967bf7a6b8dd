package com.garlavo.savanna.common.util;

/**
 * The regular expression engine behind {@link RegEx}.
 */
public interface RegExImpl {

    /**
     * Called before matches or replace are used.
     */
    public void setPattern(String pattern);

    public boolean matches(String str);

    public String replace(String str, String value);
}
