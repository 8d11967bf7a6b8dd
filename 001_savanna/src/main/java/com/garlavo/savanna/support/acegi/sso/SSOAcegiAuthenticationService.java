package com.garlavo.savanna.support.acegi.sso;

import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.security.AccountDisabledException;
import com.garlavo.savanna.security.AccountLockedException;
import com.garlavo.savanna.security.AccountNotFoundException;
import com.garlavo.savanna.security.SecurityContext;
import com.garlavo.savanna.security.sso.SSOAuthenticationService;
import com.garlavo.savanna.support.acegi.AcegiAuthenticationService;

import java.util.Map;

import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.acegisecurity.AccountExpiredException;
import org.acegisecurity.BadCredentialsException;
import org.acegisecurity.CredentialsExpiredException;
import org.acegisecurity.DisabledException;
import org.acegisecurity.LockedException;
import org.acegisecurity.concurrent.ConcurrentLoginException;
import org.acegisecurity.userdetails.UsernameNotFoundException;

public class SSOAcegiAuthenticationService extends AcegiAuthenticationService implements SSOAuthenticationService {

    public SecurityContext authenticate(String token, Map context) throws LoginException {
        try {
            AuthenticationToken authToken = new AuthenticationToken(token, token);
            authToken.setDetails(getSessionIdendifier());
            return internalAuthenticate(authToken);
        } catch (DisabledException ex) {
            String msg = getMessage("auth.error.disable", token);
            throw new AccountDisabledException(msg);
        } catch (LockedException ex) {
            String msg = getMessage("auth.error.locked", token);
            throw new AccountLockedException(msg);
        } catch (AccountExpiredException ex) {
            String msg = getMessage("auth.error.expired", token);
            throw new javax.security.auth.login.AccountExpiredException(msg);
        } catch (UsernameNotFoundException ex) {
            String msg = getMessage("auth.error.user.invalid", token);
            throw new AccountNotFoundException(msg);
        } catch (CredentialsExpiredException ex) {
            String msg = getMessage("auth.error.pass.expired", token);
            throw new CredentialExpiredException(msg);
        } catch (BadCredentialsException ex) {
            String msg = getMessage("auth.error.pass.invalid", token);
            throw new FailedLoginException(msg);
        } catch (ConcurrentLoginException ex) {
            String msg = getMessage("auth.error.concurrent.login", token);
            throw new com.garlavo.savanna.security.ConcurrentLoginException(msg);
        } catch (Exception ex) {
            throw new NestedRuntimeException(ex);
        }
    }
}
