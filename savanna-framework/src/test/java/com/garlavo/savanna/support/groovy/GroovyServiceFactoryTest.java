/*
 * Checks that a Groovy-backed bean picks up a change to its script file. The test writes a script
 * to a temporary file, puts that path in a system property, builds a bean manager from a classpath
 * beans file, and calls the hello bean. It then rewrites the script and polls until the bean
 * returns the new text or about five seconds pass. The fileMonitor bean is disposed in finally,
 * even when an assertion fails.
 */
package com.garlavo.savanna.support.groovy;

import static org.junit.Assert.assertEquals;

import com.garlavo.savanna.common.bean.SimpleBeanManager;
import com.garlavo.savanna.common.io.FileMonitor;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Test;

public class GroovyServiceFactoryTest
{
    /**
     * Overwrites the file with a Hello class whose call() returns the given text.
     */
    private static void write(File f, String text) throws Exception
    {
        FileWriter w = new FileWriter(f);
        w.write("class Hello implements java.util.concurrent.Callable { def call() { '" + text + "' } }");
        w.close();
    }

    @Test
    public void reloadsServiceAfterItsFileChanges() throws Exception
    {
        File f = File.createTempFile("Hello", ".groovy");
        f.deleteOnExit();
        write(f, "one");
        // Set before the bean manager is built, so it is in place when the beans are created.
        System.setProperty("savanna.test.groovy", f.getPath());
        SimpleBeanManager bm = new SimpleBeanManager(new String[] {getClass().getResource("/beans/groovy-beans.xml").toString()});
        try
        {
            assertEquals("one", ((Callable) bm.getBean("hello")).call());

            write(f, "two");
            // Moving the modification time forward two seconds makes the change visible even when
            // the rewrite lands in the same second as the first write.
            f.setLastModified(f.lastModified() + 2000);
            Object answer = "one";
            // At most 100 polls of 50 ms, about five seconds; the loop stops as soon as the answer
            // is no longer "one".
            for (int n = 0; n < 100 && "one".equals(answer); n++)
            {
                Thread.sleep(50);
                answer = ((Callable) bm.getBean("hello")).call();
            }
            assertEquals("two", answer);
        }
        finally
        {
            ((FileMonitor) bm.getBean("fileMonitor")).beanDispose();
        }
    }
}
