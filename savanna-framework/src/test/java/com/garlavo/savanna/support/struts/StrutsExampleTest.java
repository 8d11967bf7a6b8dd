package com.garlavo.savanna.support.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Struts module of the example web app (example/webapp, WEB-INF/struts-config.xml) in Jetty.
 */
public class StrutsExampleTest
{
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // The web app path is relative to the working directory, so the tests run from the module
        // directory.
        server.setHandler(new WebAppContext("../example/webapp", "/"));
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    private static String get(String path) throws Exception
    {
        InputStream is = new URL(base + path).openStream();
        try
        {
            // "\\A" makes the whole body one token; CR is removed so the expected texts can use
            // "\n" only.
            return new Scanner(is, "UTF-8").useDelimiter("\\A").next().replace("\r", "");
        }
        finally
        {
            is.close();
        }
    }

    /** BeanActionServlet, BeanMessageFactory: the module and both its bundles named by the StrutsConfig beans */
    @Test
    public void moduleAndMessagesFromBeans() throws Exception
    {
        assertTrue(get("/messages.do").startsWith("name is required.\nann is already taken.\n"));
    }

    /** the visits stored by actions that throw are rolled back, in both modules */
    @Test
    public void actionsRunInTransactions() throws Exception
    {
        // Visit count before the failing actions; if their visits were not rolled back, dan's
        // visit would show more than one added.
        int visits = Integer.parseInt(get("/visit.do?name=ann").trim().substring("visits: ".length()));
        get("/fail.do?name=bob");
        get("/plain/fail.do?name=cid");
        assertEquals("visits: " + (visits + 1) + "\n", get("/visit.do?name=dan"));
    }

    /** PageExceptionHandler: the exception's message stored, the forward path expanded from the request */
    @Test
    public void exceptionForwardedToExpandedPath() throws Exception
    {
        // The default module's forward path adds the java parameter from the request; the plain
        // module's does not.
        assertEquals("name: bob is already taken.\nquery: name=bob&java=" + System.getProperty("java.specification.version")
            + "\n", get("/fail.do?name=bob"));
        assertEquals("name: cid is already taken.\nquery: name=cid\n", get("/plain/fail.do?name=cid"));
        // a value with an ampersand stays one parameter
        assertEquals("name: a&b is already taken.\nquery: name=a%26b&java=" + System.getProperty("java.specification.version")
            + "\n", get("/fail.do?name=a%26b"));
        // the key is found in the second bundle
        assertEquals("bob is already taken.", new ValidateException("validate.duplicate", "name", "bob").getMessage());
        // a key that no bundle holds is the message
        assertEquals("no.such.key", new ValidateException("no.such.key", "name", "bob").getMessage());
    }

    /** the rules of the validator files of the beans; when valid, the tiles definition of the beans */
    @Test
    public void validatorRules() throws Exception
    {
        // Matching passwords, a list of valid addresses and a card number valid for MASTERCARD
        // pass every rule.
        assertTrue(get("/register.do?password=a&password2=a&emails=a@x.com,b@y.com&cardType=MASTERCARD"
            + "&cardNumber=5500000000000004").contains("registered"));
        // a blank card number is left to the required rule, which this form does not have
        assertTrue(get("/register.do?password=a&password2=a&emails=a@x.com&cardType=MASTERCARD&cardNumber=").contains("registered"));
        // The query line of the page is removed; the three errors come in this order.
        assertEquals("password2: Password confirmation does not match the password.\n"
            + "emails: E-mails is not a list of e-mail addresses.\n"
            + "cardNumber: Card number is not a valid credit card number.\n",
            get("/register.do?password=a&password2=b&emails=a@x.com,b@&cardType=AMEX&cardNumber=4111111111111111")
                .replaceAll("query: .*\n", ""));
    }

    @Test
    public void listsActionPathsOfAllModules() throws Exception
    {
        String actions = get("/actions.do");
        // Paths of the plain module carry the module prefix; joining the prefix and path must not
        // give a double slash.
        assertTrue(actions, actions.startsWith("/messages\n") && actions.contains("\n/plain/fail\n"));
        assertFalse(actions.contains("//"));
    }
}
