/*
 * Holds a principal and its permissions as a plain SecurityContext, set through the constructor
 * or, for the principal, a setter.
 */
package com.garlavo.savanna.security;

import com.garlavo.savanna.common.util.BeanUtil;

import java.security.Permission;
import java.security.Principal;

public class BasicSecurityContext implements SecurityContext {
	
	static final long serialVersionUID = 1414783809184706591L;
	
	private Principal m_principal;
	private Permission[] m_permissions;
	
	/**
	 * Constructs a new BasicSecurityContext.
	 */
	public BasicSecurityContext() {
		// empty
	}

	/**
	 * Constructs a new BasicSecurityContext with the specified principal and permissions.
	 */
	public BasicSecurityContext(Principal principal, Permission[] permissions) {
		m_principal = principal;
		// Stores the given array as is, without copying it.
		m_permissions = permissions;
	}
	
	public Principal getPrincipal() {
		return m_principal;
	}
	
	public void setPrincipal(Principal principal) {
		m_principal = principal;
	}
	
	public Permission[] getPermissions() {
		// Never returns null: when no permissions were given, a fresh empty array is returned.
		return m_permissions == null ? new Permission[0] : m_permissions;
	}
	
	public String toString() {
		return BeanUtil.toString(this);
	}
}
