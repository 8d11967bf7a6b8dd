/*
 * Adds to Acegi user details the underlying login, a linked local login and a
 * bypass-authentication flag.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.security.user.BasicLogin;
import com.garlavo.savanna.security.user.LocalLogin;

public interface ExtraUserDetails
{
  public BasicLogin getLogin();
  public boolean isBypassAuth();
  public LocalLogin getUserLogin();
  public void setBypassAuth(boolean bypassAuth);
}
