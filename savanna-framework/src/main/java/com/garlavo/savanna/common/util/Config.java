package com.garlavo.savanna.common.util;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The application's settings: its home folder (<code>SAVANNA_HOME</code>),
 * configuration file and web application name.
 */
public class Config
{
    private static String m_homePath;
    private static String m_configFile;
    private static String m_webapp;
    private static boolean m_initialized = false;
    private static boolean m_debug = false;

    /**
     * The home folder: as set, else the system property or environment
     * variable <code>SAVANNA_HOME</code>, else the current folder.
     */
    public static String getHomePath()
    {
        // The home folder is resolved once, on first use, and kept from then on.
        if (m_homePath == null)
        {
            String home = TextUtil.expand("${SAVANNA_HOME}");
            // A result still starting with "${" means SAVANNA_HOME was not set, so the current
            // folder is used.
            setHomePath(home.startsWith("${") ? new File(".").getAbsolutePath() : home);
        }
        return m_homePath;
    }

    /**
     * Sets the home folder; <code>${SAVANNA_HOME}</code> expands to it.
     */
    public static void setHomePath(String path)
    {
        m_homePath = new File(path).getAbsolutePath();
        // Publishing the path as a system property lets later ${SAVANNA_HOME} expansions resolve
        // to this same folder.
        System.setProperty("SAVANNA_HOME", m_homePath);
    }

    public static String getConfigFile()
    {
        return m_configFile;
    }

    public static void setConfigFile(String file)
    {
        m_configFile = file;
        // Clearing the flag makes the next initialize() read the new file.
        m_initialized = false;
    }

    public static String getWebapp()
    {
        return m_webapp;
    }

    public static void setWebapp(String webapp)
    {
        m_webapp = webapp;
    }

    public static String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ex)
        {
            return "localhost";
        }
    }

    public static String getHostAddress()
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            return "127.0.0.1";
        }
    }

    /**
     * The URL of a file: a URL as it is, a file under the home folder, an
     * absolute file, or else a classpath resource; null if there is none.
     */
    public static URL getURL(String name)
    {
        try
        {
            // The scheme must be at least two characters before ":/", so "C:/dir/a.xml" (":/" at
            // index 1) is taken as a file, not a URL.
            if (name.indexOf(":/") > 1)
                return new URL(name);
            // The home folder is tried first, then the name as given; a relative name not found
            // under home falls through to the classpath.
            File f = new File(getHomePath(), name);
            if (!f.exists())
                f = new File(name);
            if (f.isAbsolute() && f.exists())
                return f.toURI().toURL();
        }
        catch (MalformedURLException ex)
        {
            throw new NestedRuntimeException(ex);
        }
        // ClassLoader resource names take no leading slash, so "/beans.xml" becomes "beans.xml".
        String res = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The thread's context loader is asked first, then the loader of this class.
        URL url = cl == null ? null : cl.getResource(res);
        return url != null ? url : Config.class.getClassLoader().getResource(res);
    }

    /**
     * Whether the configuration file turns debugging on.
     */
    public static boolean isDebug()
    {
        return m_debug;
    }

    /**
     * Builds the bean container that the configuration file names and hands
     * it to {@link BeanManagerFactory}; once, until another file is set. The
     * file (<code>Savanna.xml</code> unless set) is found by
     * {@link #getURL(String)}:
     * <pre>
     * &lt;savanna&gt;
     *     &lt;beanManager&gt;com.garlavo.savanna.support.spring.SpringBeanManager&lt;/beanManager&gt;
     *     &lt;beans&gt;beans.xml&lt;/beans&gt;
     *     &lt;debug&gt;false&lt;/debug&gt;
     * &lt;/savanna&gt;
     * </pre>
     * <code>beanManager</code> is the container's class (SpringBeanManager
     * unless set; or <code>com.garlavo.savanna.common.bean.SimpleBeanManager</code>),
     * each <code>beans</code> a bean file (<code>${VAR}</code> expanded, found
     * by <code>getURL</code>).
     */
    public static synchronized void initialize()
    {
        if (m_initialized)
            return;
        // Set before loading, so a nested call on the same thread returns at once; both catch
        // blocks clear it so a later call retries.
        m_initialized = true;
        String file = m_configFile == null ? "Savanna.xml" : m_configFile;
        try
        {
            URL url = getURL(file);
            if (url == null)
                throw new FileNotFoundException(file);
            Element root = XmlUtil.load(url, false).getDocumentElement();
            // Only the exact trimmed text "true" turns debugging on; "TRUE" or "yes" leave it off.
            m_debug = "true".equals(TextUtil.trim(XmlUtil.getInnerText(root, "debug")));
            String manager = TextUtil.trim(XmlUtil.getInnerText(root, "beanManager"));
            if (manager == null)
                manager = "com.garlavo.savanna.support.spring.SpringBeanManager";
            // Bean files are passed in document order; with no beans element the container gets an
            // empty array.
            NodeList list = root.getElementsByTagName("beans");
            String[] files = new String[list.getLength()];
            for (int n = 0; n < files.length; n++)
            {
                String name = TextUtil.expand(XmlUtil.getInnerText(list.item(n)).trim());
                URL u = getURL(name);
                if (u == null)
                    throw new FileNotFoundException(name);
                files[n] = u.toString();
            }
            Logger.getInstance(Config.class).info(manager + ": " + Arrays.asList(files));
            Class clazz = Class.forName(manager);
            // The container class needs a public constructor taking a single String[] of bean file
            // URLs.
            Object bm = clazz.getConstructor(new Class[] {String[].class}).newInstance(new Object[] {files});
            BeanManagerFactory.setBeanManager((BeanManager) bm);
        }
        catch (InvocationTargetException ex)
        {
            m_initialized = false;
            // The constructor's own exception is passed on, not the reflective wrapper.
            throw NestedRuntimeException.valueOf(ex.getTargetException());
        }
        catch (Exception ex)
        {
            m_initialized = false;
            throw NestedRuntimeException.valueOf(ex);
        }
    }
}
