/*
 * Acegi token whose principal is a party ID. It is unauthenticated when built from the ID alone
 * and authenticated when built with authorities, and its credentials are always empty.
 */
package com.garlavo.savanna.support.acegi;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.providers.AbstractAuthenticationToken;

public class PartyIDAuthenticationToken extends AbstractAuthenticationToken
{
  private static final long serialVersionUID = -3178593406837095809L;
  private Object principal;

  public PartyIDAuthenticationToken(Object principal)
  {
    super(null);
    this.principal = principal;
    setAuthenticated(false);
  }

  public PartyIDAuthenticationToken(Object principal, GrantedAuthority[] authorities)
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
   * Only usable before authentication; the principal must be an Integer, and a null principal
   * throws NullPointerException on unboxing.
   */
  public int getPartyID()
  {
    if (isAuthenticated())
      throw new IllegalStateException("Authenticated, party ID not available");

    return (Integer)principal;
  }
}
