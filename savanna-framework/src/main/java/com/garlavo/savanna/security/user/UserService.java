package com.garlavo.savanna.security.user;

import com.garlavo.savanna.common.io.RecordSet;
import com.garlavo.savanna.security.GenericPermission;

import java.security.Principal;

/**
 * Administration of user groups, logins (local, admin and external), ACLs
 * and permissions. A <code>readWriteDBFlag</code> of true reads from the
 * read-write database.
 */
public interface UserService {
	UserGroup getUserGroup(String groupId);

	UserGroup[] getUserGroups();

	/**
	 * A page of the groups of a company whose id, name or description
	 * contains the criteria.
	 */
	RecordSet getUserGroups(Integer companyId, String criteria, int start, int max);

	UserGroup createUserGroup(UserGroup group);

	void updateUserGroup(UserGroup group);

	void deleteUserGroup(String groupId);

	UserGroup[] getAssignableUserGroups(LoginID operatorId, Integer companyId);

	UserGroup[] getUserGroupsByLevel(LoginID operatorId, Integer securityLevel);

	String encryptUserPassword(String pass);

	String decryptUserPassword(String pass);

	UserLogin getUser(int groupId, String username);

	UserLogin getUser(int groupId, String username, Boolean readWriteDBFlag);

	UserLogin getUser(LoginID id);

	UserLogin getUserByEmail(int pid, String email);

	UserLogin getUserByEmail(int pid, String email, Boolean readWriteDBFlag);

	LoginID getLoginIDByEmail(int pid, String email);

	LoginID getLoginIDByEmail(int pid, String email, Boolean readWriteDBFlag);

	UserList getUsersByParty(int partyId);

	UserLogin createUser(UserLogin user);

	void updateUser(UserLogin user);

	void deleteUser(LoginID id);

	AdminLoginList getAdminLogins(int start, int max);

	AdminLogin getAdminLogin(LoginID id);

	AdminLogin getAdminLoginByUserName(String username);

	AdminLoginList getAdminLoginsByParty(int partyId);

	AdminLogin createAdminLogin(AdminLogin user);

	void updateAdminLogin(AdminLogin user);

	void deleteAdminLogin(LoginID id);

	ExternalLogin getExternalLogin(ExternalID id);

	ExternalLoginList getExternalLoginsByParty(int partyId);

	ExternalLogin createExternalLogin(ExternalLogin login);

	void updateExternalLogin(ExternalLogin login);

	void deleteExternalExternalLogin(ExternalID id);

	/**
	 * @return the user and external logins of the party
	 */
	Principal[] getLoginsByParty(int party);

	UserAcl[] getAcls(int type);

	/**
	 * An entry is found by type and index, the same pair UserAcl.equals compares.
	 */
	UserAcl getAcl(int type, int index);

	void createAcl(UserAcl acl);

	void updateAcl(UserAcl acl);

	/**
	 * Removes the entry at that type and index; holders of a type's entries learn of changes
	 * through UserAclRefreshEvent.
	 */
	void deleteAcl(int type, int index);

	GenericPermission getPermission(String permissionId);

	void createPermission(GenericPermission permission);

	void updatePermission(GenericPermission permission);

	void deletePermission(String permissionId);

	GenericPermission[] getPermissionsByStatus(boolean system);

	GenericPermission[] getPermissions();

	/**
	 * Company 0 stores the default that getUserGroupPermissions falls back to for companies with
	 * none of their own.
	 */
	void updateUserGroupPermissions(UserGroup usergroup, String[] permissions, Integer companyId);

	UserGroup[] getUserGroupsByPermission(String permissionId);

	/**
	 * @return the permissions of the group for the company, else those for
	 *         company 0
	 */
	String[] getUserGroupPermissions(String groupId, Integer companyId);

	String[] getUserGroupPermissions(UserGroup userGroup);

	String generateResetPwdToken(LoginID loginId);

	/**
	 * @throws InvalidResetPwdTokenException if the token is not the login's
	 */
	void validateResetPwdToken(String token, LoginID loginId);
}
