/*
 * Callback interface through which listeners receive PermissionEvent notices.
 */
package com.garlavo.savanna.security;

import java.util.EventListener;

public interface PermissionEventListener extends EventListener
{
    void permissionChanged(PermissionEvent event);
}
