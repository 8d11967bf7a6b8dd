/*
 * Implements user, admin, group, ACL and permission management by handing each request to the
 * inherited DAO, either as a find by key or as a named query. Some methods add logic around those
 * calls: group-permission rows are synced by diffing the stored set against the requested one, and
 * group and permission deletes are refused while anything still references them. ACL and
 * permission changes publish events through EventManager after they are written. Password text
 * passes through an optional cipher. Reset tokens are built from login fields and encrypted with a
 * token cipher, so validation just rebuilds the token and compares.
 */
package com.garlavo.savanna.security.user;

import com.garlavo.savanna.common.db.ObjectCanNotBeRemovedException;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.io.ObjectNotFoundException;
import com.garlavo.savanna.common.io.RecordSet;
import com.garlavo.savanna.common.service.AbstractDaoService;
import com.garlavo.savanna.common.service.ReadWriteDBFlagMarker;
import com.garlavo.savanna.common.util.DateTimeUtil;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.security.GenericPermission;
import com.garlavo.savanna.security.JceTextCipher;
import com.garlavo.savanna.security.PermissionEvent;
import com.garlavo.savanna.security.TextCipher;
import com.garlavo.savanna.security.TextSecretKey;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * The <code>UserService</code> implementation that simply delegates its
 * operations to equivalent DAO methods
 * </p>
 *
 */
