/*
 * Tests the example's security services against its Hibernate-backed beans: user and group
 * lookups, password reset tokens, the user policy, authentication tokens, permission loading in an
 * authentication service, and the KMS-keyed cipher. The bean manager is started once for the
 * class. Each test runs inside a transaction that @Before begins and @After commits, with a
 * rollback in finally and a Hibernate close-session event published afterwards.
 */
package com.garlavo.savanna.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.db.DBSource;
import com.garlavo.savanna.common.db.ObjectCanNotBeRemovedException;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.session.SessionContext;
import com.garlavo.savanna.common.session.SessionUtil;
import com.garlavo.savanna.common.util.DateTimeUtil;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.security.token.AuthToken;
import com.garlavo.savanna.security.token.AuthTokenService;
import com.garlavo.savanna.security.user.AdminLogin;
import com.garlavo.savanna.security.user.ExternalID;
import com.garlavo.savanna.security.user.ExternalLogin;
import com.garlavo.savanna.security.user.InvalidResetPwdTokenException;
import com.garlavo.savanna.security.user.LoginID;
import com.garlavo.savanna.security.user.UserLogin;
import com.garlavo.savanna.security.user.UserPolicy;
import com.garlavo.savanna.security.user.UserService;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.support.hibernate.HibernateSessionEvent;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.security.auth.login.LoginException;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security jobs on the example's beans and users (WEB-INF/beans.xml, security-data.sql).
 */
public class SecurityExampleTest
{
    /**
     * Shared by all tests and closed once, after the last one.
     */
    private static BeanManager m_bm;
    private UserService m_users;
    /**
     * Holds what TransactionUtil.begin or commit last returned, for the matching commit and
     * rollback.
     */
    private boolean m_txn;

    @BeforeClass
    public static void start()
    {
        m_bm = HibernateExampleTest.startExample();
    }

    @AfterClass
    public static void stop()
    {
        ((SpringBeanManager) m_bm).close();
    }

    @Before
    public void begin()
    {
        // Set again before each test, so that lookups through BeanManagerFactory inside the
        // services find this class's bean manager.
        BeanManagerFactory.setBeanManager(m_bm);
        m_users = (UserService) m_bm.getBean("userService");
        m_txn = TransactionUtil.begin();
    }

    @After
    public void end()
    {
        try
        {
            // The result of commit replaces m_txn, so the rollback in finally sees the state after
            // the commit.
            m_txn = TransactionUtil.commit(m_txn);
        }
        finally
        {
            TransactionUtil.rollback(m_txn);
            // Published whether or not the commit succeeded.
            EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
        }
    }

    @Test
    public void userServiceGroupsLoginsAclsAndResetTokens()
    {
        LoginID adminId = new LoginID("admin", 1);
        AdminLogin admin = m_users.getAdminLogin(adminId);
        // The stored password is kept encrypted, and decryptUserPassword recovers the plain text.
        assertEquals("Admin-2024", m_users.decryptUserPassword(admin.getPassword()));
        assertEquals("ADMIN", admin.getGroups()[0].getId());
        assertArrayEquals(new String[] {"report.view", "user.admin"}, m_users.getUserGroupPermissions(admin.getGroups()[0]));
        assertEquals(2, m_users.getAssignableUserGroups(adminId, new Integer(0)).length);
        assertEquals(new LoginID("ann", 1), m_users.getLoginIDByEmail(1, "ann@example.com"));
        // The logins of one party come back with the user login first and the external login
        // second.
        Principal[] logins = m_users.getLoginsByParty(200);
        assertTrue(logins[0] instanceof UserLogin && logins[1] instanceof ExternalLogin);
        assertEquals(new Integer(200), m_users.getExternalLogin(new ExternalID("uid=ann,ou=people", "LDAP", 1)).getPartyId());
        assertEquals(1, m_users.getAdminLogins(0, 10).getTotalCount());
        assertEquals("/admin/*", m_users.getAcls(2)[0].getPath());
        try
        {
            // A group that still has a member cannot be deleted, and the exception leaves the
            // group in place.
            m_users.deleteUserGroup("ADMIN");
            fail("admin is in the group");
        }
        catch (ObjectCanNotBeRemovedException ex)
        {
            assertNotNull(m_users.getUserGroup("ADMIN"));
        }

        // The token stays valid while the login is unchanged.
        String token = m_users.generateResetPwdToken(adminId);
        m_users.validateResetPwdToken(token, adminId);
        // Changing only the failed-attempt count is enough to invalidate the token.
        admin.setFailedAttempts(1);
        try
        {
            m_users.validateResetPwdToken(token, adminId);
            fail("the token is not valid once the login changed");
        }
        catch (InvalidResetPwdTokenException ex)
        {
            // Puts the counter back before the commit in @After.
            admin.setFailedAttempts(0);
        }
    }

