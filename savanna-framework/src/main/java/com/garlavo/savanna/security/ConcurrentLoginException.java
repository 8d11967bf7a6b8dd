/*
 * LoginException subtype for a rejected concurrent login; it carries only the inherited optional
 * message.
 */
package com.garlavo.savanna.security;

import javax.security.auth.login.LoginException;

public class ConcurrentLoginException extends LoginException
{
    static final long serialVersionUID = 1697161929021812438L;

    public ConcurrentLoginException()
    {
        super();
    }

    public ConcurrentLoginException(String msg)
    {
        super(msg);
    }

}
