package com.garlavo.savanna.support.acegi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.security.user.UserService;
import com.garlavo.savanna.support.struts.StrutsUrlScanner;
import com.garlavo.savanna.support.web.UrlScanner;
import com.garlavo.savanna.support.web.UrlSecurityFilter;
import com.garlavo.savanna.support.web.WebApp;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.acegisecurity.concurrent.SessionRegistry;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Acegi security and the web filters of the example web app (example/webapp: web.xml, beans.xml) in Jetty, on
 * the example's users (WEB-INF/security-data.sql).
 */
public class AcegiExampleTest
{
    private static Server server;
    /**
     * Assigned by the connector at start, since no port is set.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new WebAppContext("../example/webapp", "/"));
        server.start();
        port = connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    /** a browser: its address (127.0.0.x), User-Agent and session cookie */
    private static class Client
    {
        /**
         * The local address the socket binds to, so the server sees requests coming from it.
         */
        String from;
        String agent;
        /**
         * The JSESSIONID value, null until the server sets one; a test may copy it to another
         * client.
         */
        String session;

        Client(String from, String agent)
        {
            this.from = from;
            this.agent = agent;
        }

        /** the response (status line, headers, body) to a GET; keeps the session cookie it is given */
        String get(String path) throws Exception
        {
            Socket s = new Socket();
            try
            {
                // Port 0 lets the system pick the local port.
                s.bind(new InetSocketAddress(from, 0));
                s.connect(new InetSocketAddress("127.0.0.1", port));
                OutputStream out = s.getOutputStream();
                // HTTP/1.0 makes the server close the connection after the response, which lets
                // the read below reach the end of the stream. The SSO cookie goes with every
                // request that has a session.
                out.write(("GET " + path + " HTTP/1.0\r\nUser-Agent: " + agent + "\r\n"
                    + (session == null ? "" : "Cookie: JSESSIONID=" + session + "; SSO=t\r\n") + "\r\n").getBytes("UTF-8"));
                out.flush();
                // The \A delimiter makes next() return the whole stream. Removing \r leaves lines
                // split by \n, so the headers end at the first \n\n.
                String response = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next().replace("\r", "");
                // [^;]+ needs at least one character, so a deleting cookie such as JSESSIONID=;
                // does not match and the old session is kept.
                Matcher m = Pattern.compile("\nSet-Cookie: JSESSIONID=([^;]+)").matcher(response);
                if (m.find())
                    session = m.group(1);
                return response;
            }
            finally
            {
                s.close();
            }
        }

        String body(String path) throws Exception
        {
            String response = get(path);
            // Returns the text after the first blank line. If there is none, indexOf gives -1 and
            // the whole response except its first character is returned.
            return response.substring(response.indexOf("\n\n") + 2);
        }
    }

    private static String location(String response)
    {
        // Keeps only the path and query after the host and port, stopping at a ;jsessionid
        // parameter. When there is no Location header it returns the whole response, so a failed
        // comparison shows what came back.
        Matcher m = Pattern.compile("\nLocation: http://127.0.0.1:\\d+([^\n;]*)").matcher(response);
        return m.find() ? m.group(1) : response;
    }

    private static int count(String sql) throws Exception
    {
        // Reads through the web app's own data source, so the counts see what its requests
        // committed.
        Connection conn = ((DataSource) BeanManagerFactory.getBeanManager().getBean("jdbcDataSource")).getConnection();
        try
        {
            // Only the first column of the first row is read.
            ResultSet rs = conn.createStatement().executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            conn.close();
        }
    }

    private static void sql(String sql) throws Exception
    {
        HibernateExampleTest.sql(BeanManagerFactory.getBeanManager(), sql);
    }

