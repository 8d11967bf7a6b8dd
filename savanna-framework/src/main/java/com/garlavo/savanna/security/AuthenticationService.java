/*
 * Defines the authentication contract: three ways to sign in, each giving a SecurityContext, plus
 * logout for the current session or for a given session id, permission lookup, and recording why a
 * session ended. The string constants are keys for the context map passed to authenticate, and the
 * values used for session-invalidation reasons.
 */
package com.garlavo.savanna.security;

import java.security.Permission;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.login.LoginException;

public interface AuthenticationService {

	/**
	 * These keys name entries in the context Map that the authenticate methods receive.
	 */
	public static final String CONTEXT_CLIENT_IP_PARAM = "client_ip_addr";
	public static final String CONTEXT_HTTP_SERVLET_REQUEST = "http_servlet_request";
	public static final String CONTEXT_HTTP_SERVLET_RESPONSE = "http_servlet_response";
	public static final String CONTEXT_GIVEN_NAME = "givenName";
	public static final String CONTEXT_SURNAME = "surname";
	public static final String CONTEXT_SCREEN_NAME = "screenName";
	public static final String CONTEXT_READWRITE_DB = "readwrite_db";

	/**
	 * Reasons stored per session id through putSessionInvalidType.
	 */
	public static final String SESSION_INVALID_LOGOUT = "LOGOUT";
	public static final String SESSION_INVALID_KICKEDOUT = "KICKEDOUT";
	public static final String SESSION_INVALID_EXPIRED = "EXPIRED";
	
	/**
	 * Returned when no reason has been recorded for a session.
	 */
	public static final String SESSION_INVALID_UNKNOWN = "UNKNOWN";
	
	
	/**
	 * Checks a login name and password within a group. Failure is reported as a LoginException.
	 */
	public SecurityContext authenticate(String loginName, String password, int groupId, Map context)
			throws LoginException;
	
	/**
	 * Signs in by party id instead of credentials.
	 */
	public SecurityContext authenticate(int partyId, int groupId, Map context)
		throws LoginException;
	
	public SecurityContext authenticateExternal(String userName, String directoryName, int groupId, Map context)
		throws LoginException;
	
	public void logout();
	
	public void logout(String sessionId);
	
	public SecurityContext getCurrentSecurityContext();
	
	public Permission[] getPermissions();
	
	/**
	 * In AbstractAuthenticationService, an unknown name throws NoSuchElementException rather than
	 * returning null.
	 */
	public Permission getPermission(String name);
	
	public void refreshSecurityContext(Principal principal);
	
	/**
	 * contains the sessionID - SessionInvalidType
	 * @param sessionId
	 * @param sessionInvalidType see {@SESSION_INVALID_EXPIRED, SESSION_INVALID_KICKEDOUT, SESSION_INVALID_LOGOUT}
	 */
	public void putSessionInvalidType(String sessionId, String sessionInvalidType);

	/**
	 * retrieve the session's invalid type if there is one, otherwise return {@link #SESSION_INVALID_UNKNOWN}
	 * @param sessionId
	 * @return
	 */
	public String getSessionInvalidType(String sessionId);
}
