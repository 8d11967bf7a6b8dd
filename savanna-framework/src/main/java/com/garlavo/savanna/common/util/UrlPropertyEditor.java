/*
 * Converts text into java.net.URL values for the JavaBeans property editor mechanism. Loading the
 * class registers it as the editor for URL, and setAsText passes the text through TextUtil.expand
 * before building the URL.
 */
package com.garlavo.savanna.common.util;

import java.beans.PropertyEditorManager;
import java.beans.PropertyEditorSupport;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlPropertyEditor extends PropertyEditorSupport {

    // =========================================================================
    // Class Static Initializer
    // =========================================================================
    static {
        // Registration happens only when this class is initialized, so PropertyEditorManager finds
        // it for URL only after something has loaded it.
        PropertyEditorManager.registerEditor(URL.class, UrlPropertyEditor.class);
    }

    // =========================================================================
    // Class Dynamic.Public Methods
    // =========================================================================

    public void setAsText(String s) throws IllegalArgumentException {
        try {
            // Null text sets a null value, and a MalformedURLException is rethrown wrapped in
            // NestedRuntimeException.
            setValue(s == null ? null : new URL(TextUtil.expand(s)));
        }
        catch(MalformedURLException ex) {
            throw new NestedRuntimeException(ex);
        }
    }

}
