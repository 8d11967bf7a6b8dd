package com.garlavo.savanna.support.junit;

import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Assemble all TestCase classes with specified name pattern
 * into a TestSuite.
 */
public class TestAll {

    /**
     * Walks urlDir recursively and adds the URL of each matching class file to list. Paths that
     * are missing or unreadable are skipped.
     */
    private static void searchFiles(List list, URL urlDir) throws IOException {
        File file = new File(UrlUtil.decode(urlDir.getFile()));
        if(!file.exists() || !file.canRead()) return;
        
        if(file.isFile()) {
            if(isMatch(file.getName())) {
                list.add(file.toURI().toURL());
            }
            return;
        }

        if(file.isDirectory()) {
            File fileList[] = file.listFiles();
            for(int n = 0; n < fileList.length; n++) {
                searchFiles(list, fileList[n].toURI().toURL());
            }
        }
    }

    /**
     * "TestFoo.class" matches. "TestFoo$1.class" (an inner class) and "FooTest.class" do not.
     */
    private static boolean isMatch(String filename) {
        if(!filename.endsWith(".class")) return false;
        if(filename.indexOf("$") >= 0) return false;
        int k = filename.lastIndexOf("/");
        return filename.substring(k + 1).startsWith("Test");
    }

    private static void addTest(TestSuite suite, String filename) throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Turns a path relative to the root into a class name, e.g. "com/x/TestFoo" becomes
        // "com.x.TestFoo".
        filename = filename.replace('/', '.');
        
        Class cls = cl.loadClass(filename);
        
        // Classes named like tests that do not implement Test are skipped.
        if(Test.class.isAssignableFrom(cls)) {
            try {
	            Method m = cls.getDeclaredMethod("suite", null);
	            suite.addTest((Test)m.invoke(null, null));
	            
            } catch(Throwable th) {
            	// Any failure finding or calling a static no-arg suite(), including its absence,
            	// falls back to adding every test method of the class.
            	suite.addTestSuite(cls);
           
            }
        }
    }
    
    public static Test suite() throws Exception  {
    	Config.initialize();
        
        TestSuite suite = new TestSuite();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for(Enumeration e = cl.getResources(""); e.hasMoreElements(); ) {
            URL url = (URL)e.nextElement();
            
            if("jar".equals(url.getProtocol())) 
            	continue;

            // k is the length of the root path, used to cut it off each file path. For root
            // "/build/classes/" and file "/build/classes/com/x/TestFoo.class", substring(k, length
            // - 6) gives "com/x/TestFoo".
            int k = UrlUtil.decode(url.getFile()).length();
            List found = new ArrayList();
            
            searchFiles(found, url);
            for(int n = 0; n < found.size(); n++) {
                String filename = UrlUtil.decode(((URL)found.get(n)).getFile());
                
                addTest(suite, filename.substring(k, filename.length() - 6));
            }
        }
        return suite;
    }
        
    public static void main(String[] args) throws Exception {
        TestRunner.run(TestAll.suite());
    }
}
