package com.garlavo.savanna.security.user;

import com.garlavo.savanna.common.util.RegEx;

/**
 * The rules a local login is checked against when it authenticates.
 */
public interface UserPolicy {
	boolean isActive(LocalLogin user);

	boolean isLocked(LocalLogin user);

	boolean isPasswordExpired(LocalLogin user);

	boolean isNeedResetFailAttempts(LocalLogin user);

	/**
	 * @return the days a password lasts; 0 for ever
	 */
	int getPasswordExpireDays(LocalLogin user);

	/**
	 * @return the pattern new passwords must match, or <code>null</code>
	 */
	RegEx getPasswordValidation();

	/**
	 * Takes the login as well as the password, so a check may depend on the user as well as on
	 * getPasswordValidation.
	 */
	boolean isPasswordValid(LocalLogin user, String password);
}