    /**
     * Builds a login that carries only the fields the policy checks below; the name and party stay
     * fixed.
     */
    private static UserLogin login(int failed, Date from, Date thru, Date passwordChange)
    {
        UserLogin login = new UserLogin(new LoginID("x", 1), null, null, null);
        login.setFailedAttempts(failed);
        login.setDateFrom(from);
        login.setDateThru(thru);
        login.setLastPasswordChange(passwordChange);
        return login;
    }

    @Test
    public void userPolicyWindowLockExpiryAndPasswordRule()
    {
        UserPolicy policy = (UserPolicy) m_bm.getBean("userPolicy");
        Date now = new Date();
        // The active window: a start in the past with no end is active; an end in the past, or a
        // start in the future, is not.
        assertTrue(policy.isActive(login(0, DateTimeUtil.dateAddDays(now, -1), null, null)));
        assertFalse(policy.isActive(login(0, null, DateTimeUtil.dateAddDays(now, -1), null)));
        assertFalse(policy.isActive(login(0, DateTimeUtil.dateAddDays(now, 1), null, null)));
        // Two failures are below the lock and still need a reset; three lock the login and need
        // none.
        assertFalse(policy.isLocked(login(2, null, null, null)));
        assertTrue(policy.isNeedResetFailAttempts(login(2, null, null, null)));
        assertTrue(policy.isLocked(login(3, null, null, null)));
        assertFalse(policy.isNeedResetFailAttempts(login(3, null, null, null)));
        // 89 days since the last password change is within the limit and 91 is past it, so expiry
        // falls between the two.
        assertFalse(policy.isPasswordExpired(login(0, null, null, DateTimeUtil.dateAddDays(now, -89))));
        assertTrue(policy.isPasswordExpired(login(0, null, null, DateTimeUtil.dateAddDays(now, -91))));
        // Eight characters with digits pass. Seven characters fail even though they hold a digit,
        // and eight letters fail without one.
        assertTrue(policy.isPasswordValid(null, "secret12"));
        assertFalse(policy.isPasswordValid(null, "secret1"));
        assertFalse(policy.isPasswordValid(null, "secretes"));
    }

    @Test
    public void authTokensCreatedListedFoundByLoginAndExpired()
    {
        AuthTokenService tokens = (AuthTokenService) m_bm.getBean("authTokenService");
        Date now = new Date();
        // The older token has no end date. The latest one ends now, so by the time of the checks
        // it has expired.
        AuthToken older = tokens.createAuthToken(new AuthToken(null, "admin", 1, DateTimeUtil.dateAddDays(now, -2), null));
        AuthToken latest = tokens.createAuthToken(new AuthToken(null, "admin", 1, DateTimeUtil.dateAddDays(now, -1), now));
        // Generated tokens are 32 characters long.
        assertEquals(32, latest.getToken().length());
        // At least two, since other tokens may already be stored.
        assertTrue(tokens.getAuthTokens(0, 10).getTotalCount() >= 2);
        // Lookup by user name returns the latest token of that login.
        AuthToken found = tokens.getAuthTokenByUsername("admin", 1);
        assertEquals(latest.getToken(), found.getToken());
        assertTrue(found.isExpired());
        assertFalse(older.isExpired());
        // Both tokens are deleted so that repeated runs start without them; a lookup afterwards
        // gives null.
        tokens.deleteAuthToken(older.getToken());
        tokens.deleteAuthToken(latest.getToken());
        assertEquals(null, tokens.getAuthToken(latest.getToken()));
    }

    /** Minimal: its concrete subclass, support.acegi.AcegiAuthenticationService, is another issue's. */
    static class TestAuthenticationService extends AbstractAuthenticationService
    {
        /**
         * Builds a context from an AdminLogin and the permissions that getPermissions returns,
         * then makes it current. The other methods are stubs.
         */
        public SecurityContext authenticate(String loginName, String password, int groupId, Map context)
            throws LoginException
        {
            SecurityContext sc = new BasicSecurityContext(new AdminLogin(loginName, groupId), getPermissions());
            setCurrentSecurityContext(sc);
            return sc;
        }

