/*
 * Implements the token service by handing each call to the data access object supplied by its base
 * class.
 */
package com.garlavo.savanna.security.token;

import com.garlavo.savanna.common.service.AbstractDaoService;

public class DaoAuthTokenService extends AbstractDaoService implements
		AuthTokenService {

	public AuthToken createAuthToken(AuthToken authToken) {
		return (AuthToken)getDao().create(authToken);
	}

	public void updateAuthToken(AuthToken authToken) {
		getDao().update(authToken);
	}

	/**
	 * Looks the record up first, so deleting an unknown token does nothing.
	 */
	public void deleteAuthToken(String token) {
		AuthToken authToken = getAuthToken(token);
		if (authToken != null) {
			getDao().delete(authToken);
		}
	}

	public AuthToken getAuthToken(String token) {
		return (AuthToken)getDao().find(AuthToken.class, token);
	}

	public AuthTokenList getAuthTokens(int start, int max) {
		return new AuthTokenList(getDao().query(AuthToken.class, start, max));
	}

	public AuthToken getAuthTokenByUsername(String username, int groupId) {
		// Runs the named query ByLoginID with the username bound twice and the group id third, and
		// returns only the first match.
		return (AuthToken) getDao().query(AuthToken.class, "ByLoginID",
					new Object[] { username, username, Integer.valueOf(groupId) }).getFirstValue();
	}
}
