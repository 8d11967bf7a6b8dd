package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.service.ReadWriteDBFlagMarker;
import com.garlavo.savanna.common.session.SessionContext;
import com.garlavo.savanna.common.session.SessionUtil;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.security.AbstractAuthenticationService;
import com.garlavo.savanna.security.AccountDisabledException;
import com.garlavo.savanna.security.AccountLockedException;
import com.garlavo.savanna.security.AccountNotFoundException;
import com.garlavo.savanna.security.BasicSecurityContext;
import com.garlavo.savanna.security.NamedPermission;
import com.garlavo.savanna.security.SecurityContext;
import com.garlavo.savanna.security.user.ExternalID;
import com.garlavo.savanna.security.user.LoginID;

import java.security.Permission;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.acegisecurity.AccountExpiredException;
import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.AuthenticationManager;
import org.acegisecurity.CredentialsExpiredException;
import org.acegisecurity.DisabledException;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.LockedException;
import org.acegisecurity.concurrent.ConcurrentLoginException;
import org.acegisecurity.concurrent.SessionInformation;
import org.acegisecurity.concurrent.SessionRegistry;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.providers.AbstractAuthenticationToken;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.acegisecurity.userdetails.UsernameNotFoundException;

/**
 * The AuthenticationService of Acegi: the logins go through the Acegi
 * <code>authenticationManager</code> (its providers load the users through
 * the <code>Dao*UserDetailsService</code>s), under the user name
 * <code>username|groupId</code> of {@link LoginID} (external logins: the
 * text of {@link ExternalID}) and the password encrypted by the
 * <code>userService</code>. The authentication is kept in Acegi's
 * SecurityContextHolder, the SecurityContext (the login and the permissions
 * its authorities name) and the validation factors of the client (see
 * {@link SessionSecurityFilter}) in the session. Acegi's errors are thrown
 * as LoginExceptions with the messages <code>auth.error.*</code>.
 */
public class AcegiAuthenticationService extends AbstractAuthenticationService {
	private AuthenticationManager authenticationManager;
	private SessionRegistry sessionRegistry;

