package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TextUtil;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Base of the filters that act on some URLs only. Init-params:
 * <ul>
 * <li>urlPatterns: the URLs (servlet path and path info) the filter acts on, comma separated patterns of
 * {@link TextUtil#matches(String, String)}; all URLs without it</li>
 * <li>debug: <code>true</code> logs what the filter does</li>
 * </ul>
 */
public abstract class AbstractUrlFilter implements Filter
{
	protected boolean debug;
	/**
	 * Empty means the filter acts on every URL.
	 */
	private String[] urlPatterns = new String[0];

	public void init(FilterConfig config) throws ServletException
	{
		debug = "true".equalsIgnoreCase(TextUtil.trim(config.getInitParameter("debug")));
		urlPatterns = TextUtil.split(config.getInitParameter("urlPatterns"), ",");
	}

	protected boolean matches(HttpServletRequest request)
	{
		if (urlPatterns.length == 0)
			return true;
		// Context path and query string are excluded. Servlet path "/app" with path info "/x"
		// gives "/app/x".
		String path = request.getServletPath();
		if (request.getPathInfo() != null)
			path = path + request.getPathInfo();
		for (int i = 0; i < urlPatterns.length; i++)
		{
			if (TextUtil.matches(urlPatterns[i], path))
				return true;
		}
		return false;
	}

	protected void debug(String msg)
	{
		// Logs under the runtime class and does not check the debug flag; callers do that.
		Logger.getInstance(getClass()).debug(msg);
	}
}
