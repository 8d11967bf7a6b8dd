package com.garlavo.savanna.common.io;

import com.garlavo.savanna.common.util.NestedRuntimeException;

/**
 * No stored object of the given type has the given key.
 */
public class ObjectNotFoundException extends NestedRuntimeException
{
    static final long serialVersionUID = 1L;

    public ObjectNotFoundException(Class clazz, Object id)
    {
        // The message key, with the class name and the key as its arguments.
        super("dao.error.not.found", new Object[] {clazz.getName(), id}, null);
    }
}
