/*
 * LoginException subtype signalling a missing account; both constructors only pass through to the
 * parent constructors.
 */
package com.garlavo.savanna.security;

import javax.security.auth.login.LoginException;

public class AccountNotFoundException extends LoginException
{
    static final long serialVersionUID = -7271676907712603276L;

    public AccountNotFoundException()
    {
        super();
    }

    public AccountNotFoundException(String msg)
    {
        super(msg);
    }
}
