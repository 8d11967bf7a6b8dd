/*
 * Starts the example web app in an embedded Jetty server on a free local port and follows it from
 * start to stop. It checks the STARTUP event, the bean manager that startup registers, the
 * textCipher service, and an HTTP answer that passes through WebFilter and opens a session. It
 * then drives two WebFilter cases directly with a hand-made FilterConfig over the app's
 * ServletContext. After the server stops, it checks that SHUTDOWN was published and the manager is
 * inactive. The listener is added to the global EventManager before start so it can see STARTUP.
 */
package com.garlavo.savanna.support.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.bean.TestBeans;
import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.security.TextCipher;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The example web app (example/webapp) in Jetty, as the README starts it.
 */
public class ExampleWebAppTest
{
    @Test
    public void startsAnswersThroughWebFilterAndShutsDown() throws Exception
    {
        // Registered before server.start, because STARTUP is published while the web app starts.
        TestBeans.Listener listener = new TestBeans.Listener();
        EventManager.getInstance().addListener(listener);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // The relative path assumes the test runs from the framework module's folder; the app is
        // mounted at the root context.
        server.setHandler(new WebAppContext("../example/webapp", "/"));
        server.start();
        // Declared outside the try block so that, after the finally, the test can check the
        // manager went inactive when the server stopped.
        SpringBeanManager bm;
        try
        {
            assertTrue(listener.events.contains(ApplicationEvent.STARTUP));
            bm = (SpringBeanManager) BeanManagerFactory.getBeanManager();
            ServiceDefinition sd = ServiceManagerFactory.getServiceManager().getServiceDefinition("textCipher");
            assertEquals(TextCipher.class.getName(), sd.getPublicInterface());
            // The service definition lists two methods; encrypt and decrypt are used below.
            assertEquals(2, sd.getMethods().length);
            TextCipher cipher = (TextCipher) ServiceManagerFactory.getServiceManager().getService("textCipher");
            // A round trip through encrypt and decrypt must give back the original text.
            assertEquals("secret", cipher.decrypt(cipher.encrypt("secret")));

            // The connector was bound to a free port, so getLocalPort supplies the real one after
            // start.
            URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            assertEquals(200, con.getResponseCode());
            InputStream is = con.getInputStream();
            // The \A delimiter makes the scanner return the whole body as one token.
            assertTrue(new Scanner(is, "UTF-8").useDelimiter("\\A").next().contains("savanna example"));
            is.close();
            // WebFilter (storeRemoteIp) has put the client's address into a new session
            assertNotNull(con.getHeaderField("Set-Cookie"));

            // WebFilter: a filter of its chain that cannot be had stops it
            final ServletContext sc = WebApp.getServletContext();
            // The init parameters behind the fake FilterConfig. The map is cleared and reused for
            // the second filter.
            final Map params = new HashMap();
            FilterConfig config = new FilterConfig()
            {
                public String getFilterName() { return "test"; }
                public ServletContext getServletContext() { return sc; }
                public String getInitParameter(String name) { return (String) params.get(name); }
                public Enumeration getInitParameterNames() { return Collections.enumeration(params.keySet()); }
            };
            // A filterChain naming a filter that cannot be found makes init fail with
            // ServletException.
            params.put("filterChain", "noSuchFilter");
            try
            {
                new WebFilter().init(config);
                fail("a filter of the chain missing");
            }
            catch (ServletException ex)
            {
            }
            // with a waiting room, a request to a servlet mapped to all paths (empty servlet path) goes on
            params.clear();
            // The attribute is present only around init and removed afterwards, so the running
            // app's context is left as it was.
            sc.setAttribute("waitingRoom", Boolean.TRUE);
            WebFilter filter = new WebFilter();
            filter.init(config);
            sc.removeAttribute("waitingRoom");
            // The request proxy answers getServletPath with an empty string, as a servlet mapped
            // to all paths would see, and returns null for every other method.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        return "getServletPath".equals(method.getName()) ? "" : null;
                    }
                });
            // A one-element array lets the anonymous chain record that it was called.
            final boolean[] served = new boolean[1];
            // The response is null because this path never uses it.
            filter.doFilter(request, null, new FilterChain()
            {
                public void doFilter(ServletRequest req, ServletResponse res)
                {
                    served[0] = true;
                }
            });
            assertTrue(served[0]);
        }
        finally
        {
            // Stopping in finally shuts the server down even when an assertion fails, and it is
            // this stop that publishes SHUTDOWN.
            server.stop();
        }
        assertTrue(listener.events.contains(ApplicationEvent.SHUTDOWN));
        assertFalse(bm.isActive());
    }
}
