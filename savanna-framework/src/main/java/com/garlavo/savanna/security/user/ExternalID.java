package com.garlavo.savanna.security.user;

import java.io.Serializable;

/**
 * The key of an external login: the login id in an external directory of
 * a type (e.g. LDAP), within a group. Its text form is
 * <code>loginId|type|groupId</code>.
 */
public class ExternalID implements Serializable {
	static final long serialVersionUID = 1L;

	private String loginId;
	private String type;
	private int groupId;

	protected ExternalID() {
	}

	public ExternalID(String loginId, String type, int groupId) {
		this.loginId = loginId;
		this.type = type;
		this.groupId = groupId;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getType() {
		return type;
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * Reads the text form.
	 * @return <code>null</code> if it is not one
	 */
	public static ExternalID valueOf(String text) {
		// Splitting at the last two bars lets the login id hold bars itself: "a|b|ldap|7" gives
		// login id "a|b", type "ldap" and group 7.
		int k = text == null ? -1 : text.lastIndexOf('|');
		int j = k <= 0 ? -1 : text.lastIndexOf('|', k - 1);
		if (j < 0)
			return null;
		// A group that is not an int, including an empty one, makes the whole text not a text
		// form.
		try {
			return new ExternalID(text.substring(0, j), text.substring(j + 1, k), Integer.parseInt(text.substring(k + 1)));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	public String toString() {
		return loginId + "|" + type + "|" + groupId;
	}

	public boolean equals(Object obj) {
		// Equality and the hash both go by the text form, so they agree.
		return obj instanceof ExternalID && toString().equals(obj.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
