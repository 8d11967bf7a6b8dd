package com.garlavo.savanna.security.user;

import java.io.Serializable;

/**
 * A user group (table USER_GROUP): logins get the permissions of their
 * groups. A group may assign the groups of its category with a higher
 * security level (a lower level is more powerful); the group belongs to a
 * party (company) or to all of them.
 */
public class UserGroup implements Serializable {
	static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String description;
	private int securityLevel;
	private String category;
	/**
	 * An Integer, so it can be null.
	 */
	private Integer partyId;

	public UserGroup() {
	}

	/**
	 * The description is not set here; call setDescription.
	 */
	public UserGroup(String id, String name, int securityLevel, String category, Integer partyId) {
		this.id = id;
		this.name = name;
		this.securityLevel = securityLevel;
		this.category = category;
		this.partyId = partyId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}

	public boolean equals(Object obj) {
		// Groups are equal by id alone; name, description, level, category and party do not count.
		return obj instanceof UserGroup && id != null && id.equals(((UserGroup) obj).id);
	}

	public int hashCode() {
		// Goes by id, like equals, so groups with the same id hash alike.
		return id == null ? 0 : id.hashCode();
	}
}
