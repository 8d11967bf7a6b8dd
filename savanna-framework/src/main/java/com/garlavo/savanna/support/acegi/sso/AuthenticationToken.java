/*
 * Acegi username/password token that can also carry a separate token string. The three-argument
 * constructor builds an authenticated token with authorities. The two-argument one stores the
 * token with empty credentials and leaves the token unauthenticated.
 */
package com.garlavo.savanna.support.acegi.sso;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

public class AuthenticationToken extends UsernamePasswordAuthenticationToken {

    private static final long serialVersionUID = -4177323724023897422L;
    private String  token;

    public AuthenticationToken(Object principal, Object credentials, GrantedAuthority[] authorities) {
        super(principal, credentials, authorities);    
    }
    
    
    public AuthenticationToken(Object principal, String token) {
        super(principal, "");     
        this.token = token;
    }


    /**
     * Null for tokens built with the authorities constructor.
     */
    public String getToken() {
        return token;
    }


}
