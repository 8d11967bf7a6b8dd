package com.garlavo.savanna.security.user;

import java.io.Serializable;

/**
 * A permission granted to a user group for a party (company); party 0 is
 * the default of the parties that have none of their own.
 */
public class UserGroupPermission implements Serializable {
	/**
	 * Without equals or hashCode, two objects for the same group, permission and party are
	 * distinct in sets and maps.
	 */
	static final long serialVersionUID = 1L;

	private Long id;
	private String groupId;
	private String permissionId;
	/**
	 * Party 0 holds the default that parties without their own permissions fall back to.
	 */
	private Integer partyId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(String permissionId) {
		this.permissionId = permissionId;
	}

	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}
}
