/*
 * Front filter that sets up per-request context and then runs a configured sequence of
 * bean-managed Filters before handing on to the container's chain. init() initializes WebApp,
 * looks up each filterChain bean id, calls its init with this filter's config and wraps it in an
 * Invoker that knows its position. doFilter() may forward or redirect for a waiting room, binds a
 * WebSession to the thread, applies the encoding, stores the container chain in a ThreadLocal and
 * starts Invoker 0. Each Invoker passes the next Invoker on as the chain, and the last one fetches
 * the container chain from the ThreadLocal.
 */
package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.session.SessionUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web application filter, a WebFilter is able to chain
 * standard servlet filters with pre/post-processing code. Run-time parameter:
 * 
 * <ul>
 * <li>filterChain list of bean IDs using comma as separator,
 * 
 * <pre>
 * filterChain=filter1,filter2,...filterN 
 * </pre>
 * 
 * </li>
 * <li>encoding define request encoding, initial value is not set</li>
 * <li>bindSession define whether binds web session to thread on
 * doFilter(). Initial value is <code>true</code>. Set it to
 * <code>false</code> if retrieving web session is not needed by application.
 * Sample filter definition:</li>
 * </ul>
 * 
 * 
 * <pre>
 * &lt;filter&gt;
 * 	&lt;filter-name&gt;WebFilter&lt;/filter-name&gt;
 * 	&lt;filter-class&gt;com.garlavo.savanna.support.web.WebFilter&lt;/filter-class&gt;
 * 	&lt;init-param&gt;
 * 		&lt;param-name&gt;encoding&lt;/param-name&gt;
 * 		&lt;param-value&gt;UTF-8&lt;/param-value&gt;
 * 	&lt;/init-param&gt;
 * 	&lt;init-param&gt;
 * 		&lt;param-name&gt;bindSession&lt;/param-name&gt;
 * 		&lt;param-value&gt;false&lt;/param-value&gt;
 * 	&lt;/init-param&gt;
 * 	&lt;init-param&gt;
 * 		&lt;param-name&gt;filterChain&lt;/param-name&gt;
 * 		&lt;param-value&gt;trackerTerminator,authFilter&lt;/param-value&gt;
 * 	&lt;/init-param&gt;
 * &lt;/filter&gt;
 * &lt;filter-mapping&gt;
 * 	&lt;filter-name&gt;WebFilter&lt;/filter-name&gt;
 * 	&lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </pre>
 * 
 * 
 */
public class WebFilter implements Filter
{
	/**
	 * Holds the container FilterChain for the current thread while a request runs, because the
	 * Invoker objects are shared by all requests and cannot hold it themselves.
	 */
	private ThreadLocal m_local;
	private Invoker m_chains[];
	private String m_encoding;
	private boolean m_bindSession;
	private boolean m_storeRemoteIp;
	private Object m_waitRoomRedirectFlag;
	private Logger m_log;

	public WebFilter()
	{
		m_local = new ThreadLocal();
		m_chains = new Invoker[0];
		m_encoding = null;
		m_bindSession = true;
		m_storeRemoteIp = false;
	}

	public void init(FilterConfig config) throws ServletException
	{
		WebApp.initialize(config.getServletContext());
		m_log = Logger.getInstance(getClass());
		BeanManager bm = BeanManagerFactory.getBeanManager();
		String ids[] = TextUtil.split(config.getInitParameter("filterChain"), ",");
		List list = new ArrayList();
		for (int n = 0; n < ids.length; n++)
		{
			try
			{
				String id = ids[n];
				// A bean that is not a Filter, or whose init throws, makes the whole init fail
				// with a ServletException. Each loop pass therefore either adds or aborts, so n
				// always equals the Invoker's index in m_chains.
				Filter filter = (Filter) bm.getBean(id);
				filter.init(config);
				list.add(new Invoker(this, filter, n));
				m_log.info("Installed " + id);

			}
			catch (Throwable th)
			{
				m_log.error(th);
				throw new ServletException(th);
			}
		}

		m_chains = (Invoker[]) list.toArray(new Invoker[list.size()]);
		m_encoding = config.getInitParameter("encoding");
		// Session binding is on unless the value is exactly "false" in any case; storeRemoteIp is
		// off unless it is "true".
		m_bindSession = !"false".equalsIgnoreCase(config.getInitParameter("bindSession"));
		m_storeRemoteIp = "true".equalsIgnoreCase(config.getInitParameter("storeRemoteIp"));
		// Read once at init, so later changes to the waitingRoom context attribute have no effect.
		m_waitRoomRedirectFlag = config.getServletContext().getAttribute("waitingRoom");
		if (m_log.isDebugEnabled())
		{
			m_log.debug("Bind session: " + m_bindSession);
			m_log.debug("Store remote ip: " + m_storeRemoteIp);
			m_log.debug("Wait room redirect flag: "
					+ String.valueOf(m_waitRoomRedirectFlag));
		}
	}

