/*
 * Resolves an external identity for Acegi. The id text is parsed as an ExternalID, and the stored
 * ExternalLogin is fetched by login id, type and group id. If that login has a party id, the
 * linked UserLogin is loaded by party. Both are passed, with the policy, into an
 * ExternalUserDetails.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.service.AbstractDaoService;
import com.garlavo.savanna.security.user.ExternalID;
import com.garlavo.savanna.security.user.ExternalLogin;
import com.garlavo.savanna.security.user.UserLogin;
import com.garlavo.savanna.security.user.UserPolicy;

import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UserDetailsService;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.springframework.dao.DataAccessException;

public class DaoExternalUserDetailsService extends AbstractDaoService implements UserDetailsService {
	/**
	 * When false, no lookup is made, so every call ends in UsernameNotFoundException.
	 */
	private boolean externalLoginStored = true;
	private UserPolicy userPolicy;
	
	public void setExternalLoginStored(boolean externalLoginStored) {
		this.externalLoginStored = externalLoginStored;
	}
	
	public void setUserPolicy(UserPolicy policy) {
		userPolicy = policy;
	}

	public UserDetails loadUserByUsername(String id)
			throws UsernameNotFoundException, DataAccessException {
		ExternalID eid = ExternalID.valueOf(id);
		if(eid == null) {
			throw new UsernameNotFoundException("External ID is null");
		}
		
		ExternalLogin login = null;
		if (externalLoginStored) {
			login = (ExternalLogin)getDao().query(
					ExternalLogin.class, 
					"ById",
					new Object[]{eid.getLoginId(), eid.getType(),Integer.valueOf(eid.getGroupId())}).getFirstValue();
		} 
		if(login == null) {
			throw new UsernameNotFoundException("External ID not found");
		}
		UserLogin userLogin = null;
		// Without a party id, userLogin stays null and ExternalUserDetails receives null.
		if (login.getPartyId() != null) {
			userLogin = (UserLogin)getDao().query(
					UserLogin.class, 
					"ByParty",	new Object[]{login.getPartyId()}).getFirstValue();
		}
		return new ExternalUserDetails(login, userLogin, userPolicy);
	}

}
