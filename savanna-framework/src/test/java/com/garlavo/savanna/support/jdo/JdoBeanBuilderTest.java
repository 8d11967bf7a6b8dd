/*
 * Generates JavaBean source from the token package's JDO metadata into a temporary folder and
 * checks where the doc comments go. It then compiles that source with the system compiler and
 * loads the class in a separate class loader to check the return types of its accessors.
 */
package com.garlavo.savanna.support.jdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JdoBeanBuilder on the JDO metadata of the auth tokens: the JavaBean source compiles.
 */
public class JdoBeanBuilderTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void generatesJavaBeansThatCompile() throws Exception
    {
        // TemporaryFolder deletes the folder after the test.
        File src = m_dir.newFolder("src");
        JdoBeanBuilder.generateJava(src.getPath(), "src/main/resources/com/garlavo/savanna/security/token/package.jdo");
        File java = new File(src, "com/garlavo/savanna/security/token/AuthToken.java");
        String text = new String(Files.readAllBytes(java.toPath()), "UTF-8");
        // the class comment has the class's javadoc, the field's goes to its accessors
        String classDoc = text.substring(text.indexOf("/**"), text.indexOf("public class"));
        assertTrue(classDoc, classDoc.contains("A token that logs an admin login"));
        assertFalse(classDoc, classDoc.contains("No expiry when null."));
        // Matches the exact layout: a line break, five spaces and "*" in front of the field's
        // text.
        assertTrue(text.contains("Gets the expiry date.\n     * No expiry when null."));

        File classes = m_dir.newFolder("classes");
        // run returns 0 on success; getSystemJavaCompiler returns null on a runtime without a
        // compiler.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), java.getPath()));
        // A null parent keeps the test classpath's own AuthToken out, so the freshly compiled
        // class is the one loaded.
        ClassLoader cl = new URLClassLoader(new URL[] {classes.toURI().toURL()}, null);
        Class bean = cl.loadClass("com.garlavo.savanna.security.token.AuthToken");
        assertEquals(int.class, bean.getMethod("getGroupId").getReturnType());
        assertEquals(java.util.Date.class, bean.getMethod("getDateThru").getReturnType());
        assertEquals(String.class, bean.getMethod("getToken").getReturnType());
    }
}
