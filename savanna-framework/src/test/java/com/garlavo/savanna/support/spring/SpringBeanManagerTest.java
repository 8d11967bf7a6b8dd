/*
 * Exercises SpringBeanManager built from the test bean file: it becomes the global bean and
 * service manager, runs lifecycle callbacks and factories, delivers events to listener beans,
 * proxies beans with restricted methods, and builds service definitions from Javadoc. Each test
 * gets a new manager from load, which close releases afterwards, so per-bean counters and recorded
 * events start over. The global EventManager and the static TestBeans.Check.ready flag outlive a
 * single test, so a test that changes the flag puts it back before it ends.
 */
package com.garlavo.savanna.support.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.bean.TestBeans;
import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.javadoc.JavadocManager;
import com.garlavo.savanna.common.javadoc.MethodJavadoc;
import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.common.service.ServiceMethod;
import com.garlavo.savanna.common.service.ServiceParam;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.security.PermissionEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SpringBeanManagerTest
{
    /**
     * The manager under test. It is rebuilt before each test and closed after it.
     */
    private SpringBeanManager m_bm;

    @Before
    public void load()
    {
        // getResource returns null when the bean file is not on the test classpath, so a missing
        // file fails here with a NullPointerException. The file's URL string is the only location
        // passed.
        m_bm = new SpringBeanManager(new String[] {getClass().getResource("/beans/spring-beans.xml").toString()});
    }

    @After
    public void close()
    {
        m_bm.close();
    }

    @Test
    public void loadsBeanFileWithCallbacksFactoriesAndAwareBeans()
    {
        // Building the manager is enough for BeanManagerFactory to hand it out; the test makes no
        // separate registration call.
        assertSame(m_bm, BeanManagerFactory.getBeanManager());
        TestBeans.Life life = (TestBeans.Life) m_bm.getBean("life");
        assertEquals("life", life.name);
        assertSame(m_bm, life.beanManager);
        // Exactly one init call shows that the init callback ran once during load.
        assertEquals(1, life.inits);
        // The product comes from a factory bean and is also reachable by its own bean name.
        assertEquals("made of wood", life.product);
        assertEquals("made of wood", m_bm.getBean("product"));

        // Publishing SHUTDOWN through the global EventManager, rather than calling close, is what
        // deactivates the manager and runs the dispose callback once.
        EventManager.getInstance().publish(ApplicationEvent.SHUTDOWN);
        assertFalse(m_bm.isActive());
        assertEquals(1, life.disposes);
    }

    @Test
    public void deliversEachEventToTheListenerThatTakesIt()
    {
        TestBeans.Listener listener = (TestBeans.Listener) m_bm.getBean("listener");
        PermissionEvent pe = new PermissionEvent(PermissionEvent.TYPE_NEW, new RuntimePermission("test"));
        // Clearing the static flag makes the failfast check reject STARTUP. The finally block
        // restores it, because the flag is static and would otherwise break later tests.
        TestBeans.Check.ready = false;
        try
        {
            EventManager.getInstance().publish(ApplicationEvent.STARTUP);
            fail("a failfast check stops the start");
        }
        catch (NestedRuntimeException ex)
        {
            // The check uses > 0 rather than >= 0, so "not ready" must appear after some leading
            // text of the wrapping exception's message.
            assertTrue(ex.getMessage().indexOf("not ready") > 0);
        }
        finally
        {
            TestBeans.Check.ready = true;
        }
        // The listener still recorded STARTUP even though a check threw during that publish.
        EventManager.getInstance().publish(pe);
        assertEquals(Arrays.asList(ApplicationEvent.STARTUP, pe), listener.events);
    }

    @Test
    public void proxiesBeansByNameWithMethodAccess()
    {
        TestBeans.Greeter hello = (TestBeans.Greeter) m_bm.getBean("hello");
        assertEquals("Hello Bo", hello.greet("Bo"));
        try
        {
            // The proxy rejects toString with UnsupportedOperationException, even though every
            // object has it; only the methods named for the bean are passed through.
            hello.toString();
            fail("only greet is let through");
        }
        catch (UnsupportedOperationException ex)
        {
        }
    }

    @Test
    public void servesServiceWithDefinitionFromJavadoc()
    {
        assertSame(m_bm, ServiceManagerFactory.getServiceManager());
        ServiceDefinition sd = ServiceManagerFactory.getServiceManager().getServiceDefinition("greeter");
        assertEquals(TestBeans.Greeter.class.getName(), sd.getPublicInterface());
        assertEquals("http://www.garlavo.com/savanna/common/bean", sd.getNamespace());
        assertEquals("Greets people.", sd.getDescription());
        // Exportability is decided per protocol: this service is exported for WS but not for REST.
        assertTrue(sd.isExportable("WS"));
        assertFalse(sd.isExportable("REST"));
        // The first method is taken to be greet, whose description and parameter name come from
        // its Javadoc.
        ServiceMethod m = sd.getMethods()[0];
        assertEquals("greet", m.getName());
        assertEquals("Says hello.", m.getDescription());
        ServiceParam arg = m.getArguments()[0];
        assertEquals("name", arg.getName());
        assertEquals("java.lang.String", arg.getType());
        assertFalse(arg.isNillable());
        assertEquals("java.lang.String", m.getReturnType().getType());

        TestBeans.Greeter greeter = (TestBeans.Greeter) ServiceManagerFactory.getServiceManager().getService("greeter");
        assertEquals("Hello Ann", greeter.greet("Ann"));
    }

    @Test
    public void findsMethodJavadoc() throws Exception
    {
        MethodJavadoc doc = JavadocManager.getInstance().getMethodDoc(TestBeans.Greeter.class.getMethod("greet", new Class[] {String.class}));
        assertEquals("Says hello.", doc.getDescription());
    }

    @Test
    public void describesTheOverloadsThatHaveTheDescribedParameters()
    {
        ServiceMethod[] methods = ServiceManagerFactory.getServiceManager().getServiceDefinition("appender").getMethods();
        // The appender service has three overloads. Those with one parameter get its documented
        // name, text; the others fall back to the positional name arg0.
        assertEquals(3, methods.length);
        for (int n = 0; n < methods.length; n++)
            assertEquals(methods[n].getArguments().length == 1 ? "text" : "arg0", methods[n].getArguments()[0].getName());
    }
}
