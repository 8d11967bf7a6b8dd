package com.garlavo.savanna.security.user;

import java.io.Serializable;

/**
 * The key of a local login: the user name within a group (the company or
 * site the login belongs to). Its text form <code>username|groupId</code>
 * (see {@link #toString()} and {@link #valueOf(String)}) is the user name
 * that Acegi carries.
 */
public class LoginID implements Serializable {
	static final long serialVersionUID = 1L;

	private String username;
	private int groupId;

	protected LoginID() {
	}

	public LoginID(String username, int groupId) {
		this.username = username;
		this.groupId = groupId;
	}

	public String getUsername() {
		return username;
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * Reads the text form; a text without a numeric <code>|groupId</code>
	 * suffix is a user name of group 0.
	 * @return <code>null</code> for <code>null</code>
	 */
	public static LoginID valueOf(String text) {
		if (text == null)
			return null;
		// Splitting at the last bar lets the user name hold bars: "a|b|3" gives user "a|b" in
		// group 3, while "bob|x" gives user "bob|x" in group 0.
		int k = text.lastIndexOf('|');
		if (k >= 0) {
			try {
				return new LoginID(text.substring(0, k), Integer.parseInt(text.substring(k + 1)));
			} catch (NumberFormatException ex) {
				// not a group: all of it is the user name
			}
		}
		return new LoginID(text, 0);
	}

	public String toString() {
		// valueOf reads this back to an equal id for any non-null user name.
		return username + "|" + groupId;
	}

	public boolean equals(Object obj) {
		// Null user names equal only each other; hashCode uses the same two fields.
		return obj instanceof LoginID && ((LoginID) obj).groupId == groupId
				&& (username == null ? ((LoginID) obj).username == null : username.equals(((LoginID) obj).username));
	}

	public int hashCode() {
		return (username == null ? 0 : username.hashCode()) * 31 + groupId;
	}
}
