/*
 * Event whose source is the affected Permission and whose type is meant to be one of the TYPE_
 * constants; the constructor does not check the value.
 */
package com.garlavo.savanna.security;

import java.security.Permission;
import java.util.EventObject;

public class PermissionEvent extends EventObject
{
    private static final long serialVersionUID = 4148626461400029874L;

    public static final int TYPE_NEW = 1;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_DELETE = 3;

    private int type;

    public PermissionEvent(int type, Permission permission)
    {
        super(permission);
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
