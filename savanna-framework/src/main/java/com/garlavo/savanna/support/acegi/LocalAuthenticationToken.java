/*
 * Username and password token that can also carry the LocalLogin found during authentication.
 * Following UsernamePasswordAuthenticationToken, the two-argument constructor gives an
 * unauthenticated request token and the three-argument one an authenticated token. The local login
 * stays null until setLocalLogin is called.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.security.user.LocalLogin;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

public class LocalAuthenticationToken extends UsernamePasswordAuthenticationToken
{
  private static final long serialVersionUID = 8986524634244889274L;

  private LocalLogin localLogin;

  public LocalAuthenticationToken(Object principal, Object credentials)
  {
    super(principal, credentials);
  }

  public LocalAuthenticationToken(Object principal, Object credentials, GrantedAuthority[] authorities)
  {
    super(principal, credentials, authorities);
  }

  public LocalLogin getLocalLogin()
  {
    return localLogin;
  }

  /**
   * Save the extended local login to the authentication token.
   *
   * @param localLogin attached local login
   */
  public void setLocalLogin(LocalLogin localLogin)
  {
    this.localLogin = localLogin;
  }
}
