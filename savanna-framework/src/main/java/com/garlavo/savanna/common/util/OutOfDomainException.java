package com.garlavo.savanna.common.util;

/**
 * A value outside a {@link Domain}. The message is the default bundle's text
 * of the key (error.domain.*) formatted with the arguments.
 */
public class OutOfDomainException extends NestedRuntimeException {
    private static final long serialVersionUID = 2470563617460858251L;

    public OutOfDomainException(String key, Object arg) {
        this(key, new Object[]{arg});
    }

    public OutOfDomainException(String key, Object[] args) {
        // There is no cause; the key is looked up in the default bundle and formatted with the
        // arguments.
        super(key, args, null);
    }
}
