package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.session.AbstractSession;
import com.garlavo.savanna.common.session.SessionContext;
import com.garlavo.savanna.common.session.SessionUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class is the adapter of HttpSession, in order to hide the dependency of
 * Servlet specification from the application.
 * <p>
 * A web session wraps either a request, whose session is looked up on demand,
 * or an existing HttpSession.
 * 
 */
public class WebSession extends AbstractSession
{

	/**
	 * The HTTP session is looked up from the request only when needed, and is created only by
	 * callers passing true.
	 */
	public WebSession(HttpServletRequest request)
	{
		m_request = request;
	}

	public WebSession(HttpSession session)
	{
		m_session = session;
	}

	/**
	 * Returns the wrapped session, or the request's session, creating it if
	 * <code>create</code> is true.
	 * 
	 * @param create
	 *            whether to create a session through the request if none exists
	 */
	private HttpSession getSession(boolean create)
	{
		// A wrapped HttpSession takes precedence over the request.
		if (m_session != null)
			return m_session;
		if (m_request == null)
			return null;
		else
			return m_request.getSession(create);
	}

	/**
	 * Returns session identifier. If underlying session does not exist, creates
	 * one first.
	 */
	public String getId()
	{
		try
		{
			// Calling getId creates a session as a side effect. Any failure gives an empty string
			// instead of an exception.
			HttpSession session = getSession(true);
			if (session == null)
				return "";
			else
				return session.getId();
		}
		catch (Throwable th)
		{
			return "";
		}
	}

	/**
	 * Returns creation time in milliseconds, returns 0 if underlying session does
	 * not exist.
	 */
	public long getCreationTime()
	{
		HttpSession session = getSession(false);
		return session == null ? 0L : session.getCreationTime();
	}

	/**
	 * Returns last accessed time in milliseconds, returns 0 if underlying session
	 * does not exist.
	 * 
	 */
	public long getLastAccessedTime()
	{
		HttpSession session = getSession(false);
		return session == null ? 0L : session.getLastAccessedTime();
	}

	public String[] getAttributeNames()
	{
		try
		{

			HttpSession session = getSession(false);
			if (session != null)
			{
				List list = new ArrayList();
				// The loop body is empty. Each name is added in the update clause.
				for (Enumeration e = session.getAttributeNames(); e.hasMoreElements(); list.add(e.nextElement()));
				return (String[]) list.toArray(new String[list.size()]);
			}
		}
		catch (Throwable th)
		{
		}
		return new String[0];
	}

	/**
	 * Gets an attribute.
	 * 
	 * @param key
	 *            attribute name
	 * @return null if underlying session does not exist, or does not have
	 *         attribute with specified key
	 */
	public Object getAttribute(String key)
	{
		try
		{
			HttpSession session = getSession(false);
			return session == null ? null : session.getAttribute(key);
		}
		catch (Throwable th)
		{
			return null;
		}
	}

	/**
	 * Sets an attribute.
	 * 
	 * @param key
	 *            attribute name
	 * @param value
	 *            attribute value
	 */
	public void setAttribute(String key, Object value)
	{
		// Creates the HTTP session if none exists yet.
		getSession(true).setAttribute(key, value);
	}

	/**
	 * Removes an attribute.
	 * 
	 * @param key
	 *            attribute name
	 */
	public void removeAttribute(String key)
	{
		HttpSession session = getSession(false);
		if (session != null)
			session.removeAttribute(key);
	}

	/**
	 * Invalidates current session. It also removes session from session contexts.
	 * 
	 * @see com.garlavo.savanna.common.session.SessionUtil
	 */
	public void invalidate()
	{
		// The session is removed from the SessionUtil contexts before the HTTP session is
		// invalidated.
		SessionUtil.removeSession(this);

		HttpSession session = getSession(false);
		if (session != null)
			session.invalidate();
	}

	/**
	 * Returns a new web session on the same request, creating the underlying
	 * session if it does not exist.
	 * 
	 * @return new session
	 */
	public SessionContext renew() throws IllegalStateException
	{
		if (m_request == null)
		{
			throw new IllegalStateException("No request exists in the web session");
		}
		else
		{
			// The renewed session wraps the same request. A fresh HttpSession results only if the
			// current one was invalidated first; otherwise it shares the existing one.
			WebSession renewed = new WebSession(m_request);
			renewed.getSession(true);
			return renewed;
		}
	}

	/**
	 * Returns true if underlying session is newly created.
	 */
	public boolean isNew()
	{
		// Creates a session if none exists, and that session then reports true.
		return getSession(true).isNew();
	}

	public int getMaxInactiveInterval()
	{
		HttpSession session = getSession(false);
		return session == null ? 0 : session.getMaxInactiveInterval();
	}

	private HttpServletRequest m_request;
	private HttpSession m_session;
}
