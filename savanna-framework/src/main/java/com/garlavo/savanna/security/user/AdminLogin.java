/*
 * Admin login whose equality rests only on its login id.
 */
package com.garlavo.savanna.security.user;

public class AdminLogin extends LocalLogin {
	public static final String PROP_GLOBAL_ADMIN_LOGIN = "GLOBAL_ADMIN_LOGIN";

	private static final long serialVersionUID = 6035054375230098612L;

	public AdminLogin() {

	}

	public AdminLogin(LoginID id) {
		super(id);
	}

	public AdminLogin(String name, int groupId) {
		super(name, groupId);
	}

	public AdminLogin(LoginID id, String password, UserGroup[] groups,
			Integer partyId) {
		super(id, password, groups, partyId);
	}

	@Override
	public boolean equals(Object obj) {
		// False for null or any object that is not an AdminLogin, because instanceof is false for
		// null.
		return obj instanceof AdminLogin && ((AdminLogin) obj).getId().equals(getId());
	}
}
