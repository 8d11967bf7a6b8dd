/*
 * Loads local users for Acegi and maintains their failed-attempt counts. loadUserByUsername parses
 * a LoginID, fetches the UserLogin by username and group id, and passes it to the overridable
 * buildUserDetails. On success for a non-bypassed AcegiUserDetails, the count is reset to zero
 * when the policy asks for it. On bad credentials from a LocalAuthenticationToken, the login is
 * re-read and its count is incremented. Both writes mark the read-write flag and run in their own
 * committed transaction.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.service.AbstractDaoService;
import com.garlavo.savanna.common.service.ReadWriteDBFlagMarker;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.security.user.LocalLogin;
import com.garlavo.savanna.security.user.LoginID;
import com.garlavo.savanna.security.user.UserLogin;
import com.garlavo.savanna.security.user.UserPolicy;

import org.acegisecurity.Authentication;
import org.acegisecurity.event.authentication.AuthenticationFailureBadCredentialsEvent;
import org.acegisecurity.event.authentication.AuthenticationSuccessEvent;
import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UserDetailsService;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class DaoUserDetailsService extends AbstractDaoService implements UserDetailsService, ApplicationListener {
	protected UserPolicy m_policy;
	private boolean _needResetFailAttemptCount = false;
	protected String permissionPrefix ="";
	public String getPermissionPrefix() {
		return permissionPrefix;
	}

	public void setPermissionPrefix(String permissionPrefix) {
		this.permissionPrefix = permissionPrefix;
	}
	
	public void setUserPolicy(UserPolicy policy) {
		m_policy = policy;
	}

	public void setNeedResetFailAttemptCount(boolean needResetFailAttemptCount) {
		this._needResetFailAttemptCount = needResetFailAttemptCount;
	}

	public boolean isNeedResetFailAttemptCount() {
		return _needResetFailAttemptCount;
	}
	
	protected UserLogin getUser(LoginID loginId) {
		return (UserLogin) getDao().query(
				UserLogin.class, "ById", 
				new Object[]{loginId.getUsername(), Integer.valueOf(loginId.getGroupId())}).getFirstValue();
	}
	
	public UserDetails loadUserByUsername(String username)
			throws UsernameNotFoundException {
		UserLogin user = getUser(LoginID.valueOf(username));
		if (user == null) {
			throw new UsernameNotFoundException(username);
		}
		return buildUserDetails(user);
	}
	
	protected UserDetails buildUserDetails(UserLogin user) {
		// Subclasses override this to add authorities; the default grants none.
		return new AcegiUserDetails(user, new String[0], m_policy);
	}

	public void onApplicationEvent(ApplicationEvent e) {
		if (e instanceof AuthenticationSuccessEvent) {
			Authentication auth = (Authentication)e.getSource();
			if (auth.getPrincipal() instanceof AcegiUserDetails) {
				AcegiUserDetails userdetails = (AcegiUserDetails) auth.getPrincipal();
				LocalLogin user = userdetails.getUserLogin();
				// Logins flagged as bypassing authentication keep their failed-attempt count.
				if (!userdetails.isBypassAuth()) {
					if (m_policy.isNeedResetFailAttempts(user)) {
						// The flag is cleared in the finally block, so it does not outlive the
						// save even if the save throws.
						ReadWriteDBFlagMarker.markMethodReadWriteFlagIfNeeded(Boolean.TRUE);
						try {
							saveFailedAttempts(user, 0);
						} finally {
							ReadWriteDBFlagMarker.clearMethodReadWriteFlagIfNeeded(Boolean.TRUE);
						}
					}
				}
			}
		} else if (e instanceof AuthenticationFailureBadCredentialsEvent) {
			Authentication auth = (Authentication)e.getSource();
			if (auth instanceof LocalAuthenticationToken) {
				LocalLogin user = ((LocalAuthenticationToken)auth).getLocalLogin();
				if (user != null) {
					ReadWriteDBFlagMarker.markMethodReadWriteFlagIfNeeded(Boolean.TRUE);
					// Re-reads the login by id so the increment starts from the stored count
					// rather than the token's copy, e.g. stored 2 becomes 3.
					user = (LocalLogin)getDao().find(
							UserLogin.class, user.getId());
					try {
						saveFailedAttempts(user, user.getFailedAttempts()+1);
					} finally {
						ReadWriteDBFlagMarker.clearMethodReadWriteFlagIfNeeded(Boolean.TRUE);
					}
				}
			}
		}
	}
	
	/**
	 * First commits whatever the caller's transaction holds, then writes the count in a
	 * transaction of its own and commits it. A new transaction is left open afterwards so the
	 * caller's remaining work still has one.
	 */
	private void saveFailedAttempts(LocalLogin user, int failedAttempts) {
		//commit the previous transaction
		TransactionUtil.commit(true);
		TransactionUtil.begin();
		user.setFailedAttempts(failedAttempts);

		getDao().update(user);
		//commit the transaction and prepare for the continued work
		TransactionUtil.commit(true);
		TransactionUtil.begin();
	}
}
