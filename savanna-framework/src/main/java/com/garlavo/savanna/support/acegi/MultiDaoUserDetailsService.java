/*
 * User details service with a second lookup that also takes a remember flag, alongside the
 * standard username-only lookup.
 */
package com.garlavo.savanna.support.acegi;

import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UserDetailsService;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.springframework.dao.DataAccessException;

public interface MultiDaoUserDetailsService extends UserDetailsService
{
  public UserDetails loadUserByUsername(String username, boolean remember) throws UsernameNotFoundException, DataAccessException;
}
