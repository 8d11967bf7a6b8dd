package com.garlavo.savanna.security.user;

/**
 * A login authenticated by an external directory (table EXTERNAL_LOGIN),
 * linked to its party's local login.
 */
public class ExternalLogin extends BasicLogin {
	private static final long serialVersionUID = 1L;

	private ExternalID id;

	public ExternalLogin() {
	}

	public ExternalLogin(ExternalID id) {
		this.id = id;
	}

	public ExternalID getId() {
		return id;
	}

	public void setId(ExternalID id) {
		this.id = id;
	}

	/**
	 * The name is the text form of the id; it throws until an id is set.
	 */
	public String getName() {
		return id.toString();
	}

	public int getGroupId() {
		return id.getGroupId();
	}

	public boolean isExternal() {
		return true;
	}
}
