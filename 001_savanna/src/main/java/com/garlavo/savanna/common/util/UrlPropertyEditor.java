package com.garlavo.savanna.common.util;

import java.beans.PropertyEditorManager;
import java.beans.PropertyEditorSupport;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlPropertyEditor extends PropertyEditorSupport {

    // =========================================================================
    // Class Global Variables
    // =========================================================================
    static Class urlClass;
    static Class urlPropertyEditorClass;

    // =========================================================================
    // Class Static Initializer
    // =========================================================================
    static {
        PropertyEditorManager.registerEditor(urlClass == null ? (urlClass= classForName("java.net.URL")) : urlClass,
                                             urlPropertyEditorClass == null ? (urlPropertyEditorClass= classForName("com.garlavo.savanna.common.util.UrlPropertyEditor")) : urlPropertyEditorClass);
    }

    // =========================================================================
    // Class Dynamic.Public Methods
    // =========================================================================

    public void setAsText(String s) throws IllegalArgumentException {
        try {
            setValue(s == null ? null : new URL(TextUtil.expand(s)));
        }
        catch(MalformedURLException ex) {
            throw new NestedRuntimeException(ex);
        }
    }

    // =========================================================================
    // Class Dynamic.Static Methods
    // =========================================================================

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
