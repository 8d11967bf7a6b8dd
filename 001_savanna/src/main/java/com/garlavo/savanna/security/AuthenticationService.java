package com.garlavo.savanna.security;

import java.security.Permission;
import java.util.Map;

import javax.security.auth.login.LoginException;

public interface AuthenticationService
{
    public static final String CONTEXT_CLIENT_IP_PARAM = "client_ip_addr";
    public static final String CONTEXT_HTTP_SERVLET_REQUEST = "http_servlet_request";
    public static final String CONTEXT_HTTP_SERVLET_RESPONSE = "http_servlet_response";

    /**
     * authenticate a username/password combo
     */
    SecurityContext authenticate(String username, String password, Map authContext) throws LoginException;

    /**
     * authenticate a entity identify type
     */
    SecurityContext authenticate(int entityType, Map authContext) throws LoginException;

    void logout();
    
    void logout(String username);

    SecurityContext getCurrentSecurityContext();

    Permission[] getPermissions();

    Permission getPermission(String id);
}