    /** DaoUserDetailsService: failed attempts counted, reset by a login, a locked or expired login refused */
    @Test
    public void userLoginsCountedLockedAndExpired() throws Exception
    {
        Client c = new Client("127.0.0.1", "A");
        String attempts = "select FAILED_ATTEMPTS from USER_LOGIN where USERNAME = 'ann'";
        try
        {
            // The login action answers "refused: " followed by the exception, or "name
            // [permissions]" on success.
            assertEquals("refused: javax.security.auth.login.FailedLoginException: Wrong password for ann\n",
                c.body("/login.do?user=ann&password=wrong"));
            // A wrong password counts one failed attempt; a right one resets the counter to 0.
            assertEquals(1, count(attempts));
            assertEquals("ann []\n", c.body("/login.do?user=ann&password=Ann-2024"));
            assertEquals(0, count(attempts));
            // Three failed attempts lock the login, even with the right password.
            sql("update USER_LOGIN set FAILED_ATTEMPTS = 3 where USERNAME = 'ann'");
            assertTrue(c.body("/login.do?user=ann&password=Ann-2024").startsWith(
                "refused: com.garlavo.savanna.security.AccountLockedException: Account ann is locked"));
            // A DATE_THRU in the past expires the login.
            sql("update USER_LOGIN set FAILED_ATTEMPTS = 0, DATE_THRU = DATE '2020-01-01' where USERNAME = 'ann'");
            assertTrue(c.body("/login.do?user=ann&password=Ann-2024").startsWith(
                "refused: javax.security.auth.login.AccountExpiredException: Account ann has expired"));
            assertTrue(c.body("/login.do?user=bob&password=x").startsWith(
                "refused: com.garlavo.savanna.security.AccountNotFoundException: Unknown user bob"));
        }
        finally
        {
            // Restores the row so that other tests and reruns see a usable login.
            sql("update USER_LOGIN set FAILED_ATTEMPTS = 0, DATE_THRU = null where USERNAME = 'ann'");
        }
    }

    /**
     * DaoAdminUserDetailsService: the login's and its groups' permissions, failures counted and reset;
     * SSOAcegiAuthenticationService on DaoExternalUserDetailsService: a known and an unknown external login
     */
    @Test
    public void adminAndSingleSignOnLogins() throws Exception
    {
        Client c = new Client("127.0.0.1", "A");
        String attempts = "select FAILED_ATTEMPTS from ADMIN_LOGIN where USERNAME = 'admin'";
        // Admin logins count failures in ADMIN_LOGIN in the same way.
        assertTrue(c.body("/login.do?type=admin&user=admin&password=x").startsWith("refused: javax.security.auth.login.FailedLoginException"));
        assertEquals(1, count(attempts));
        // The permissions come from the login and its groups, listed in this order.
        assertEquals("admin [report.export, report.view, user.admin]\n",
            c.body("/login.do?type=admin&user=admin&password=Admin-2024"));
        assertEquals(0, count(attempts));
        // The login stays in the session for the next request.
        assertEquals("admin [report.export, report.view, user.admin]\n", c.body("/admin/whoami.do"));

        // %7C decodes to |, so the id reads name|directory|number; a known entry logs in and an
        // unknown one is refused.
        assertEquals("uid=ann,ou=people|LDAP|1 []\n", c.body("/sso.do?id=uid=ann,ou=people%7CLDAP%7C1"));
        assertTrue(c.body("/sso.do?id=uid=bob%7CLDAP%7C1").startsWith(
            "refused: com.garlavo.savanna.security.AccountNotFoundException: Unknown user uid=bob|LDAP|1"));
    }

    /** SessionSecurityFilter: the session of a login used with another User-Agent or from another address */
    @Test
    public void sessionUsedByAnotherClientIsRefused() throws Exception
    {
        Client c = new Client("127.0.0.1", "A");
        assertEquals("ann []\n", c.body("/login.do?user=ann&password=Ann-2024"));
        // The owner of the session gets through.
        assertTrue(c.get("/messages.do").startsWith("HTTP/1.1 200"));
        Client other = new Client("127.0.0.1", "B");
        // Same session with another User-Agent: the request is redirected to /login.do?denied=true
        // and the session cookie is deleted (Max-Age=0).
        other.session = c.session;
        String response = other.get("/messages.do");
        assertEquals("/login.do?denied=true", location(response));
        assertTrue(response.contains("\nSet-Cookie: JSESSIONID=;") && response.contains("Max-Age=0"));
        // Same agent from another address: refused in the same way.
        other = new Client("127.0.0.2", "A");
        other.session = c.session;
        assertEquals("/login.do?denied=true", location(other.get("/messages.do")));
    }

