/*
 * Separate LoginException subtype, so a disabled-account login failure can be told apart; it adds
 * no state beyond the message.
 */
package com.garlavo.savanna.security;

import javax.security.auth.login.LoginException;

public class AccountDisabledException extends LoginException
{
    static final long serialVersionUID = -630589783812710445L;

    public AccountDisabledException()
    {
        super();
    }

    public AccountDisabledException(String msg)
    {
        super(msg);
    }

}
