package com.garlavo.savanna.security;

import com.garlavo.savanna.common.bean.BeanInitializable;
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

public abstract class AbstractAuthenticationService
        implements AuthenticationService, PermissionEventListener, BeanInitializable
{
    /**
     * 许可权资源
     */
    private Map m_permissions = Collections.synchronizedMap(new HashMap());
    private UserTransaction utx;
    private UserService userService;
    private Logger log = Logger.getInstance(getClass());

    public void setUserTransaction(UserTransaction userTransaction)
    {
        utx = userTransaction;
    }

    public void setUserService(UserService userService)
    {
        this.userService = userService;
    }

    public void beanInitialize() throws Throwable
    {
        if (getPermissions().length > 0)
        {
            log.info("Use bean defined permissions");
            return;
        }

        if (userService == null)
            throw new IllegalStateException("UserService not defined");

        if (utx == null)
            throw new IllegalStateException("No UserTransaction configured!");

        utx.begin();
        try
        {
            GenericPermission[] permissions = userService.getPermissions();
            NamedPermission[] named = new NamedPermission[permissions.length];
            for (int i = 0; i < permissions.length; i++)
                named[i] = permissions[i].toNamedPermission();
            setPermissions(named);
            utx.commit();
        }
        catch (Exception e)
        {
            utx.rollback();
            log.error("Failed to initialize permissions");
            log.error(e);
        }
    }

    /**
     * 获得当前 SecurityContext
     */
    public SecurityContext getCurrentSecurityContext()
    {
        return (SecurityContext) SessionUtil.get("SAVANNA_SECURITY_CONTEXT");
    }

    /**
     * 设置当前 SecurityContext
     */
    protected void setCurrentSecurityContext(SecurityContext context)
    {
        SessionUtil.set("SAVANNA_SECURITY_CONTEXT", context);
    }

    /**
     * 设置系统当前所有的许可权
     */
    public void setPermissions(Permission[] permissions)
    {
        synchronized (m_permissions)
        {
            m_permissions.clear();
            if (permissions != null)
            {
                for (int n = 0; n < permissions.length; n++)
                    m_permissions.put(permissions[n].getName(), permissions[n]);
            }
        }
    }

    /**
     * 获得系统当前所有的许可权
     */
    public Permission[] getPermissions()
    {
        synchronized (m_permissions)
        {
            Collection c = m_permissions.values();
            return (Permission[]) c.toArray(new NamedPermission[c.size()]);
        }
    }

    public Permission getPermission(String id)
    {
        Permission permission = null;
        synchronized (m_permissions)
        {
            permission = (Permission) m_permissions.get(id);
        }
        if (permission == null) throw new NoSuchElementException(id);
        return permission;
    }

    public void permissionChanged(PermissionEvent event)
    {
        Permission permission = (Permission) event.getSource();
        synchronized (m_permissions)
        {
            if (event.getType() == PermissionEvent.TYPE_NEW)
            {
                m_permissions.put(permission.getName(), permission);
                log.info("Added permission: " + permission);
            }
            else
            {
                if (event.getType() == PermissionEvent.TYPE_DELETE)
                {
                    m_permissions.remove(permission.getName());
                    log.info("Removed permission: " + permission);
                }
                else if (event.getType() == PermissionEvent.TYPE_CHANGE)
                {
                    Permission old = getPermission(permission.getName());
                    if (old != null)
                    {
                        m_permissions.put(permission.getName(), permission);
                        log.info("Updated permission: " + permission);
                    }
                }
            }
        }
    }
}
