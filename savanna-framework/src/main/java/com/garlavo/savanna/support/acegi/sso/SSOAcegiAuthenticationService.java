/*
 * Authenticates a user for single sign-on by name alone: the name goes to the inherited Acegi
 * authentication path as both principal and credentials. Each Acegi failure type is turned into
 * the matching JAAS LoginException subtype carrying a localized message. A read/write database
 * flag taken from the context map is marked before authentication and cleared afterwards, whatever
 * the outcome.
 */
package com.garlavo.savanna.support.acegi.sso;

import com.garlavo.savanna.common.service.ReadWriteDBFlagMarker;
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

public class SSOAcegiAuthenticationService extends AcegiAuthenticationService implements SSOAuthenticationService
{
    public SecurityContext authenticate(String username, Map context) throws LoginException
    {
        Boolean readwriteDB = ReadWriteDBFlagMarker.getReadwriteDB(context);
        // The same flag value goes to the mark call here and to the clear call in the finally
        // block, so the two always pair up even when authentication throws.
        ReadWriteDBFlagMarker.markMethodReadWriteFlagIfNeeded(readwriteDB);
        try
        {
            // No password reaches this method, so the username also fills the credentials slot,
            // and the session identifier is attached as the token details.
            AuthenticationToken token = new AuthenticationToken(username, username);
            token.setDetails(getSessionIdendifier());

            return internalAuthenticate(token);
        }
        catch (DisabledException ex)
        {
            // An exception thrown from a catch clause is not caught by the sibling catch
            // (Exception) below, so these translated LoginException subtypes reach the caller
            // unchanged.
            String s = getMessage("auth.error.disable", username);
            throw new AccountDisabledException(s);
        }
        catch (LockedException ex)
        {
            String s = getMessage("auth.error.locked", username);
            throw new AccountLockedException(s);
        }
        catch (AccountExpiredException ex)
        {
            String s = getMessage("auth.error.expired", username);
            throw new javax.security.auth.login.AccountExpiredException(s);
        }
        catch (UsernameNotFoundException ex)
        {
            String s = getMessage("auth.error.user.invalid", username);
            throw new AccountNotFoundException(s);
        }
        catch (CredentialsExpiredException ex)
        {
            String s = getMessage("auth.error.pass.expired", username);
            throw new CredentialExpiredException(s);
        }
        catch (BadCredentialsException ex)
        {
            String s = getMessage("auth.error.pass.invalid", username);
            throw new FailedLoginException(s);
        }
        catch (ConcurrentLoginException ex)
        {
            String s = getMessage("auth.error.concurrent.login", username);
            throw new com.garlavo.savanna.security.ConcurrentLoginException(s);
        }
        catch (Exception ex)
        {
            // Any other failure, checked or unchecked, is wrapped in an unchecked exception, so it
            // escapes outside the declared LoginException contract.
            throw new NestedRuntimeException(ex);
        }
        finally
        {
            ReadWriteDBFlagMarker.clearMethodReadWriteFlagIfNeeded(readwriteDB);
        }
    }
}
