/*
 * Acegi token for logins from an external source. The map constructor builds an unauthenticated
 * request whose principal is the external login, with an optional context map. The authorities
 * constructor builds the authenticated result, which has no context. Credentials are always an
 * empty string.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.security.user.ExternalLogin;

import java.util.Map;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.providers.AbstractAuthenticationToken;

public class ExternalLoginAuthenticationToken extends AbstractAuthenticationToken
{
  private static final long serialVersionUID = -1282029064384986516L;

  private Object principal;
  private Map context;

  public ExternalLoginAuthenticationToken(Object principal, Map context)
  {
    super(null);
    this.principal = principal;
    this.context = context;
    setAuthenticated(false);
  }

  public ExternalLoginAuthenticationToken(Object principal, GrantedAuthority[] authorities)
  {
    super(authorities);
    this.principal = principal;
    setAuthenticated(true);
  }

  public Object getPrincipal()
  {
    return principal;
  }

  public Object getCredentials()
  {
    return "";
  }

  /**
   * Only usable before authentication, and the principal must then be an ExternalLogin or the cast
   * throws ClassCastException.
   */
  public ExternalLogin getExternalLogin()
  {
    if (isAuthenticated())
      throw new IllegalStateException("Authenticated, external login not available");

    return (ExternalLogin)principal;
  }

  /**
   * Returns null when no context map was given, which is always so for tokens from the
   * authenticated constructor.
   */
  public Object get(Object contextKey)
  {
    return context == null? null: context.get(contextKey);
  }
}