	public void destroy()
	{
		WebApp.destroy();
		for (int n = 0; n < m_chains.length; n++)
			m_chains[n].destroy();

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException
	{
		HttpServletRequest hr = (HttpServletRequest) request;
		if (m_log != null && m_log.isDebugEnabled())
		{
			StringBuffer buf = new StringBuffer();
			buf.append(hr.getServletPath());
			String path = hr.getPathInfo();
			if (path != null)
				buf.append(path);
			String query = hr.getQueryString();
			if (query != null && query.length() > 0)
				buf.append('?').append(query);
			m_log.debug(buf.toString());
		}
		WebSession curSession = new WebSession(hr);
		if (m_waitRoomRedirectFlag != null)
		{

			// Keeps the last path segment with its slash, for example "/app/login.do" gives
			// "/login.do"; Math.max turns -1 into 0, so a path with no slash is kept whole.
			String spath = hr.getServletPath().substring(Math.max(0, hr.getServletPath().lastIndexOf("/")));
			String notRedirectURL = (String) curSession.getAttribute("waitRmNotProcessServlet");
			if (notRedirectURL == null || !notRedirectURL.equals(spath))
			{

				Object waitRoomForwardURL = curSession.getAttribute("waitRmForwardURL");
				// The forward comes before the redirect and applies only to requests that carry an
				// isFlex parameter.
				if (waitRoomForwardURL != null && request.getParameter("isFlex") != null)
				{
					hr.getRequestDispatcher((String) waitRoomForwardURL).forward(request, response);
					return;
				}
				Object waitRoomRedirectURL = curSession.getAttribute("waitRmRedirectURL");
				if (waitRoomRedirectURL != null)
				{
					((HttpServletResponse) response).sendRedirect((String) waitRoomRedirectURL);
					return;
				}

			}
		}
		// With bindSession off, the session is still bound when an HttpSession already exists;
		// getSession(false) never creates one.
		if (m_bindSession || hr.getSession(false) != null)
			SessionUtil.setSession(curSession);
		// WebSession.setAttribute creates the HttpSession if there is none yet.
		if (m_storeRemoteIp)
			curSession.setAttribute("GLOBAL_CLIENT_IP_ADDR", hr.getRemoteAddr());
		// A character encoding sent by the client is never overridden.
		if (m_encoding != null && request.getCharacterEncoding() == null)
			request.setCharacterEncoding(m_encoding);
		try
		{
			if (m_chains.length == 0)
				chain.doFilter(request, response);
			else
				try
				{
					// Must be set before Invoker 0 runs, because the last Invoker reads it to
					// reach the container chain.
					m_local.set(chain);
					m_chains[0].doFilter(request, response);
				}
				finally
				{
					// Cleared so that a pooled thread does not keep a chain from an earlier
					// request.
					m_local.set(null);
				}
		}
		finally
		{
			// The thread's session is unbound even when a filter or the chain throws.
			SessionUtil.setSession(null);
		}
	}

	/**
	 * One link in the internal chain, pairing a configured Filter with its position in m_chains.
	 */
	private static class Invoker implements FilterChain
	{

		public void destroy()
		{
			m_filter.destroy();
		}

		public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException
		{
			FilterChain chain;
			// With two filters, Invoker 0 passes Invoker 1 as the chain, and Invoker 1 passes the
			// container chain saved in m_local.
			if (m_index == m_webFilter.m_chains.length - 1)
				chain = (FilterChain) m_webFilter.m_local.get();
			else
				chain = m_webFilter.m_chains[m_index + 1];
			m_filter.doFilter(request, response, chain);
		}

		private WebFilter m_webFilter;
		private Filter m_filter;
		private int m_index;

		private Invoker(WebFilter webFilter, Filter filter, int index)
		{
			m_webFilter = webFilter;
			m_filter = filter;
			m_index = index;
		}

	}

}