        public SecurityContext authenticate(int partyId, int groupId, Map context)
        {
            return null;
        }

        public SecurityContext authenticateExternal(String userName, String directoryName, int groupId, Map context)
        {
            return null;
        }

        public void logout()
        {
        }

        public void logout(String sessionId)
        {
        }

        public void refreshSecurityContext(Principal principal)
        {
        }
    }

    @Test
    public void authenticationServicePermissionsFromUserServiceAndEventsAndSessionContext() throws Throwable
    {
        // Commits the transaction from @Before before the service is initialised with the
        // transaction manager. A new transaction is begun before the permission changes.
        m_txn = TransactionUtil.commit(m_txn);
        TestAuthenticationService auth = new TestAuthenticationService();
        auth.setUserTransaction((UserTransaction) m_bm.getBean("transactionManager"));
        auth.setUserService(m_users);
        // With loading switched on, beanInitialize loads the permissions that getPermission then
        // serves.
        auth.setLoadPermissions(true);
        auth.beanInitialize();
        // As a listener, the service sees permissions created and deleted later, as the next
        // checks show.
        EventManager.getInstance().addListener(auth);
        assertEquals(new NamedPermission("user.admin"), auth.getPermission("user.admin"));
        assertTrue(auth.getPermission("user.admin").implies(new NamedPermission("user.admin")));

        m_txn = TransactionUtil.begin();
        m_users.createPermission(new GenericPermission("test.perm", "a test", 0));
        assertNotNull(auth.getPermission("test.perm"));
        m_users.deletePermission("test.perm");
        try
        {
            auth.getPermission("test.perm");
            fail("removed");
        }
        catch (NoSuchElementException ex)
        {
            // With the test permission gone, two remain.
            assertEquals(2, auth.getPermissions().length);
        }

        final Map attributes = new HashMap();
        // getAttribute reads the map. Every other call is taken as a put of its first two
        // arguments, which covers setAttribute.
        SessionUtil.setSession((SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {SessionContext.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method m, Object[] args)
                {
                    return m.getName().equals("getAttribute") ? attributes.get(args[0])
                        : attributes.put(args[0], args[1]);
                }
            }));
        try
        {
            SecurityContext sc = auth.authenticate("admin", "Admin-2024", 1, null);
            // The context ends up both in the session under SESSION_KEY and as the current
            // context.
            assertSame(sc, attributes.get(SecurityContext.SESSION_KEY));
            assertSame(sc, auth.getCurrentSecurityContext());
        }
        finally
        {
            // Clears the stub session so that it does not reach other tests.
            SessionUtil.setSession(null);
        }
    }

    @Test
    public void kmsCipherKeysFromTheKmsAndAWrongKeyCheckIsRefused() throws Exception
    {
        TextCipher kms = (TextCipher) m_bm.getBean("kmsTextCipher");
        assertEquals("4111", kms.decrypt(kms.encrypt("4111")));
        // The KMS cipher's output equals that of a DESede JceTextCipher on the example passphrase,
        // so both are keyed the same way.
        assertEquals(new JceTextCipher(new TextSecretKey("DESede", "example user key")).encrypt("4111"), kms.encrypt("4111"));

        DataSource kmsDb = (DataSource) m_bm.getBean("kmsDataSource");
        DBSource dbSource = (DBSource) m_bm.getBean("dbSource");
        // A wrong check value for the key makes the KmsTextCipher constructor refuse it.
        HibernateExampleTest.sql(m_bm, "insert into PARTY_ATTRIBUTE values (1, 'CC_KEY_CHECK', 'not the check value')");
        try
        {
            new KmsTextCipher(kmsDb, dbSource, "DESede", KmsTextCipher.CC_KEY);
            fail("wrong check value");
        }
        catch (RuntimeException ex)
        {
            // The constructor wraps the check failure in a RuntimeException, whose cause names the
            // attribute.
            assertEquals("fail in check attribute:CC_KEY_CHECK", ex.getCause().getMessage());
        }
        finally
        {
            // Deleting the row in finally keeps the wrong value from reaching other tests.
            HibernateExampleTest.sql(m_bm, "delete from PARTY_ATTRIBUTE where ROLE_ID = 'CC_KEY_CHECK'");
        }
    }
}
