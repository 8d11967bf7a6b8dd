/*
 * LoginException subtype for a locked account, adding nothing beyond the optional message of its
 * parent.
 */
package com.garlavo.savanna.security;

import javax.security.auth.login.LoginException;

public class AccountLockedException extends LoginException
{
    static final long serialVersionUID = -1607988877673889983L;

    public AccountLockedException()
    {
        super();
    }

    public AccountLockedException(String msg)
    {
        super(msg);
    }

}
