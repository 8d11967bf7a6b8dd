package com.garlavo.savanna.support.junit;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.util.BeanUtil;
import com.garlavo.savanna.common.util.Config;

import java.util.Collection;
import java.util.Iterator;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Utility to get SAVANNA TestApp instance and 
 * helper to construct list of testcases based on
 * TestSuite instance.
 *  
 */
public class TestUtil {
    private TestUtil() {
    }

    public static void startupApp() {
        TestUtil.getTestApp().startup();
    }

    public static TestApp getTestApp() {
        return (TestApp) TestUtil.getBean("test.App"); 
    }

    public static Object getBean(String keyName) {
        return BeanManagerFactory.getBeanManager().getBean(keyName);
    }

    /**
     * Construct a suite and set bean property to all testcases.
     */
    public static TestSuite getTestSuite(String keyName) {
        // should be a Test whose class holds the test methods
        Test from = (Test) TestUtil.getBean(keyName); 

        // Builds one test per test method of the bean's class; each then gets the bean's
        // properties.
        TestSuite suite = new TestSuite(from.getClass());
        for(int n = 0; n < suite.countTestCases(); n++) {
            Test test = suite.testAt(n);

            // preserve old name
            String name = null;
            // Copying would overwrite the method name with the bean's own, so it is saved and
            // restored.
            if(test instanceof TestCase) {
                name = ((TestCase)test).getName();
                BeanUtil.copy(from, suite.testAt(n));
                ((TestCase)test).setName(name);
            } else {
                BeanUtil.copy(from, suite.testAt(n));
            }
        }
        return suite;
    }

    /**
     * Construct a new TestSuite instance where testcases are
     * appended against each datasources in sequence. Tests 
     * are for running testcase against different datasource.
     */
    public static TestSuite createTestsByDataSource(TestSuite from) {
    	// Loads config first; TestDataSource names are set from the test config file.
    	Config.initialize();

        TestSuite suite = new TestSuite(from.getName());

        String[] list = TestDataSource.list();
        // One child suite per data source; with no names the result is empty. Example: 2 names and
        // 3 tests give 6 runs.
        for(int k = 0; k < list.length; k++) {
            String ds = list[k];
            TestSuite tests = new TestSuite(ds);
            
            int count = from.countTestCases();
            for(int c = 0; c < count; c++) {
                Test test = from.testAt(c);

                // set bean properties except for 'name' property 
                // and datasource name
                if(test instanceof TestDataSourceAware) {
                    // Aware tests are recreated per data source so each keeps its own data source
                    // name; the cast requires them to be TestCases. Other tests are added as the
                    // same instance to every child suite.
                    String method = ((TestCase)test).getName();
                    test = TestSuite.createTest(test.getClass(), method);
                    BeanUtil.copy(from.testAt(c), test);
                    ((TestDataSourceAware)test).setDataSourceName(ds);
                }

                tests.addTest(test);
            }
            suite.addTest(tests);
        }

        return suite;
    }

    /**
     * Add testcases  defined by an array of method names 
     * to a testsuite.
     */
    public static TestSuite addTests(TestSuite suite, Class testClass, String[] methodName) {

        // Tests are added in array order; the same suite is returned.
        for(int i = 0; i < methodName.length; i++) {
            suite.addTest(TestSuite.createTest(testClass, methodName[i]));
        }
        return suite;
    }

    /**
     * Dump bean properties to stdout
     */
    public static void dump(String prefix, Object obj) {
        System.out.println(prefix + ":");
        
        if(obj == null) {
        	System.out.println("null");
        } else if(obj.getClass().isArray()) {
            Object[] os = (Object[])obj;
            for(int i = 0; i < os.length; i++) {
                System.out.println(BeanUtil.toString(os[i]));
            }
        } else if(obj instanceof Collection) {
            Iterator it = ((Collection)obj).iterator();
            while(it.hasNext()) {
                System.out.println(BeanUtil.toString(it.next()));
            }
        } else {
            System.out.println(BeanUtil.toString(obj));
        }
    }
}
