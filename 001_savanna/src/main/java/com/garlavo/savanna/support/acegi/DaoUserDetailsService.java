package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.service.AbstractDaoService;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.security.user.UserGroup;
import com.garlavo.savanna.security.user.UserLogin;
import com.garlavo.savanna.security.user.UserPolicy;

import java.util.ArrayList;
import java.util.List;

import org.acegisecurity.Authentication;
import org.acegisecurity.event.authentication.AuthenticationFailureBadCredentialsEvent;
import org.acegisecurity.event.authentication.AuthenticationSuccessEvent;
import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UserDetailsService;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class DaoUserDetailsService
    extends AbstractDaoService
    implements UserDetailsService, ApplicationListener {

    private Logger m_log = Logger.getInstance(this.getClass());

    protected UserPolicy m_policy;
    private boolean _needResetFailAttemptCount = false;

    protected String permissionPrefix = "";

    public DaoUserDetailsService() {
    }

    /**
     * @return the permissionPrefix
     */
    public String getPermissionPrefix() {
        return permissionPrefix;
    }

    /**
     * @param permissionPrefix the permissionPrefix to set
     */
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


    protected UserLogin getUser(String username) {
        Object[] args = new Object[] {username};

        UserLogin[] result = (UserLogin[])getDao().query(UserLogin.class, "ByName", args).getValues();
        UserLogin user = null;
        if (result.length > 0) {
            user = result[0];
        }
        return user;
    }

    /* (non-Javadoc)
     * @see org.acegisecurity.userdetails.UserDetailsService#loadUserByUsername(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        UserLogin user = getUser(username);

        if (user == null) {
            throw new UsernameNotFoundException(username);
        }

        String[] permissions = user.getPermissions();
        List all = new ArrayList();
        for (int n=0; n<permissions.length; n++) {
            all.add(new StringBuffer().append(permissionPrefix).append(permissions[n]).toString());
        }

        UserGroup[] groups = user.getGroups();
        if (groups != null) {
            for (int k=0; k<groups.length; k++) {
                permissions = groups[k].getPermissions();
                for (int n=0; n<permissions.length; n++) {
                    all.add(new StringBuffer().append(permissionPrefix).append(permissions[n]).toString());
                }
            }
        }

        if (m_log.isDebugEnabled()) {
            m_log.debug(new StringBuffer().append("User=").append(user.getName())
                    .append(". Permissions=").append(all).toString());
        }

        permissions = (String[])all.toArray(new String[all.size()]);
        return new AcegiUserDetails(user, permissions, m_policy);
       }

    /* (non-Javadoc)
     * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
     */
    public void onApplicationEvent(ApplicationEvent e) {
		if (e instanceof AuthenticationSuccessEvent) {
			if (_needResetFailAttemptCount) {
				Authentication auth = (Authentication)e.getSource();
				if (auth.getPrincipal() instanceof AcegiUserDetails) {
					UserLogin user = getUser(auth.getName());
					if (m_policy.isNeedResetFailAttempts(user.getFailedAttempts())) {
						user.setFailedAttempts(0);
						getDao().update(user);
						TransactionUtil.commit(true);
						TransactionUtil.begin();
					}
				}
			}
		} else if (e instanceof AuthenticationFailureBadCredentialsEvent) {
			Authentication auth = (Authentication)e.getSource();
			if (auth != null && auth.getPrincipal() != null) {
				UserLogin user = getUser(auth.getName());
				if (user != null) {
					user.setFailedAttempts(user.getFailedAttempts() + 1);
					getDao().update(user);
				}
			}
        }
	}
}
