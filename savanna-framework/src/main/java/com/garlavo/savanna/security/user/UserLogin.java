package com.garlavo.savanna.security.user;

/**
 * The login of an end user (table USER_LOGIN), found by id, e-mail or party.
 */
public class UserLogin extends LocalLogin {
	private static final long serialVersionUID = 1L;

	private String email;

	public UserLogin() {
	}

	/**
	 * The e-mail is not set here; call setEmail.
	 */
	public UserLogin(LoginID id, String password, UserGroup[] groups, Integer partyId) {
		super(id, password, groups, partyId);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
