package com.garlavo.savanna.security.user;

import com.garlavo.savanna.common.util.NestedRuntimeException;

/**
 * A reset-password token does not match the login it is given for.
 */
public class InvalidResetPwdTokenException extends NestedRuntimeException {
	static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of validateResetPwdToken need not declare it.
	 */
	public InvalidResetPwdTokenException(String message) {
		super(message);
	}
}
