/*
 * Keeps a registry of permissions, keyed by name, for authentication services. The registry is
 * filled either by bean configuration through setPermissions or, in beanInitialize, from the
 * UserService inside a UserTransaction. PermissionEvents then add, remove and replace its entries.
 * The current SecurityContext is kept in the session through SessionUtil, and reasons why a
 * session ended go into an optional Cache. Setters must run before beanInitialize, because it
 * reads the user service, the transaction and the loadPermissions flag.
 */
package com.garlavo.savanna.security;

import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.cache.Cache;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.session.SessionUtil;
import com.garlavo.savanna.security.user.UserService;

import java.security.Permission;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.transaction.UserTransaction;

public abstract class AbstractAuthenticationService implements
		AuthenticationService, PermissionEventListener, BeanInitializable {
	/**
	 * Maps a permission name to its Permission. Checks and updates that take more than one step
	 * lock on this map itself, because the synchronized wrapper only guards single calls.
	 */
	private Map m_permissions = Collections.synchronizedMap(new HashMap());
	private UserTransaction utx;
	private UserService userService;
	private boolean loadPermissions = false;
	
	/**
	 * Static, so each thread sees one group id across every instance, and it stays until that
	 * thread sets a new one.
	 */
	private static ThreadLocal tl_groupId = new ThreadLocal();
	
	
	private Logger log = Logger.getInstance(getClass());
	
	private Cache sessionInvalidTypeHolder;

	/**
	 * @return the sessionInvalidTypeHolder
	 */
	public Cache getSessionInvalidTypeHolder() {
		return sessionInvalidTypeHolder;
	}


	/**
	 * @param sessionInvalidTypeHolder the sessionInvalidTypeHolder to set
	 */
	public void setSessionInvalidTypeHolder(Cache sessionInvalidTypeHolder) {
		this.sessionInvalidTypeHolder = sessionInvalidTypeHolder;
	}

	public void setUserTransaction(UserTransaction userTransaction) {
		this.utx = userTransaction;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	protected UserService getUserService() {
		return userService;
	}

	public void setLoadPermissions(boolean loadPermissions) {
		this.loadPermissions = loadPermissions;
	}

	public boolean getLoadPermissions() {
		return this.loadPermissions;
	}

	/**
	 * If permissions were already set, for example by bean configuration, this returns before
	 * checking userService and utx. Otherwise both must be set, even when loadPermissions is
	 * false. A failed load is rolled back and logged but not rethrown, which leaves the registry
	 * empty.
	 */
	public void beanInitialize() throws Throwable {
		if (getPermissions().length > 0) {
			log.info("Use bean defined permissions");
			return;
		}
		if (userService == null) {
			throw new IllegalStateException("UserService not defined");
		}
		if (utx == null) {
			throw new IllegalStateException("No UserTransaction configured!");
		}
		if (loadPermissions) {
			// Load initial permissions
			utx.begin();
			try {
				GenericPermission[] permissions = userService.getPermissions();
				// Each GenericPermission is converted to a NamedPermission, because getPermissions
				// copies the stored values into a NamedPermission array.
				NamedPermission[] named = new NamedPermission[permissions.length];
				for (int i = 0; i < permissions.length; i++)
					named[i] = permissions[i].toNamedPermission();
				setPermissions(named);
				utx.commit();
			} catch (Exception e) {
				utx.rollback();
				log.error("Failed to initialize permissions");
				log.error(e);
			}
		}
	}
	
	public SecurityContext getCurrentSecurityContext() {
		return (SecurityContext) SessionUtil.get(SecurityContext.SESSION_KEY);
	}
	
	protected void setCurrentSecurityContext(SecurityContext context) {
		SessionUtil.set(SecurityContext.SESSION_KEY, context);
	}
	
	/**
	 * Replaces the whole registry, and null simply empties it. A later entry with the same name
	 * overwrites an earlier one, so [a, b, a2] where a2 is also named "a" leaves {a: a2, b: b}.
	 */
	public void setPermissions(Permission[] permissions) {
		synchronized (m_permissions) {
			m_permissions.clear();
			if (permissions != null) {
				for (int n = 0; n < permissions.length; n++) {
					m_permissions.put(permissions[n].getName(), permissions[n]);
				}
			}
		}
	}

	/**
	 * Returns a new array copied while the lock is held, so later registry changes do not alter
	 * it.
	 */
	public Permission[] getPermissions() {
		synchronized (m_permissions) {
			Collection c = m_permissions.values();
			return (NamedPermission[]) c.toArray(new NamedPermission[c.size()]);
		}
	}

	/**
	 * Never returns null: an unknown id throws NoSuchElementException.
	 */
	public Permission getPermission(String id) {
		Permission permission = null;
		synchronized (m_permissions) {
			permission = (Permission) m_permissions.get(id);
		}
		if (permission == null) {
			throw new NoSuchElementException(id);
		}
		return permission;
	}

	/**
	 * The event source is the Permission itself. A change event replaces only an entry with that
	 * name. For an unknown name, getPermission throws NoSuchElementException, which reaches the
	 * caller. The nested lock works because monitors are reentrant.
	 */
	public void permissionChanged(PermissionEvent event) {
		Permission permission = (Permission) event.getSource();
		synchronized (m_permissions) {
			// 1 = added, 3 = removed, 2 = updated
			if (event.getType() == PermissionEvent.TYPE_NEW) {
				m_permissions.put(permission.getName(), permission);
				log.info("Added permission: " + permission);
			} else if (event.getType() == PermissionEvent.TYPE_DELETE) {
				m_permissions.remove(permission.getName());
				log.info("Removed permission: " + permission);
			} else if (event.getType() == PermissionEvent.TYPE_CHANGE) {
				Permission old = getPermission(permission.getName());
				if (old != null) {
					m_permissions.put(permission.getName(), permission);
					log.info("Updated permission: " + permission);
				}
			}
		}
	}
	
	/**
	 * contains the sessionID - SessionInvalidType
	 * @param sessionId
	 * @param sessionInvalidType
	 * @see {@AuthenticationService#SESSION_INVALID_EXPIRED, AuthenticationService#SESSION_INVALID_KICKEDOUT, AuthenticationService#SESSION_INVALID_LOGOUT}
	 */
	public void putSessionInvalidType(String sessionId, String sessionInvalidType) {
		// Without a configured cache the reason is silently dropped.
		if (sessionInvalidTypeHolder != null) {
			sessionInvalidTypeHolder.put(sessionId, sessionInvalidType);			
		}
	}

	/**
	 * retrieve the session's invalid type if there is one, otherwise return {@link #SESSION_INVALID_UNKNOWN}
	 * @param sessionId
	 * @return
	 * @see {@value #SESSION_INVALID_UNKNOWN}
	 */
	public String getSessionInvalidType(String sessionId) {
		// Falls back to SESSION_INVALID_UNKNOWN both when no cache is configured and when the
		// session id has no entry.
		if (sessionInvalidTypeHolder != null) {
			Object rtn = sessionInvalidTypeHolder.get(sessionId);
			if (rtn != null) {
				return (String) rtn;
			}
		}
		return SESSION_INVALID_UNKNOWN;
	}
	
	public static void setGroupId(Integer groupId) {
		tl_groupId.set(groupId);
	}
	
	public static Integer getGroupId() {
		return (Integer) (tl_groupId.get());
	}
}
