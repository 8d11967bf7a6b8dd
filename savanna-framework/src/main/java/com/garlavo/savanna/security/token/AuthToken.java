/*
 * Serializable bean pairing a token string with a login id, group id and a validity window from
 * dateFrom to dateThru, where isExpired reads only the end of the window.
 */
package com.garlavo.savanna.security.token;

import com.garlavo.savanna.common.util.Clock;

import java.io.Serializable;
import java.util.Date;

public class AuthToken implements Serializable {
	static final long serialVersionUID = 1L;
	private String token;
	private String adminLoginId;
	private int groupId;
	private Date dateFrom;
	private Date dateThru;

	public AuthToken() {
	}

	/**
	 * Stamps dateFrom with the current clock time and leaves the token and dateThru null, so the
	 * record never expires until dateThru is set.
	 */
	public AuthToken(String username, int groupId) {
		adminLoginId = username;
		this.groupId = groupId;
		dateFrom = Clock.now();
	}

	public AuthToken(String token, String adminLoginId, int groupId,
			Date dateFrom, Date dateThru) {
		this.token = token;
		this.adminLoginId = adminLoginId;
		this.groupId = groupId;
		this.dateFrom = dateFrom;
		this.dateThru = dateThru;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAdminLoginId() {
		return adminLoginId;
	}

	public void setAdminLoginId(String adminLoginId) {
		this.adminLoginId = adminLoginId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateThru() {
		return dateThru;
	}

	public void setDateThru(Date dateThru) {
		this.dateThru = dateThru;
	}

	/**
	 * False while dateThru is null; otherwise true only once dateThru is strictly before now.
	 */
	public boolean isExpired() {
		return dateThru != null && dateThru.before(Clock.now());
	}
}
