package com.garlavo.savanna.common.util;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * The application's settings: its home folder (<code>SAVANNA_HOME</code>),
 * configuration file and web application name.
 */
public class Config
{
    private static String m_homePath;
    private static String m_configFile;
    private static String m_webapp;

    /**
     * The home folder: as set, else the system property or environment
     * variable <code>SAVANNA_HOME</code>, else the current folder.
     */
    public static String getHomePath()
    {
        if (m_homePath == null)
        {
            String home = TextUtil.expand("${SAVANNA_HOME}");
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
        System.setProperty("SAVANNA_HOME", m_homePath);
    }

    public static String getConfigFile()
    {
        return m_configFile;
    }

    public static void setConfigFile(String file)
    {
        m_configFile = file;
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
            if (name.indexOf(":/") > 1)
                return new URL(name);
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
        String res = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL url = cl == null ? null : cl.getResource(res);
        return url != null ? url : Config.class.getClassLoader().getResource(res);
    }
}
