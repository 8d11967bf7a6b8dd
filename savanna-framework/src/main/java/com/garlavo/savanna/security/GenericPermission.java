package com.garlavo.savanna.security;

import java.io.Serializable;

/**
 * A stored permission (table PERMISSION): its id is the name of the
 * permission granted to user groups and logins; system permissions are the
 * application's own.
 */
public class GenericPermission implements Serializable {
	static final long serialVersionUID = 1L;

	private String id;
	private String description;
	/**
	 * 1 marks a system permission and 0 any other; DaoUserService queries by these two values.
	 */
	private int system;

	public GenericPermission() {
	}

	public GenericPermission(String id, String description, int system) {
		this.id = id;
		this.description = description;
		this.system = system;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return 1 for a system permission, else 0
	 */
	public int getSystem() {
		return system;
	}

	public void setSystem(int system) {
		this.system = system;
	}

	/**
	 * Only the id carries over; the description and system flag are dropped.
	 */
	public NamedPermission toNamedPermission() {
		return new NamedPermission(id);
	}
}
