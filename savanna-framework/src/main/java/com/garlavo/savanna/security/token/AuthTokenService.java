/*
 * Contract for creating, updating and deleting auth tokens and looking them up by token string, by
 * page, or by username and group.
 */
package com.garlavo.savanna.security.token;

public interface AuthTokenService {
	AuthToken createAuthToken(AuthToken authToken);

	void updateAuthToken(AuthToken authToken);

	void deleteAuthToken(String token);

	AuthToken getAuthToken(String token);

	AuthTokenList getAuthTokens(int start, int max);

	AuthToken getAuthTokenByUsername(String username, int groupId);
}
