/*
 * Username/password authentication token that also carries a read-write database flag. The flag is
 * exposed through ContextAwareToken and set after construction with setReadwriteDB.
 */
package com.garlavo.savanna.support.acegi;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

public class ContextAwareUsernamePasswordAuthenticationToken extends
		UsernamePasswordAuthenticationToken implements ContextAwareToken {
	
	private static final long	serialVersionUID	= -3170405588160515426L;
	
	/**
	 * Defaults to false; neither constructor sets it.
	 */
	private boolean	readwriteDB;

	public ContextAwareUsernamePasswordAuthenticationToken(Object principal, Object credentials) {
		super(principal, credentials);
	}

	public ContextAwareUsernamePasswordAuthenticationToken(Object principal, Object credentials, GrantedAuthority[] authorities) {
		super(principal, credentials, authorities);
	}

	public boolean isReadwriteDB() {
		return readwriteDB;
	}
	
	public void setReadwriteDB(boolean readwriteDB) {
		this.readwriteDB = readwriteDB;
	}
	
}
