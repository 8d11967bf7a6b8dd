/*
 * Acegi user details built from a required external login and an optional linked user login, also
 * exposing ExtraUserDetails. The constructor takes the locked state from the policy. The identity
 * comes from the linked user login when there is one, otherwise from the external login. No
 * password, credential expiry or authorities are held here, and the enabled state is read from the
 * external login on each call.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.util.BeanUtil;
import com.garlavo.savanna.security.user.BasicLogin;
import com.garlavo.savanna.security.user.ExternalLogin;
import com.garlavo.savanna.security.user.LocalLogin;
import com.garlavo.savanna.security.user.UserLogin;
import com.garlavo.savanna.security.user.UserPolicy;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.userdetails.UserDetails;

public class ExternalUserDetails implements UserDetails, ExtraUserDetails
{
  private static final long serialVersionUID = -7921485411762121086L;

  private ExternalLogin m_extLogin;
  private UserLogin m_userLogin;
  private boolean m_active = true;
  private boolean m_locked = false;
  private boolean m_bypassAuth;

  protected ExternalUserDetails()
  {}

  public ExternalUserDetails(ExternalLogin extLogin, UserLogin userLogin, UserPolicy policy)
  {
    if (extLogin == null)
      throw new IllegalArgumentException("External login is required");

    m_extLogin = extLogin;
    m_userLogin = userLogin;

    // Locking is only evaluated when both a policy and a linked user login exist; otherwise the
    // account stays unlocked.
    if (policy != null && userLogin != null)
    {
      m_locked = policy.isLocked(userLogin);
    }
  }

  /**
   * Example: with a linked user login of id 42 the username is "42" whatever the external login's
   * id is; without a link the external login's id is used.
   */
  public String getUsername()
  {
    if (m_userLogin != null)
      return m_userLogin.getId().toString();
    else
      return m_extLogin.getId().toString();
  }

  public String getPassword()
  {
    return "";
  }

  public boolean isAccountNonExpired()
  {
    return m_active;
  }

  protected void setAccountNonExpired(boolean active)
  {
    m_active = active;
  }

  public boolean isAccountNonLocked()
  {
    return !m_locked;
  }

  protected void setAccountNonLocked(boolean nonLocked)
  {
    m_locked = !nonLocked;
  }

  public boolean isCredentialsNonExpired()
  {
    return true;
  }

  public boolean isEnabled()
  {
    return m_extLogin.isEnabled();
  }

  /**
   * A new empty array is returned on each call, so these details grant no roles by themselves.
   */
  public GrantedAuthority[] getAuthorities()
  {
    return new GrantedAuthority[0];
  }

  public ExternalLogin getExternalLogin()
  {
    return m_extLogin;
  }

  public void setExternalLogin(ExternalLogin user)
  {
    m_extLogin = user;
  }

  /**
   * True when the external login has no party id yet.
   */
  public boolean isTransient()
  {
    return m_extLogin.getPartyId() == null;
  }

  public BasicLogin getLogin(){
    return m_extLogin;
  }

  /**
   * The user login linked to the external login, or null
   */
  public LocalLogin getUserLogin()
  {
    return m_userLogin;
  }

  public void setBypassAuth(boolean bypassAuth)
  {
    m_bypassAuth = bypassAuth;
  }

  public boolean isBypassAuth()
  {
    return m_bypassAuth;
  }

  public String toString()
  {
    return BeanUtil.toString(this);
  }
}
