package com.garlavo.savanna.support.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import junit.framework.TestResult;
import junit.textui.TestRunner;

import org.junit.Test;

/**
 * TestAll on a classpath folder with the example's test TestVisits, run with the example's test configuration
 * (example/junit/home) as its README command runs it.
 */
public class SupportJunitTest
{
    /**
     * TestAll finds TestVisits in a folder whose path has a space (encoded in its URLs); its suite starts the
     * example and runs its test once per TestDataSource, in a transaction rolled back by TxnAwareTest.
     */
    @Test
    public void testAllRunsTheTestsOfAFolder() throws Exception
    {
        // The space in the folder name must stay; it is what makes the folder's URLs encoded.
        File dir = new File("target/junit tests/example");
        dir.mkdirs();
        Files.copy(new File("target/classes/example/TestVisits.class").toPath(),
            new File(dir, "TestVisits.class").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // the classes come from the test's class loader; the classpath folders TestAll walks: that one only
        URL[] root = {dir.getParentFile().toURI().toURL()};
        // Classes still load through the parent loader; this loader only narrows which classpath
        // roots are listed.
        ClassLoader cl = new URLClassLoader(root, getClass().getClassLoader())
        {
            public Enumeration<URL> getResources(String name) throws IOException
            {
                // For the empty name only this loader's own URL is listed, so TestAll walks the
                // copied folder alone; every other name goes through the parent as usual.
                return name.length() == 0 ? findResources(name) : super.getResources(name);
            }
        };
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cl);
        // Relative to the module folder, the working directory the target/ paths above also rely
        // on.
        Config.setHomePath("../example/junit/home");
        Config.setConfigFile("Savanna.xml");
        try
        {
            TestResult result = TestRunner.run(TestAll.suite());
            assertEquals(1, result.runCount());
            assertTrue(result.wasSuccessful());
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(old);
            // Closing the bean manager the suite started keeps later tests from finding it through
            // BeanManagerFactory.
            if (BeanManagerFactory.getBeanManager() instanceof SpringBeanManager)
                ((SpringBeanManager) BeanManagerFactory.getBeanManager()).close();
        }
    }
}
