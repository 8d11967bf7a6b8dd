/*
 * Starts Jetty on the loopback address with the example web app and checks its textCipher service
 * four ways. The WSDL is fetched and called through AxisRunner. A JAX-RPC proxy is built from that
 * WSDL. WADL and XSD text is generated for REST. The server and its URL are static, created once
 * before the tests and stopped after all of them. The last test adds a service definition to the
 * shared service manager, so it stays registered for later code in the same JVM.
 */
package com.garlavo.savanna.support.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.common.service.ServiceMethod;
import com.garlavo.savanna.common.service.ServiceParam;
import com.garlavo.savanna.security.TextCipher;
import com.garlavo.savanna.support.j2ee.JaxRpcServiceFactory;
import com.garlavo.savanna.support.spring.SpringBeanManager;
import com.garlavo.savanna.support.ws.RestServiceSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Scanner;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example web app in Jetty: its service textCipher (exported in
 * example/webapp/WEB-INF/beans.xml) published by Axis, called over SOAP, and
 * described for REST.
 */
public class AxisServicesTest
{
    /**
     * This namespace is used for the JAX-RPC lookup and for the XML instances checked against the
     * generated schema.
     */
    private static final String NS = "http://www.garlavo.com/savanna/security";
    private static Server s_server;
    private static String s_url;

    @BeforeClass
    public static void startExample() throws Exception
    {
        s_server = new Server();
        // No port is set, so the OS picks a free one; getLocalPort reads it back once the server
        // has started.
        ServerConnector connector = new ServerConnector(s_server);
        connector.setHost("127.0.0.1");
        s_server.addConnector(connector);
        // The path resolves from the module folder. The context root "/" makes the endpoint
        // /services/textCipher.
        s_server.setHandler(new WebAppContext("../example/webapp", "/"));
        s_server.start();
        s_url = "http://127.0.0.1:" + connector.getLocalPort() + "/services/textCipher";
    }

    @AfterClass
    public static void stopExample() throws Exception
    {
        s_server.stop();
    }

