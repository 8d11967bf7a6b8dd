/*
 * Loads admin users for Acegi and keeps their login records up to date. loadUserByUsername parses
 * the name as a LoginID and queries the AdminLogin by username and group id. It then collects the
 * user's own permissions and those of each group, all prefixed, into an AcegiUserDetails. As an
 * application listener, it stamps the last login time and may reset failed attempts on success,
 * and it increments failed attempts on bad credentials.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.service.AbstractDaoService;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.security.user.AdminLogin;
import com.garlavo.savanna.security.user.LoginID;
import com.garlavo.savanna.security.user.UserGroup;
import com.garlavo.savanna.security.user.UserPolicy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acegisecurity.Authentication;
import org.acegisecurity.event.authentication.AuthenticationFailureBadCredentialsEvent;
import org.acegisecurity.event.authentication.AuthenticationSuccessEvent;
import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UserDetailsService;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class DaoAdminUserDetailsService extends AbstractDaoService implements UserDetailsService, ApplicationListener {
	private Logger m_log = Logger.getInstance(this.getClass());
	protected UserPolicy m_policy;
	/**
	 * The empty default leaves permission names unchanged; a prefix such as "ROLE_" turns "edit"
	 * into "ROLE_edit".
	 */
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
	
	protected AdminLogin getUser(String username) {
		LoginID id = LoginID.valueOf(username);
		// Returns the first match of the "ById" query; callers treat null as not found.
		return (AdminLogin) getDao().query(
				AdminLogin.class, "ById",
				new Object[]{id.getUsername(),Integer.valueOf(id.getGroupId())}).getFirstValue();
	}
	
	public UserDetails loadUserByUsername(String username)
			throws UsernameNotFoundException {
		AdminLogin user = getUser(username);
		if (user == null) {
			throw new UsernameNotFoundException(username);
		}
		String[] permissions = user.getPermissions();
		// Duplicates are kept, so a permission held directly and through a group appears twice.
		List all = new ArrayList();
		for (int n = 0; n < permissions.length; n++) {
			all.add(permissionPrefix + permissions[n]);
		}
		
		UserGroup[] groups = user.getGroups();
		if (groups != null) {
			for(int k = 0; k < groups.length; k++) {
				// The user's group id is passed as the company id for each group lookup.
				permissions = getUserGroupPermissions(groups[k].getId(), user.getGroupId());
				for (int n = 0; n < permissions.length; n++) {
					all.add(permissionPrefix + permissions[n]);
				}
			}
		}

		if(m_log.isDebugEnabled()) {
			m_log.debug("User=" + user.getName()
					+ ". Permissions=" + all);
		}
		permissions = (String[])all.toArray(new String[all.size()]);
		return new AcegiUserDetails(user, permissions, m_policy);
	}

	public void onApplicationEvent(ApplicationEvent e) {
		if (e instanceof AuthenticationSuccessEvent) {
			Authentication auth = (Authentication)e.getSource();
			// Only principals backed by an AdminLogin are updated; any other successful login is
			// ignored here.
			if (auth.getPrincipal() instanceof AcegiUserDetails && ((AcegiUserDetails) auth.getPrincipal()).getUserLogin() instanceof AdminLogin) {
				AdminLogin user = getUser(auth.getName());
				user.setLastLogin(new Date());
				// A user policy must be set, since it is used here without a null check.
				if (m_policy.isNeedResetFailAttempts(user)) {
					user.setFailedAttempts(0);
				}
				getDao().update(user);
				// Commits the update and opens a new transaction, so any work that follows in the
				// request runs in a fresh one.
				TransactionUtil.commit(true);
				TransactionUtil.begin();
			}
		} else if (e instanceof AuthenticationFailureBadCredentialsEvent) {
			Authentication auth = (Authentication)e.getSource();
			if (auth != null && auth.getPrincipal() != null) {
				AdminLogin user = getUser(auth.getName());
				if (user != null) {
					// This update is not committed here; it is left to the surrounding
					// transaction.
					user.setFailedAttempts(user.getFailedAttempts()+1);
					getDao().update(user);
				}
			}
		}
	}
	
	/**
	 * Falls back to company id 0 when the company-specific query returns nothing, e.g. group "G"
	 * with company 5 and no rows returns the rows for ("G", 0).
	 */
	private String[] getUserGroupPermissions(String groupId, int companyId) {
		String[] stringObjs =(String[])getDao()
				.query(
						String.class,
						"getPermissions", new Object[] {
								groupId,Integer.valueOf(companyId)
								}).getValues();
		if (stringObjs==null || stringObjs.length==0) {
			stringObjs = (String[])getDao()
					.query(
							String.class,
							"getPermissions", new Object[] {
									groupId,new Integer(0)
									}).getValues();
		}
		return stringObjs;
	}
}
