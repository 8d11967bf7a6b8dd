package com.garlavo.savanna.security.user;

import java.io.Serializable;

/**
 * An access control entry (table USER_ACL), the <code>index</code>th of its
 * type: the permission needed for the resources matching its path pattern
 * (type 2: the URLs of the web application).
 */
public class UserAcl implements Serializable {
	static final long serialVersionUID = 1L;

	private int type;
	private int index;
	private String path;
	private String permission;

	public UserAcl() {
	}

	public UserAcl(int type, int index, String path, String permission) {
		this.type = type;
		this.index = index;
		this.path = path;
		this.permission = permission;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public boolean equals(Object obj) {
		// Identity is type and index only, so two entries at the same place with different paths
		// or permissions are equal and a set keeps one of them.
		return obj instanceof UserAcl && ((UserAcl) obj).type == type && ((UserAcl) obj).index == index;
	}

	public int hashCode() {
		// Goes by the same fields as equals.
		return type * 31 + index;
	}
}