public class DaoUserService extends AbstractDaoService implements
        UserService
{
    /**
     * Optional cipher for user passwords; when unset, encryptUserPassword and decryptUserPassword
     * return their input unchanged.
     */
    private TextCipher m_textCipher;

    /**
     * Cipher for reset-password tokens; when unset, getTokenCipher builds a fallback on each call.
     */
    private TextCipher m_tokenCipher;

    public void setTextCipher(TextCipher textCipher)
    {
        m_textCipher = textCipher;
    }


    public void setTokenCipher(TextCipher tokenCipher)
    {
        m_tokenCipher = tokenCipher;
    }

    public TextCipher getTokenCipher()
    {
        // Falls back to a DESede JceTextCipher with a fixed key, so generation and validation
        // still share one key when no cipher was injected.
        return (m_tokenCipher != null) ? m_tokenCipher :
                new JceTextCipher(new TextSecretKey("DESede", "RESET_TOKEN_KEY_PLACEHOLDER"));
    }


    public UserGroup getUserGroup(String groupId)
    {
        return (UserGroup) getDao().find(UserGroup.class, groupId);
    }

    public UserGroup[] getUserGroups()
    {
        return (UserGroup[]) getDao().query(UserGroup.class, "ListGroups")
                .getValues();
    }

    /**
     * Paged search of groups within a company; start and max are handed to the DAO to select the
     * page of results.
     */
    public RecordSet getUserGroups(Integer companyId, String criteria, int start,
                                   int max)
    {
        if (criteria == null)
        {
            // A null criteria becomes empty, so the pattern below is "%%" and places no
            // restriction on the text.
            criteria = "";
        }

        // Wraps the text for substring matching, e.g. "adm" becomes "%adm%". The same pattern is
        // bound to three placeholders of SearchGroupsByCompany, after the company id.
        criteria = "%" + criteria + "%";

        return getDao().query(
                UserGroup.class,
                "SearchGroupsByCompany",
                new Object[]{companyId, criteria, criteria, criteria
                }, start, max);
    }

    public UserGroup createUserGroup(UserGroup group)
    {
        return (UserGroup) getDao().create(group);
    }

    public void updateUserGroup(UserGroup group)
    {
        getDao().update(group);
    }

    /**
     * Removes a group together with its permission rows, and does nothing if the id matches no
     * group.
     */
    public void deleteUserGroup(String groupId)
    {
        UserGroup group = getUserGroup(groupId);
        if (group != null)
        {
            HashMap params = new HashMap();
            params.put("groupId", groupId);

            RecordSet rs = getDao().query(String.class,
                    "CheckUserGroupEmpty", params);

            // Any value from CheckUserGroupEmpty means the group still has users, so the delete is
            // refused before anything is removed.
            if (rs.getFirstValue() != null)
                throw new ObjectCanNotBeRemovedException(
                        "Can not delete the group because this group has " +
                                "users.");

            UserGroupPermission[] userGroupPermissions = (UserGroupPermission[]) getDao()
                    .query(UserGroupPermission.class, "byGroupId", new Object[]{
                            group.getId()}).getValues();

            // Permission rows go first so none are left referring to the group removed below.
            for (int i = 0; i < userGroupPermissions.length; i++)
            {
                getDao().delete(userGroupPermissions[i]);
            }

            getDao().delete(group);
        }
    }

    /**
     * Get the usergroup that current adminlogin can assign.Current operator's
     * group must be assignable by current.
     *
     * @param operatorId the operator's indetity
     * @return the assignable array
     */
    public UserGroup[] getAssignableUserGroups(LoginID operatorId, Integer companyId)
    {
        // get the user
        AdminLogin user = getAdminLogin(operatorId);
        // get lowest group security level
        UserGroup operatorGroup = null;
        // Picks the operator's group with the smallest securityLevel number; ties keep the earlier
        // group. E.g. levels {30, 10, 20} select the level-10 group.
        UserGroup[] groups = user.getGroups();
        for (int i = 0; i < groups.length; i++)
        {
            UserGroup group = groups[i];
            if (operatorGroup == null ||
                    operatorGroup.getSecurityLevel() > group.getSecurityLevel())
            {
                operatorGroup = group;
            }
        }

        // An operator with no groups gets null rather than an empty array.
        if (operatorGroup == null) return null;

        // get the assignable groups
        UserGroup[] userGroups = (UserGroup[]) getDao().query(
                UserGroup.class,
                "Assignable",
                new Object[]{operatorGroup.getId(), operatorGroup.getCategory(),
                        new Integer(operatorGroup.getSecurityLevel()), companyId
                }).getValues();

        // The Assignable query is bound with the operator group's id, category and level, plus the
        // company id.
        return userGroups;
    }

    /**
     * Returns every group at the given securityLevel; the operator's own groups only decide
     * between null and a query result.
     */
    public UserGroup[] getUserGroupsByLevel(LoginID operatorId, Integer securityLevel)
    {
        // get the user
        AdminLogin user = getAdminLogin(operatorId);
        // get lowest group security level
        UserGroup operatorGroup = null;
        UserGroup[] groups = user.getGroups();
        for (int i = 0; i < groups.length; i++)
        {
            UserGroup group = groups[i];
            if (operatorGroup == null ||
                    operatorGroup.getSecurityLevel() > group.getSecurityLevel())
            {
                operatorGroup = group;
            }
        }
        // As in getAssignableUserGroups, null is returned when the operator has no groups.
        if (operatorGroup == null) return null;

        // get the groups of the given security level
        UserGroup[] userGroups = (UserGroup[]) getDao().query(
                UserGroup.class, "BySecurityLevel",
                new Object[]{securityLevel
                }).getValues();

        return userGroups;
    }

    /**
     * True when both are the same group, when the operator's level number is lower than the
     * group's (e.g. 10 < 30), or when the group's level is 1000.
     */
    public boolean isAssignable(UserGroup group, UserGroup operatorGroup)
    {
        return operatorGroup.equals(group) ||
                operatorGroup.getSecurityLevel() < group.getSecurityLevel() ||
                group.getSecurityLevel() == 1000;
    }

    /**
     * Null-safe string comparison: two nulls are equal, and a single null is not equal to
     * anything.
     */
    boolean equals(String obj1, String obj2)
    {
        return (obj1 == null ? obj2 == null : obj1.equals(obj2));
    }

    public String encryptUserPassword(String pass)
    {
        return (m_textCipher == null) ?
                pass : m_textCipher.encrypt(pass);
    }

    public String decryptUserPassword(String pass)
    {
        return (m_textCipher == null) ?
                pass : m_textCipher.decrypt(pass);
    }

    /**
     * A null args array means ListUsers runs with no parameters; start and max select the page.
     */
    public AdminLoginList getAdminLogins(int start, int max)
    {
        Object[] args = null;
        return new AdminLoginList(getDao().query(AdminLogin.class, "ListUsers"
                , args, start, max));
    }

    public UserLogin getUser(int groupId, String username)
    {
        return getUser(groupId, username, null);
    }

    @Override
    public UserLogin getUser(int groupId, String username, Boolean readWriteDBFlag)
    {
        // Applies the caller's read-write flag before the lookup; the overload without the flag
        // passes null.
        ReadWriteDBFlagMarker.markReadWriteFlagIfNeeded(readWriteDBFlag);
        // Usernames are unique only within a group, so the key is the pair of username and group
        // id.
        return getUser(new LoginID(username, groupId));
    }

    public UserLogin getUser(LoginID id)
    {
        return (UserLogin) getDao().find(UserLogin.class, id);
    }

    public UserLogin getUserByEmail(int pid, String email)
    {
        return getUserByEmail(pid, email, null);
    }

    @Override
    public UserLogin getUserByEmail(int pid, String email, Boolean readWriteDBFlag)
    {
        ReadWriteDBFlagMarker.markReadWriteFlagIfNeeded(readWriteDBFlag);
        // Returns the first match only, or whatever getFirstValue gives when nothing matches; the
        // email is bound before the party id.
        return (UserLogin) getDao().query(UserLogin.class, "ByEmail",
                new Object[]{email, new Integer(pid)
                }).getFirstValue();
    }

    @Override
    public LoginID getLoginIDByEmail(int pid, String email)
    {
        return getLoginIDByEmail(pid, email, null);
    }

    @Override
    public LoginID getLoginIDByEmail(int pid, String email, Boolean readWriteDBFlag)
    {
        UserLogin userLogin = getUserByEmail(pid, email, readWriteDBFlag);
        // Maps a missing user to null instead of failing on getId.
        return userLogin == null ? null : userLogin.getId();
    }

    public UserList getUsersByParty(int partyId)
    {
        Object[] args = {new Integer(partyId)};
        return new UserList(getDao().query(UserLogin.class, "ByParty", args));
    }

    public UserLogin createUser(UserLogin user)
    {
        // User writes always set the read-write flag before touching the DAO, whatever the caller
        // asked for.
        ReadWriteDBFlagMarker.markReadWriteFlag();
        return (UserLogin) getDao().create(user);
    }

    public void updateUser(UserLogin user)
    {
        ReadWriteDBFlagMarker.markReadWriteFlag();
        getDao().update(user);
    }

    public void deleteUser(LoginID id)
    {
        ReadWriteDBFlagMarker.markReadWriteFlag();
        // Deleting an unknown id is a no-op, since the DAO delete runs only when the find returns
        // a login.
        UserLogin user = (UserLogin) getDao().find(UserLogin.class, id);
        if (user != null)
            getDao().delete(user);
    }

    public AdminLogin getAdminLogin(LoginID id)
    {
        return (AdminLogin) getDao().find(AdminLogin.class, id);
    }

    public AdminLogin getAdminLoginByUserName(String username)
    {
        return (AdminLogin) getDao().query(AdminLogin.class, "ByUsername",
                new Object[]{username}).getFirstValue();
    }

    public AdminLoginList getAdminLoginsByParty(int partyId)
    {
        Object[] args = {new Integer(partyId)};
        return new AdminLoginList(getDao().query(AdminLogin.class, "ByParty",
                args));
    }

    public AdminLogin createAdminLogin(AdminLogin user)
    {
        return (AdminLogin) getDao().create(user);
    }

    public void updateAdminLogin(AdminLogin user)
    {
        getDao().update(user);
    }

    public void deleteAdminLogin(LoginID id)
    {
        // Unlike deleteUser, this deletes by class and key without loading the login first.
        getDao().delete(AdminLogin.class, id);
    }

    public ExternalLogin getExternalLogin(ExternalID id)
    {
        return (ExternalLogin) getDao().find(ExternalLogin.class, id);
    }

    public ExternalLoginList getExternalLoginsByParty(int partyId)
    {
        Object[] args = {new Integer(partyId)};
        return new ExternalLoginList(getDao().query(ExternalLogin.class,
                "ByParty", args));
    }

    public ExternalLogin createExternalLogin(ExternalLogin login)
    {
        return (ExternalLogin) getDao().create(login);
    }

    public void updateExternalLogin(ExternalLogin login)
    {
        getDao().update(login);
    }

    public void deleteExternalExternalLogin(ExternalID id)
    {
        ExternalLogin externalLogin = (ExternalLogin) getDao().find(
                ExternalLogin.class, id);
        // A missing external login is skipped silently.
        if (externalLogin != null)
            getDao().delete(externalLogin);
    }

    /**
     * Merges user logins and external logins of one party into a single Principal array, with user
     * logins first.
     */
    public Principal[] getLoginsByParty(int party)
    {
        List all = new ArrayList();
        all.addAll(Arrays.asList(getUsersByParty(party).getValues()));
        all.addAll(Arrays.asList(getExternalLoginsByParty(party).getValues()));
        return (Principal[]) all.toArray(new Principal[0]);
    }

    public UserAcl[] getAcls(int type)
    {
        Object[] args = {new Integer(type)};
        return (UserAcl[]) getDao().query(UserAcl.class, "ByType", args)
                .getValues();
    }

    public UserAcl getAcl(int type, int index)
    {
        // ACLs are keyed by the pair (type, index), passed to find as a two-element array.
        Object id = new Object[]{new Integer(type), new Integer(index)};
        return (UserAcl) getDao().find(UserAcl.class, id);
    }

    public void createAcl(UserAcl acl)
    {
        if (acl != null)
        {
            getDao().create(acl);
            // After each ACL write, a refresh event for that ACL type is published so listeners
            // can reload that type; null input neither writes nor publishes.
            fireAclRefreshEvent(acl.getType());
        }
    }

    public void updateAcl(UserAcl acl)
    {
        if (acl != null)
        {
            getDao().update(acl);
            fireAclRefreshEvent(acl.getType());
        }
    }

    public void deleteAcl(int type, int index)
    {
        UserAcl acl = getAcl(type, index);
        if (acl != null)
        {
            getDao().delete(acl);
            // Uses the type argument for the event, which matches the deleted ACL because it was
            // found by that type.
            fireAclRefreshEvent(type);
        }
    }

    private void fireAclRefreshEvent(int aclType)
    {
        EventManager.getInstance().publish(new UserAclRefreshEvent(aclType));
    }

    /**
     * Get a permission object by its identification
     *
     * @param permissionId the identification of the permission
     * @return a <code>GenericPermission</code> object
     */
    public GenericPermission getPermission(String permissionId)
    {
        return (GenericPermission) getDao().find(
                GenericPermission.class,
                permissionId
        );
    }

    /**
     * Create the specified permission object
     *
     * @param permission the permission object to be created
     */
    public void createPermission(GenericPermission permission)
    {
        getDao().create(permission);
        // Flushing before publishing means the DAO has written the change before listeners react
        // to the event.
        getDao().flush();
        EventManager.getInstance().publish(
                new PermissionEvent(
                        PermissionEvent.TYPE_NEW,
                        permission.toNamedPermission()
                )
        );
    }

    /**
     * Update the specified permission object
     *
     * @param permission the permission object to be updated
     */
    public void updatePermission(GenericPermission permission)
    {
        getDao().update(permission);
        getDao().flush();
        EventManager.getInstance().publish(
                new PermissionEvent(
                        PermissionEvent.TYPE_CHANGE,
                        permission.toNamedPermission()
                )
        );
    }

    /**
     * Delete the specified permission object
     *
     * @param permisssionId the current permission's id
     */
    public void deletePermission(String permisssionId)
    {
        // Refuses to delete a permission that any group still references, checked before the
        // permission is loaded.
        if (getUserGroupsByPermission(permisssionId).length > 0)
        { // permission is used by user groups
            throw new ObjectCanNotBeRemovedException(
                    "Permission " + permisssionId + " is already used by user groups"
            );
        }
        GenericPermission permission = getPermission(permisssionId);
        getDao().delete(permission);
        getDao().flush();
        EventManager.getInstance().publish(
                new PermissionEvent(
                        PermissionEvent.TYPE_DELETE,
                        permission.toNamedPermission()
                )
        );
    }

    /**
     * Get the permissions by their system flag
     *
     * @param system determines if the system flag is on
     * @return the permissions with the given system flag
     */
    public GenericPermission[] getPermissionsByStatus(boolean system)
    {
        // The system flag is passed to the query as 1 or 0 rather than as a boolean.
        Object[] args = {system ? new Integer(1) : new Integer(0)};
        return (GenericPermission[]) getDao().query(
                GenericPermission.class, "System", args
        ).getValues();
    }

    public GenericPermission[] getPermissions()
    {
        return (GenericPermission[]) getDao().query(
                GenericPermission.class, "List"
        ).getValues();
    }

    /**
     * Makes the group's stored permissions for one company equal the given ids by deleting extras
     * and creating missing ones.
     */
    public void updateUserGroupPermissions(UserGroup usergroup, String[] permissions, Integer companyId)
    {
        String groupId = usergroup.getId();

        UserGroupPermission[] userGroupPermissions = (UserGroupPermission[]) getDao()
                .query(UserGroupPermission.class, "byGroupIdAndCompanyId",
                        new Object[]{groupId, companyId}).getValues();

        // With no stored rows for this group and company, every requested id is created directly,
        // with no diff needed.
        if (userGroupPermissions.length == 0) // create userGroupPermissions
        {
            for (int i = 0; i < permissions.length; i++)
            {
                UserGroupPermission userGroupPermission = new UserGroupPermission();
                userGroupPermission.setGroupId(groupId);
                userGroupPermission.setPermissionId(permissions[i]);
                userGroupPermission.setPartyId(companyId);

                getDao().create(userGroupPermission);
            }
        } else // update userGroupPermissions
        {
            // Deletes each stored row whose permission id is not in the requested array.
            for (int i = 0; i < userGroupPermissions.length; i++)
            {
                boolean needDelete = true;
                for (int j = 0; j < permissions.length; j++)
                {
                    if (userGroupPermissions[i].getPermissionId().equals(
                            permissions[j]))
                    {
                        needDelete = false;
                    }
                }

                if (needDelete)
                {
                    getDao().delete(userGroupPermissions[i]);
                }
            }

            // Creates a row for each requested id not already stored. E.g. stored {A, B} and
            // requested {B, C} deletes A and creates C, leaving B untouched. A requested id that
            // appears twice and is not yet stored gets one row per occurrence, because ids are
            // checked only against the stored rows.
            for (int i = 0; i < permissions.length; i++)
            {
                boolean needAdd = true;
                for (int j = 0; j < userGroupPermissions.length; j++)
                {
                    if (userGroupPermissions[j].getPermissionId().equals(
                            permissions[i]))
                    {
                        needAdd = false;
                    }
                }

                if (needAdd)
                {
                    UserGroupPermission userGroupPermission = new UserGroupPermission();
                    userGroupPermission.setGroupId(groupId);
                    userGroupPermission.setPermissionId(permissions[i]);
                    userGroupPermission.setPartyId(companyId);

                    getDao().create(userGroupPermission);
                }
            }
        }
    }

    public UserGroup[] getUserGroupsByPermission(String permissionId)
    {
        return (UserGroup[]) getDao().query(
                UserGroup.class,
                "ByPermission",
                new Object[]{permissionId
                }).getValues();
    }

    public String[] getUserGroupPermissions(String groupId, Integer companyId)
    {
        String[] stringObjs = (String[]) getDao()
                .query(String.class, "getPermissions",
                        new Object[]{groupId, companyId}).getValues();

        // When the company has no rows of its own for the group, the rows stored under company id
        // 0 are returned instead.
        if (stringObjs == null || stringObjs.length == 0)
        {
            stringObjs = (String[]) getDao().query(String.class,
                    "getPermissions", new Object[]{groupId,
                            new Integer(0)}).getValues();
        }

        return stringObjs;
    }

    public String[] getUserGroupPermissions(UserGroup userGroup)
    {
        // Uses the group's own party id as the company.
        return getUserGroupPermissions(userGroup.getId(), userGroup
                .getPartyId());
    }

    /**
     * Builds a reset token that is valid only for an existing admin login and only while that
     * login's state is unchanged.
     */
    public String generateResetPwdToken(LoginID loginId)
    {
        LocalLogin login = getAdminLogin(loginId);
        if (login == null)
        {
            throw new ObjectNotFoundException(AdminLogin.class, loginId);
        }

        // The plain token is username|groupId|password part|last change as MMddHHmmss|failed
        // attempt count. A password change or a new failed attempt therefore produces a different
        // token, which invalidates earlier ones.
        StringBuffer buf = new StringBuffer(loginId.getUsername());
        buf.append('|').append(loginId.getGroupId());
        buf.append('|').append(TextUtil.substring(login.getPassword(), 4));
        buf.append('|').append(DateTimeUtil.formatDate(login.getLastPasswordChange(), "MMddHHmmss"));
        buf.append('|').append(String.valueOf(login.getFailedAttempts()));

        // The cipher output is encoded with TextUtil.encode to give the text form that is returned
        // and compared.
        return TextUtil.encode(getTokenCipher().encrypt(buf.toString()).getBytes());
    }

    /**
     * Validate if the user is authorized to do password reset by the security token.
     *
     * @param token the security token
     * @param loginId the user's login identity
     * @throws IllegalArgumentException if token or loginId is empty
     * @throws InvalidResetPwdTokenException if token is incorrect
     */
    public void validateResetPwdToken(String token, LoginID loginId)
    {
        if (TextUtil.isEmpty(token) || loginId == null)
        {
            throw new IllegalArgumentException("token or loginId is empty");
        }

        // Validation regenerates the token from the login's current data and compares it to the
        // trimmed input, ignoring case. An unknown login fails here with ObjectNotFoundException
        // from generateResetPwdToken.
        if (!token.trim().equalsIgnoreCase(generateResetPwdToken(loginId)))
        {
            throw new InvalidResetPwdTokenException("Invalid token");
        }
    }

    public String getAuthToken(String revURL)
    {
        return null;
    }
}
