package com.garlavo.savanna.security.sso;

import com.garlavo.savanna.security.AuthenticationService;
import com.garlavo.savanna.security.SecurityContext;

import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * Adds a ticket-based authenticate with a context map; its LoginException clause also admits the
 * account subtypes such as AccountLockedException.
 */
public interface SSOAuthenticationService extends AuthenticationService
{
    /**
     * authenticate a sso ticket
     *
     * @param authTicket authentication token
     * @param authContext authentication context
     * @return 经过验证的SecurityContext，其中包含Entity（通常是User或Group）及其相应的Permission
     * @exception javax.security.auth.login.LoginException entity验证失败异常
     */
    public SecurityContext authenticate(String authTicket, Map authContext) throws LoginException;
}
