/*
 * Logging facade for the framework. getInstance hands a name to one lazily made factory, which
 * builds the concrete logger. Subclasses supply the level checks and the output methods, and can
 * use toString to render exceptions.
 */
package com.garlavo.savanna.common.logger;

import com.garlavo.savanna.support.java14.Java14Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The framework's logging facade. Loggers come from {@link Java14Logger}, JDK
 * logging configured by <code>logging.properties</code>.
 */
public abstract class Logger
{
    /**
     * Created on first use by getFactory and shared by every logger afterwards.
     */
    private static LoggerFactory m_factory;

    private String m_name;

    /**
     * Leaves the name null; getName returns null for loggers built this way.
     */
    protected Logger()
    {
    }

    protected Logger(String name)
    {
        m_name = name;
    }

    public static Logger getInstance(Class clazz)
    {
        return getInstance(clazz.getName());
    }

    public static Logger getInstance(String name)
    {
        return getFactory().createLogger(name);
    }

    /**
     * Synchronized so that concurrent first calls create only one factory.
     */
    private static synchronized LoggerFactory getFactory()
    {
        if (m_factory == null)
        {
            m_factory = new Java14Logger();
        }
        return m_factory;
    }

    public String getName()
    {
        return m_name;
    }

    public abstract boolean isDebugEnabled();

    public abstract boolean isInfoEnabled();

    public abstract boolean isWarnEnabled();

    public abstract void debug(Object value);

    public abstract void info(Object value);

    public abstract void warn(Object value);

    public abstract void error(Object value);

    public abstract void fatal(Object value);

    /**
     * The message and stack trace of an exception as text.
     */
    protected String toString(Throwable th)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Writes the message and full stack trace into the in-memory buffer; the PrintWriter is
        // flushed before the buffer is read.
        th.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
