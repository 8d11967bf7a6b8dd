package com.garlavo.savanna.security;

import java.security.Permission;

/**
 * A permission known by its name alone (the id of a
 * {@link GenericPermission}): it implies only the permission of the same name.
 */
public class NamedPermission extends Permission {
	static final long serialVersionUID = 1L;

	public NamedPermission(String name) {
		super(name);
	}

	/**
	 * Implies only an equal permission: a NamedPermission with the same name, with no wildcards or
	 * hierarchy.
	 */
	public boolean implies(Permission permission) {
		return equals(permission);
	}

	public boolean equals(Object obj) {
		return obj instanceof NamedPermission && getName().equals(((NamedPermission) obj).getName());
	}

	public int hashCode() {
		return getName().hashCode();
	}

	/**
	 * Named permissions carry no actions.
	 */
	public String getActions() {
		return "";
	}
}
