/*
 * Adapts a LocalLogin to Acegi's UserDetails. The username is the login's id in text form, and
 * authorities are built from role names. The active, locked and password-expired flags are taken
 * from the UserPolicy once, at construction. The protected no-arg constructor and setters let
 * subclasses fill the same fields. DaoUserDetailsService reads the bypass-auth flag to decide
 * whether to reset failed attempts.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.util.BeanUtil;
import com.garlavo.savanna.security.user.BasicLogin;
import com.garlavo.savanna.security.user.LocalLogin;
import com.garlavo.savanna.security.user.UserPolicy;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.userdetails.UserDetails;

public class AcegiUserDetails implements UserDetails, ExtraUserDetails {
	static final long serialVersionUID = 7078034636151543973L;
	private LocalLogin m_user;
	/**
	 * These defaults stand when no policy is given: active, not locked, password not expired.
	 */
	private boolean m_active = true;
	private boolean m_locked = false;
	private boolean m_passwordExpired = false;
	private GrantedAuthority[] m_authorities;
	private boolean m_bypassAuth;

	protected AcegiUserDetails() {
		super();
	}

	/**
	 * roles must not be null; each name becomes one authority in the same order, and an empty
	 * array gives no authorities.
	 */
	public AcegiUserDetails(LocalLogin user, String[] roles, UserPolicy policy) {
		super();
		m_user = user;
		m_authorities = new GrantedAuthority[roles.length];
		for (int n = 0; n < roles.length; n++) {
			m_authorities[n] = new GrantedAuthorityImpl(roles[n]);
		}
		if (policy != null) {
			m_active = policy.isActive(m_user);
			m_locked = policy.isLocked(m_user);
			m_passwordExpired = policy.isPasswordExpired(m_user);
		}
	}

	/**
	 * Returns the login's id as text, not a display name.
	 */
	public String getUsername() {
		return m_user.getId().toString();
	}

	public String getPassword() {
		return m_user.getPassword();
	}

	public boolean isAccountNonExpired() {
		return m_active;
	}

	protected void setAccountNonExpired(boolean active) {
		m_active = active;
	}

	public boolean isAccountNonLocked() {
		return !m_locked;
	}

	protected void setAccountNonLocked(boolean nonLocked) {
		m_locked = !nonLocked;
	}

	public boolean isCredentialsNonExpired() {
		return !m_passwordExpired;
	}

	protected void setCredentialsNonExpired(boolean nonExpired) {
		m_passwordExpired = !nonExpired;
	}

	/**
	 * Delegates to the login on every call, unlike the other status flags, which were fixed at
	 * construction.
	 */
	public boolean isEnabled() {
		return m_user.isEnabled();
	}

	public GrantedAuthority[] getAuthorities() {
		return m_authorities;
	}

	protected void setAuthorities(GrantedAuthority[] auth) {
		m_authorities = auth;
	}

	@Override
	public LocalLogin getUserLogin() {
		return m_user;
	}

	protected void setUserLogin(LocalLogin user) {
		m_user = user;
	}
	
	/** 
	 * Get the custom UserLogin. For LocalLogin, use the getUserLogin instead
	 */
	public BasicLogin getLogin(){
		return m_user;
	}

	@Override
	public void setBypassAuth(boolean bypassAuth) {
		m_bypassAuth = bypassAuth;
	}

	public boolean isBypassAuth() {
		return m_bypassAuth;
	}
	
	public String toString() {
		return BeanUtil.toString(this);
	}

}
