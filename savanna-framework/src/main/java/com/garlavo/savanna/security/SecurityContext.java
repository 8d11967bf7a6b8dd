/*
 * Serializable pairing of a Principal with its granted Permission array, plus the SESSION_KEY name
 * constant.
 */
package com.garlavo.savanna.security;

import java.io.Serializable;
import java.security.Permission;
import java.security.Principal;

public interface SecurityContext extends Serializable
{
    String SESSION_KEY = "SAVANNA_SECURITY_CONTEXT";

    public Principal getPrincipal();

    Permission[] getPermissions();
}