	public void setAuthenticationManager(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	/**
	 * @param sessionRegistry the sessions of Acegi's concurrent session
	 *            control, of which {@link #logout(String)} expires one
	 */
	public void setSessionRegistry(SessionRegistry sessionRegistry) {
		this.sessionRegistry = sessionRegistry;
	}

	public SecurityContext authenticate(String loginName, String password, int groupId, Map context)
			throws LoginException {
		// The read/write flag from the context stays marked for the user lookup and the whole
		// authentication, and the finally clears it even when the login fails.
		Boolean readwriteDB = ReadWriteDBFlagMarker.getReadwriteDB(context);
		ReadWriteDBFlagMarker.markMethodReadWriteFlagIfNeeded(readwriteDB);
		try {
			// The user name is the LoginID text, "loginName|groupId". A null password stays null
			// and is not encrypted; any other password goes in encrypted by the userService.
			LocalAuthenticationToken token = new LocalAuthenticationToken(new LoginID(loginName, groupId).toString(),
					password == null ? null : getUserService().encryptUserPassword(password));
			// the login whose failed attempts are counted
			token.setLocalLogin(getUserService().getUser(groupId, loginName, readwriteDB));
			return authenticate(token, loginName, context);
		} finally {
			ReadWriteDBFlagMarker.clearMethodReadWriteFlagIfNeeded(readwriteDB);
		}
	}

	public SecurityContext authenticate(int partyId, int groupId, Map context) throws LoginException {
		// Party-id logins carry no password. The party id as text only fills the error messages.
		return authenticate(new PartyIDAuthenticationToken(new Integer(partyId)), String.valueOf(partyId), context);
	}

	public SecurityContext authenticateExternal(String userName, String directoryName, int groupId, Map context)
			throws LoginException {
		String id = new ExternalID(userName, directoryName, groupId).toString();
		// External logins carry an empty credential, matching the empty password of
		// ExternalUserDetails; the ExternalID text alone names the user.
		return authenticate(new UsernamePasswordAuthenticationToken(id, ""), userName, context);
	}

	private SecurityContext authenticate(AbstractAuthenticationToken token, String username, Map context)
			throws LoginException {
		// Set before authenticating, so Acegi's concurrent session control sees the session of
		// this request.
		token.setDetails(getSessionIdendifier());
		try {
			SecurityContext securityContext = internalAuthenticate(token);
			HttpServletRequest request = context == null ? null
					: (HttpServletRequest) context.get(CONTEXT_HTTP_SERVLET_REQUEST);
			// Validation factors are stored only when the caller puts the request in the context;
			// logins without it keep none.
			if (request != null) {
				SessionUtil.set(ValidationFactor.class.getName(), SessionSecurityFilter.getValidationFactors(request));
			}
			return securityContext;
		} catch (DisabledException ex) {
			throw new AccountDisabledException(getMessage("auth.error.disable", username));
		} catch (LockedException ex) {
			throw new AccountLockedException(getMessage("auth.error.locked", username));
		} catch (AccountExpiredException ex) {
			throw new javax.security.auth.login.AccountExpiredException(getMessage("auth.error.expired", username));
		} catch (UsernameNotFoundException ex) {
			throw new AccountNotFoundException(getMessage("auth.error.user.invalid", username));
		} catch (CredentialsExpiredException ex) {
			throw new CredentialExpiredException(getMessage("auth.error.pass.expired", username));
		} catch (ConcurrentLoginException ex) {
			throw new com.garlavo.savanna.security.ConcurrentLoginException(getMessage("auth.error.concurrent.login",
					username));
		} catch (AuthenticationException ex) {
			throw new FailedLoginException(getMessage("auth.error.pass.invalid", username));
		}
	}

	/**
	 * Authenticates through the authentication manager, and keeps the result
	 * in Acegi's SecurityContextHolder and the SecurityContext in the session.
	 */
	protected SecurityContext internalAuthenticate(Authentication token) {
		// A failure throws here, before anything is stored, so a failed login leaves the holder
		// and the session untouched.
		Authentication auth = authenticationManager.authenticate(token);
		SecurityContextHolder.getContext().setAuthentication(auth);
		// The principal is the login behind the user details when there is one. Otherwise it is
		// the Acegi Authentication itself, which is a Principal.
		Principal principal = auth.getPrincipal() instanceof ExtraUserDetails
				? (Principal) ((ExtraUserDetails) auth.getPrincipal()).getLogin() : auth;
		GrantedAuthority[] authorities = auth.getAuthorities();
		// Null authorities give no permissions. Each authority name becomes one NamedPermission,
		// so authorities ROLE_A and ROLE_B give two permissions.
		Permission[] permissions = new Permission[authorities == null ? 0 : authorities.length];
		for (int n = 0; n < permissions.length; n++) {
			permissions[n] = new NamedPermission(authorities[n].getAuthority());
		}
		SecurityContext context = new BasicSecurityContext(principal, permissions);
		setCurrentSecurityContext(context);
		return context;
	}

	/**
	 * @return the details of the authentications: the current session's id,
	 *         for Acegi's concurrent session control
	 */
	protected Object getSessionIdendifier() {
		// A new object on every call.
		return new AcegiSessionIdentifierAware();
	}

	protected String getMessage(String key, String arg) {
		return TextUtil.lookup(null, key, arg);
	}

	public void logout() {
		// The context is cleared first. The invalid type is recorded under the session's id before
		// the session is invalidated.
		SecurityContextHolder.clearContext();
		SessionContext session = SessionUtil.getSession();
		if (session != null) {
			putSessionInvalidType(session.getId(), SESSION_INVALID_LOGOUT);
			session.invalidate();
		}
	}

	/**
	 * Ends another session: its next request finds it expired.
	 */
	public void logout(String sessionId) {
		// With no registry or an unknown id, nothing is expired and no invalid type is recorded.
		SessionInformation info = sessionRegistry == null ? null : sessionRegistry.getSessionInformation(sessionId);
		if (info != null) {
			info.expireNow();
			putSessionInvalidType(sessionId, SESSION_INVALID_KICKEDOUT);
		}
	}

	public void refreshSecurityContext(Principal principal) {
		SecurityContext context = getCurrentSecurityContext();
		// Only the principal is replaced and the permissions are kept. Without a current context
		// this does nothing.
		if (context != null) {
			setCurrentSecurityContext(new BasicSecurityContext(principal, context.getPermissions()));
		}
	}
}
