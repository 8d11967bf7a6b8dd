package com.garlavo.savanna.common.service;

import com.garlavo.savanna.security.AuthenticationService;

import java.util.Map;

/**
 * Marks the current thread as needing the read-write (master) database
 * rather than a read-only replica: for the rest of the request
 * ({@link #markReadWriteFlag()}, cleared by {@link #clearReadWriteFlag()}
 * at its end), or for one method ({@link #markMethodReadWriteFlagIfNeeded}
 * and {@link #clearMethodReadWriteFlagIfNeeded} around it, which may nest).
 * The data source that routes the connections reads
 * {@link #isReadWriteDB()}.
 */
public class ReadWriteDBFlagMarker
{
    /**
     * Per thread, so one request's choice never reaches another; any non-null value means
     * read-write for the rest of the request.
     */
    private static ThreadLocal m_flag = new ThreadLocal();
    /**
     * An Integer depth of nested method marks; null counts as 0.
     */
    private static ThreadLocal m_methodFlags = new ThreadLocal();

    private ReadWriteDBFlagMarker()
    {
    }

    public static void markReadWriteFlag()
    {
        m_flag.set(Boolean.TRUE);
    }

    /**
     * Marks the thread if <code>flag</code> is true.
     */
    public static void markReadWriteFlagIfNeeded(Boolean flag)
    {
        if (Boolean.TRUE.equals(flag))
            markReadWriteFlag();
    }

    public static void clearReadWriteFlag()
    {
        m_flag.set(null);
        // Also resets the method depth, so marks left without their clear do not carry over to the
        // next request run on the same thread.
        m_methodFlags.set(null);
    }

    /**
     * Marks the thread for a method if <code>flag</code> is true; to be
     * undone by {@link #clearMethodReadWriteFlagIfNeeded(Boolean)} with the
     * same flag.
     */
    public static void markMethodReadWriteFlagIfNeeded(Boolean flag)
    {
        if (Boolean.TRUE.equals(flag))
            m_methodFlags.set(new Integer(getMethodFlags() + 1));
    }

    public static void clearMethodReadWriteFlagIfNeeded(Boolean flag)
    {
        // Never goes below 0, so an extra clear does nothing.
        if (Boolean.TRUE.equals(flag) && getMethodFlags() > 0)
            m_methodFlags.set(new Integer(getMethodFlags() - 1));
    }

    private static int getMethodFlags()
    {
        Integer n = (Integer) m_methodFlags.get();
        return n == null ? 0 : n.intValue();
    }

    /**
     * Whether the current thread needs the read-write database.
     */
    public static boolean isReadWriteDB()
    {
        return m_flag.get() != null || getMethodFlags() > 0;
    }

    /**
     * The read-write flag given in an authentication context, under
     * {@link AuthenticationService#CONTEXT_READWRITE_DB}.
     * @return <code>null</code> when the context has none
     */
    public static Boolean getReadwriteDB(Map context)
    {
        Object flag = context == null ? null : context.get(AuthenticationService.CONTEXT_READWRITE_DB);
        if (flag == null || flag instanceof Boolean)
            return (Boolean) flag;
        // A non-Boolean value goes by its text: "TRUE" or "true" gives true, anything else false.
        return Boolean.valueOf(flag.toString());
    }
}