    /** AcegiRedirectFilter, HttpRedirectFilter: login first, the saved request resumed after; access errors */
    @Test
    public void loginFirstThenTheSavedRequest() throws Exception
    {
        Client c = new Client("127.0.0.1", "A");
        // An anonymous request to an admin page is sent to log in, and the request is saved.
        assertEquals("/login.do", location(c.get("/admin/whoami.do?from=saved")));
        assertEquals("admin [report.export, report.view, user.admin]\n", c.body("/login.do?type=admin&user=admin&password=Admin-2024"));
        // After the login, the next admin request is redirected to the saved one, query included.
        assertEquals("/admin/whoami.do?from=saved", location(c.get("/admin/whoami.do")));
        assertEquals("admin [report.export, report.view, user.admin]\n", c.body("/admin/whoami.do?from=saved"));
        // the login stays in the session
        assertEquals("admin [report.export, report.view, user.admin]\n", c.body("/user/whoami.do"));
        assertEquals("admin [report.export, report.view, user.admin]\n", c.body("/admin/whoami.do"));

        Client ann = new Client("127.0.0.1", "A");
        assertEquals("ann []\n", ann.body("/login.do?user=ann&password=Ann-2024"));
        // The user login is authenticated but holds no permissions, so this page answers 403.
        assertTrue(ann.get("/user/whoami.do").startsWith("HTTP/1.1 403"));
    }

    /**
     * Concurrent session control (AcegiSessionIdentifierAware, sessionRegistry): a second login expires the first
     * session, sent to expiredUrl with its SSO cookie deleted; HttpSessionEventPublisher ends it in the registry
     */
    @Test
    public void secondLoginExpiresTheFirstSession() throws Exception
    {
        SessionRegistry registry = (SessionRegistry) BeanManagerFactory.getBeanManager().getBean("sessionRegistry");
        Client first = new Client("127.0.0.1", "A");
        Client second = new Client("127.0.0.1", "A");
        first.body("/login.do?type=admin&user=admin&password=Admin-2024");
        // The cookie value carries a suffix after '.' that the registry's session id lacks, so the
        // suffix is cut off.
        String firstId = first.session.substring(0, first.session.indexOf('.'));
        // Principals are registered as name|number.
        assertEquals("admin|1", registry.getSessionInformation(firstId).getPrincipal());
        second.body("/login.do?type=admin&user=admin&password=Admin-2024");
        // A second login of the same admin marks the first session expired.
        assertTrue(registry.getSessionInformation(firstId).isExpired());
        String response = first.get("/admin/whoami.do");
        assertEquals("/login.do?expired=true", location(response));
        // The expired session's next request goes to expiredUrl and its SSO cookie is deleted
        // (Max-Age=0). The session then ends and leaves the registry.
        assertTrue(response.contains("\nSet-Cookie: SSO=t;") && response.contains("Max-Age=0"));
        assertNull(registry.getSessionInformation(firstId));
        // The second session keeps its login.
        assertEquals("admin [report.export, report.view, user.admin]\n", second.body("/admin/whoami.do"));
    }

    /** HttpRedirectFilter without expiredUrl: the request of an expired session goes on without its login */
    @Test
    public void expiredSessionWithoutExpiredUrlLosesItsLogin() throws Exception
    {
        HttpRedirectFilter filter = (HttpRedirectFilter) BeanManagerFactory.getBeanManager().getBean("httpRedirectFilter");
        // Changes the shared filter bean; the finally block sets back the value the other tests
        // expect.
        filter.setExpiredUrl(null);
        try
        {
            Client first = new Client("127.0.0.1", "A");
            Client second = new Client("127.0.0.1", "A");
            first.body("/login.do?type=admin&user=admin&password=Admin-2024");
            second.body("/login.do?type=admin&user=admin&password=Admin-2024");
            // The expired session's request goes on without a login, so a protected page answers
            // 403.
            assertTrue(first.get("/user/whoami.do").startsWith("HTTP/1.1 403"));
        }
        finally
        {
            filter.setExpiredUrl("/login.do?expired=true");
        }
    }

    /**
     * UrlSecurityFilter: admin pages from listed addresses only; UrlRewriteFilter: an empty name becomes guest;
     * WebTransactionFilter: a transaction per request, rolled back when marked, the read-write flag cleared
     */
    @Test
    public void urlSecurityRewriteAndTransactionFilters() throws Exception
    {
        Client remote = new Client("127.0.0.2", "A");
        assertTrue(remote.get("/admin/whoami.do").startsWith("HTTP/1.1 403"));
        assertTrue(remote.get("/messages.do").startsWith("HTTP/1.1 200"));

        Client c = new Client("127.0.0.1", "A");
        // An empty name is rewritten to guest, as the echoed query shows.
        assertTrue(c.body("/fail.do?name=").startsWith("name: guest is already taken.\nquery: name=guest&"));

        sql("create table if not exists visit (name varchar(40))");
        // Clears rows left by earlier runs; the pattern txn% covers both names used below.
        sql("delete from visit where name like 'txn%'");
        for (int n = 0; n < 3; n++)
            assertEquals("transaction: 0, read-write: false\n", c.body("/txn/txn.do?name=txn"));
        c.body("/txn/txn.do?name=txnRolledBack&rollback=true");
        // The three plain requests committed their rows; the one marked with rollback=true left
        // none.
        assertEquals(3, count("select count(*) from visit where name = 'txn'"));
        assertEquals(0, count("select count(*) from visit where name = 'txnRolledBack'"));
    }