    @Test
    public void publishesWsdlAndAxisRunnerCallsTheBean() throws Exception
    {
        InputStream is = new URL(s_url + "?wsdl").openStream();
        // The delimiter "\A" matches only at the start of input, so next() returns the whole
        // stream as one token.
        String wsdl = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
        is.close();
        assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"encrypt\">"));
        assertTrue(wsdl, wsdl.contains("<element name=\"text\" type=\"xsd:string\"/>"));
        assertTrue(wsdl, wsdl.contains("<wsdlsoap:address location=\"" + s_url + "\"/>"));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is swapped to capture what AxisRunner prints, then restored in finally
        // even if main throws.
        System.setOut(new PrintStream(buf, true));
        try
        {
            AxisRunner.main(new String[] {s_url, "encrypt", "hello world"});
        }
        finally
        {
            System.setOut(out);
        }
        // Splitting on whitespace gives "Results:" then the ciphertext, so this assumes the
        // ciphertext contains no whitespace.
        String[] lines = buf.toString().trim().split("\\s+");
        assertEquals(buf.toString(), "Results:", lines[0]);
        // The text is decrypted with the textCipher from the service manager in the test's JVM, so
        // the check passes only if that cipher undoes the remote encryption.
        TextCipher cipher = (TextCipher) com.garlavo.savanna.common.service.ServiceManagerFactory.getServiceManager().getService("textCipher");
        assertEquals("hello world", cipher.decrypt(lines[1]));
    }

    @Test
    public void jaxRpcProxyCallsTheEndpoint() throws Exception
    {
        JaxRpcServiceFactory factory = new JaxRpcServiceFactory();
        factory.setWsdlUrl(new URL(s_url + "?wsdl"));
        factory.setNamespace(NS);
        factory.setServiceName("textCipher");
        factory.setServiceInterface(TextCipher.class);
        TextCipher cipher = (TextCipher) factory.getObject();
        // Non-ASCII text checks that the characters survive the SOAP round trip in both
        // directions.
        assertEquals("Grüße", cipher.decrypt(cipher.encrypt("Grüße")));

        // a WSDL whose service and port have different names: the call goes to the port
        InputStream is = new URL(s_url + "?wsdl").openStream();
        String wsdl = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
        is.close();
        File f = File.createTempFile("textCipher", ".wsdl");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // Only the service element is renamed and the port keeps its name. The factory, given the
        // new service name, must still find the port.
        w.write(wsdl.replace("<wsdl:service name=\"textCipher\">", "<wsdl:service name=\"TextCipherService\">"));
        w.close();
        factory = new JaxRpcServiceFactory();
        factory.setWsdlUrl(f.toURI().toURL());
        factory.setNamespace(NS);
        factory.setServiceName("TextCipherService");
        factory.setServiceInterface(TextCipher.class);
        cipher = (TextCipher) factory.getObject();
        assertEquals("hello", cipher.decrypt(cipher.encrypt("hello")));
    }

    @Test
    public void describesTheServiceForRest() throws Exception
    {
        String wadl = RestServiceSupport.generateWADL("http://127.0.0.1/rest", "/rest/textCipher", "textCipher");
        assertTrue(wadl, wadl.contains("<ns2:include href=\"textCipher_schema.xsd\"/>"));
        assertTrue(wadl, wadl.contains("<ns2:method name=\"GET\" id=\"decrypt\">"));
        assertTrue(wadl, wadl.contains("type=\"xs:string\" style=\"query\" name=\"text\"/>"));
        assertTrue(wadl, wadl.contains("element=\"nlrs:stringResponse\""));

        // the generated XSD and the two it includes make one schema, with the WADL's elements
        File dir = File.createTempFile("rest", "");
        // The temp file is deleted and a folder made in its place, which gives a uniquely named
        // folder.
        dir.delete();
        dir.mkdir();
        // The main schema includes the other two by these names, so all three must sit in the same
        // folder to resolve.
        String[] names = {"textCipher_schema.xsd", "textCipher_schema_primative.xsd", "textCipher_schema_base.xsd"};
        for (int n = 0; n < names.length; n++)
        {
            File f = new File(dir, names[n]);
            f.deleteOnExit();
            FileWriter w = new FileWriter(f);
            w.write(RestServiceSupport.generateXsd("http://127.0.0.1/rest", "/rest", names[n]));
            w.close();
        }
        dir.deleteOnExit();
        Validator v = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(dir, names[0])).newValidator();
        // Both instances must validate against the combined schema. The fault's faultCode child is
        // unqualified.
        v.validate(new StreamSource(new StringReader("<stringResponse xmlns=\"" + NS + "\">x</stringResponse>")));
        v.validate(new StreamSource(new StringReader("<r:fault xmlns:r=\"" + NS + "\"><faultCode>E</faultCode></r:fault>")));
    }

    @Test
    public void describesArraysOfComplexTypesOnce() throws Exception
    {
        ServiceParam locales = new ServiceParam();
        locales.setName("locales");
        // The JVM binary name of Locale[], so both the argument and the return type are Locale
        // arrays.
        locales.setType("[Ljava.util.Locale;");
        ServiceParam ret = new ServiceParam();
        ret.setType("[Ljava.util.Locale;");
        ServiceMethod m = new ServiceMethod();
        m.setName("sort");
        m.setArguments(new ServiceParam[] {locales});
        m.setReturnType(ret);
        m.setArgumentMeaningful(true);
        m.setRestMethodName("POST");
        ServiceDefinition sd = new ServiceDefinition();
        sd.setName("localeSorter");
        sd.setNamespace(NS);
        sd.setExport(true);
        sd.setMethods(new ServiceMethod[] {m});
        ((SpringBeanManager) ServiceManagerFactory.getServiceManager()).addServiceDefinition(sd);

        // Built after the definition above is added, so the generated schema covers localeSorter's
        // Locale arrays in both argument and return.
        String xsd = RestServiceSupport.generateXsd("http://127.0.0.1/rest", "/rest", "localeSorter_schema.xsd");
        String type = "<complexType name=\"arrayOfLocale\">";
        // Equal first and last positions mean the complex type appears at most once; if it were
        // absent both would be -1, so the element check below also matters.
        assertEquals(xsd, xsd.indexOf(type), xsd.lastIndexOf(type));
        assertTrue(xsd, xsd.contains("<element name=\"arrayOfLocale\" type=\"nlrs:arrayOfLocale\"/>"));
    }
}
