package com.garlavo.savanna.common.session;

/**
 * A user's session, free of the servlet API.
 *
 * @see SessionUtil
 */
public interface SessionContext
{
    /**
     * The key under which SessionUtil registers the session among the live ones.
     */
    public String getId();

    public long getCreationTime();

    public long getLastAccessedTime();

    public String[] getAttributeNames();

    public Object getAttribute(String key);

    /**
     * Attribute keys are shared by all code using the session.
     */
    public void setAttribute(String key, Object value);

    public void removeAttribute(String key);

    public void invalidate();

    /**
     * A new session in place of this one.
     */
    public SessionContext renew() throws IllegalStateException;

    public boolean isNew();

    public int getMaxInactiveInterval();
}
