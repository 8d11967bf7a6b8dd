/*
 * Abstract principal base holding an enabled flag, last login date, locale and party id for each
 * login type; subclasses supply the group id, and isExternal reports false unless overridden.
 */
package com.garlavo.savanna.security.user;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;

//
// Base class for all types login profile. 
//
public abstract class BasicLogin implements Principal, Serializable {
	private static final long serialVersionUID = 1L;
	private static final int STATUS_ENABLED = 1;

	private int status = STATUS_ENABLED;
	private Date lastLogin;
	private String locale;
	private Integer partyId;

	public abstract int getGroupId();

	/**
	 * Sets or clears only the given bits in the status mask, leaving the other bits as they are.
	 */
	private void setStatus(int status, boolean active) {
		if (active)
			this.status |= status;
		else
			this.status &= ~status;
	}

	public boolean isEnabled() {
		// Compares the whole mask, so this is true only when the enabled bit is set and no other
		// bit is.
		return status == STATUS_ENABLED;
	}

	public void setEnabled(boolean enabled) {
		setStatus(STATUS_ENABLED, enabled);
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}

	public boolean isExternal() {
		return false;
	}
}
