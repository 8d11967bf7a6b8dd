package com.garlavo.savanna.common.session;

import java.util.HashMap;
import java.util.Map;

/**
 * The current user's session, bound to the thread that serves the user (by
 * <code>WebFilter</code>), and the sessions that are alive (registered by
 * <code>WebSessionListener</code>).
 */
public class SessionUtil
{
    /**
     * Per thread, so it must be set to null when the request ends or a pooled thread keeps the
     * last user's session.
     */
    private static ThreadLocal m_session = new ThreadLocal();
    /**
     * Keyed by session id and guarded by its own monitor, because it is shared by all threads.
     */
    private static Map m_sessions = new HashMap();

    private SessionUtil()
    {
    }

    /**
     * The session bound to the current thread, or null.
     */
    public static SessionContext getSession()
    {
        return (SessionContext) m_session.get();
    }

    /**
     * Binds the session to the current thread; null unbinds it.
     */
    public static void setSession(SessionContext session)
    {
        m_session.set(session);
    }

    /**
     * An attribute of the current session, null without one.
     */
    public static Object get(String key)
    {
        SessionContext session = getSession();
        return session == null ? null : session.getAttribute(key);
    }

    /**
     * Sets an attribute of the current session.
     *
     * @throws IllegalStateException if no session is bound to the thread
     */
    public static void set(String key, Object value)
    {
        SessionContext session = getSession();
        if (session == null)
        {
            // Fails loudly instead of dropping the value.
            throw new IllegalStateException("No session bound to the thread");
        }
        session.setAttribute(key, value);
    }

    public static void addSession(SessionContext session)
    {
        synchronized (m_sessions)
        {
            // A session whose id is already present replaces the old entry.
            m_sessions.put(session.getId(), session);
        }
    }

    public static void removeSession(SessionContext session)
    {
        synchronized (m_sessions)
        {
            m_sessions.remove(session.getId());
        }
    }
}
