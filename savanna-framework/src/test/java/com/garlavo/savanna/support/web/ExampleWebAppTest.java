package com.garlavo.savanna.support.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.bean.TestBeans;
import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.security.TextCipher;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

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
        TestBeans.Listener listener = new TestBeans.Listener();
        EventManager.getInstance().addListener(listener);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new WebAppContext("../example/webapp", "/"));
        server.start();
        SpringBeanManager bm;
        try
        {
            assertTrue(listener.events.contains(ApplicationEvent.STARTUP));
            bm = (SpringBeanManager) BeanManagerFactory.getBeanManager();
            ServiceDefinition sd = ServiceManagerFactory.getServiceManager().getServiceDefinition("textCipher");
            assertEquals(TextCipher.class.getName(), sd.getPublicInterface());
            assertEquals(2, sd.getMethods().length);
            TextCipher cipher = (TextCipher) ServiceManagerFactory.getServiceManager().getService("textCipher");
            assertEquals("secret", cipher.decrypt(cipher.encrypt("secret")));

            URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            assertEquals(200, con.getResponseCode());
            InputStream is = con.getInputStream();
            assertTrue(new Scanner(is, "UTF-8").useDelimiter("\\A").next().contains("savanna example"));
            is.close();
            // WebFilter (storeRemoteIp) has put the client's address into a new session
            assertNotNull(con.getHeaderField("Set-Cookie"));
        }
        finally
        {
            server.stop();
        }
        assertTrue(listener.events.contains(ApplicationEvent.SHUTDOWN));
        assertFalse(bm.isActive());
    }
}