    /** a stub of a servlet interface: the methods named in answers give their value, the others are listed in calls */
    private static Object stub(Class type, final Map answers, final List calls)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                // A method that is answered, even with null, is not listed.
                if (!answers.containsKey(method.getName()))
                    calls.add(method.getName());
                // Methods with no answer return null.
                return answers.get(method.getName());
            }
        });
    }

    /** a request from an address to a path through a UrlSecurityFilter of these init-params: the calls made */
    private static String filter(final Map params, String path, String from) throws Exception
    {
        UrlSecurityFilter filter = new UrlSecurityFilter();
        // The filter reads its settings through init, from params.
        filter.init(new FilterConfig()
        {
            public String getInitParameter(String name)
            {
                return (String) params.get(name);
            }

            public String getFilterName()
            {
                return "UrlSecurityFilter";
            }

            public ServletContext getServletContext()
            {
                return null;
            }

            public Enumeration getInitParameterNames()
            {
                return Collections.enumeration(params.keySet());
            }
        });
        List calls = new ArrayList();
        Map request = new HashMap();
        request.put("getServletPath", path);
        request.put("getRemoteAddr", from);
        // Answered with null, so the filter may set request attributes without the call being
        // listed.
        request.put("setAttribute", null);
        filter.doFilter((ServletRequest) stub(HttpServletRequest.class, request, calls),
            (ServletResponse) stub(HttpServletResponse.class, Collections.emptyMap(), calls),
            (FilterChain) stub(FilterChain.class, Collections.emptyMap(), calls));
        // [doFilter] means the request was passed down the chain; [sendError] means it was
        // refused.
        return calls.toString();
    }

    /** UrlSecurityFilter: without a pathList only the addresses count; a list of paths may span lines */
    @Test
    public void urlSecurityFilterParameters() throws Exception
    {
        Map params = new HashMap();
        params.put("ipAddressList", "127.0.0.1");
        assertEquals("[doFilter]", filter(params, "/messages.do", "127.0.0.1"));
        assertEquals("[sendError]", filter(params, "/messages.do", "127.0.0.2"));

        params.put("pathList", "/admin/*,\n             /report/*,");
        params.put("include", "true");
        assertEquals("[doFilter]", filter(params, "/messages.do", "127.0.0.2"));
        assertEquals("[sendError]", filter(params, "/report/a.do", "127.0.0.2"));
    }

    /** UrlScanner: the URLs of web.xml and the web content not covered by an ACL entry or an open URL */
    @Test
    public void urlScannerReportsUncoveredUrls() throws Exception
    {
        BeanManager bm = BeanManagerFactory.getBeanManager();
        UrlScanner scanner = (UrlScanner) bm.getBean("urlScanner");
        // With failfast on, an uncovered URL turns the start-up event into an exception; this
        // first run passes with the configured open URLs.
        scanner.setFailfast(true);
        scanner.onApplicationEvent(ApplicationEvent.STARTUP);
        // With no open URLs, *.do is covered by nothing, and the cause's message ends with the
        // failed list.
        scanner.setOpenUrls(new ArrayList());
        try
        {
            scanner.onApplicationEvent(ApplicationEvent.STARTUP);
            fail("*.do is covered by no ACL");
        }
        catch (RuntimeException ex)
        {
            assertTrue(ex.getCause().getMessage(), ex.getCause().getMessage().endsWith("failed: [*.do]"));
        }
        finally
        {
            // Sets *.do back as the open URL and turns failfast off for the rest of the run.
            scanner.setOpenUrls(Collections.singletonList("*.do"));
            scanner.setFailfast(false);
        }
        // and the actions of Struts, once it has started (after the start-up of savanna)
        StrutsUrlScanner struts = new StrutsUrlScanner();
        struts.setUserService((UserService) bm.getBean("userService"));
        struts.setOpenUrls(Collections.singletonList("*.do"));
        struts.setFailfast(true);
        struts.onApplicationEvent(ApplicationEvent.STARTUP);
        // Struts action paths are listed without their .do extension.
        assertTrue(struts.getUrls(WebApp.getServletContext()).contains("/admin/whoami"));
    }
}
