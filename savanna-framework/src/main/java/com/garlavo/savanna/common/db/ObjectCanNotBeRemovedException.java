package com.garlavo.savanna.common.db;

import com.garlavo.savanna.common.util.NestedRuntimeException;

/**
 * A stored object can not be deleted because others still use it.
 */
public class ObjectCanNotBeRemovedException extends NestedRuntimeException
{
    static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is nested here.
     */
    public ObjectCanNotBeRemovedException(String message)
    {
        super(message);
    }
}
