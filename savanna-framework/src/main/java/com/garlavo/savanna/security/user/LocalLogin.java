package com.garlavo.savanna.security.user;

import java.util.Date;

/**
 * A login kept by the application itself: name and (encrypted) password,
 * the user groups and permissions it has, and what the {@link UserPolicy}
 * checks (active window, failed attempts, last password change).
 */
public abstract class LocalLogin extends BasicLogin {
	private static final long serialVersionUID = 1L;

	private LoginID id;
	private String password;
	/**
	 * Empty rather than null by default, so groups and permissions can be looped over before any
	 * are set.
	 */
	private UserGroup[] groups = new UserGroup[0];
	private String[] permissions = new String[0];
	private int failedAttempts;
	private Date dateFrom;
	private Date dateThru;
	private Date lastPasswordChange;

	public LocalLogin() {
	}

	public LocalLogin(LoginID id) {
		this.id = id;
	}

	public LocalLogin(String name, int groupId) {
		this(new LoginID(name, groupId));
	}

	/**
	 * The groups array is kept as passed; a null argument replaces the empty default with null.
	 */
	public LocalLogin(LoginID id, String password, UserGroup[] groups, Integer partyId) {
		this(id);
		this.password = password;
		this.groups = groups;
		setPartyId(partyId);
	}

	public LoginID getId() {
		return id;
	}

	public void setId(LoginID id) {
		this.id = id;
	}

	/**
	 * This and getGroupId need an id; a login made with the no-argument constructor throws here
	 * until setId is called.
	 */
	public String getName() {
		return id.getUsername();
	}

	public int getGroupId() {
		return id.getGroupId();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UserGroup[] getGroups() {
		return groups;
	}

	public void setGroups(UserGroup[] groups) {
		this.groups = groups;
	}

	/**
	 * @return the permissions given to the login itself, beside those of
	 *         its groups
	 */
	public String[] getPermissions() {
		return permissions;
	}

	public void setPermissions(String[] permissions) {
		this.permissions = permissions;
	}

	/**
	 * Kept as a plain count that the UserPolicy reads; nothing here bounds or resets it.
	 */
	public int getFailedAttempts() {
		return failedAttempts;
	}

	public void setFailedAttempts(int failedAttempts) {
		this.failedAttempts = failedAttempts;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateThru() {
		return dateThru;
	}

	public void setDateThru(Date dateThru) {
		this.dateThru = dateThru;
	}

	public Date getLastPasswordChange() {
		return lastPasswordChange;
	}

	public void setLastPasswordChange(Date lastPasswordChange) {
		this.lastPasswordChange = lastPasswordChange;
	}
}
