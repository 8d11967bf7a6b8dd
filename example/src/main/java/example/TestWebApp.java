package example;

import com.garlavo.savanna.support.junit.TestUtil;
import com.garlavo.savanna.support.junit.TestWebServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;

/**
 * A test of the example web app, found and run by TestAll (README) with the savanna home example/junit/home: the web
 * server of the bean test.webServer (the example web app in Jetty) is started before its tests and stopped after
 * them; the tests have the properties of the bean test.webApp.
 */
public class TestWebApp extends TestCase
{
    private URL m_url;

    public static Test suite()
    {
        final TestWebServer server = (TestWebServer) TestUtil.getBean("test.webServer");
        return new TestSetup(TestUtil.getTestSuite("test.webApp"))
        {
            protected void setUp()
            {
                server.start(-1);
            }

            protected void tearDown()
            {
                server.stop();
            }
        };
    }

    public void setUrl(URL url)
    {
        m_url = url;
    }

    /**
     * The action visit.do stores a visit and answers the number of visits.
     */
    public void testVisit() throws Exception
    {
        URL visit = new URL(m_url, "visit.do?name=junit");
        BufferedReader r = new BufferedReader(new InputStreamReader(visit.openStream(), "UTF-8"));
        try
        {
            String line = r.readLine();
            assertTrue(line, line.startsWith("visits: "));
        }
        finally
        {
            r.close();
        }
    }
}
