/*
 * Extends the Acegi exception-translation filter so that authenticated requests are checked before
 * the parent filter runs. If the session's registry entry has expired, the filter deletes the
 * configured SSO cookies, clears the authentication, invalidates the session and redirects to the
 * expired URL. Otherwise it refreshes the entry's last-request time. A saved request found in the
 * session is removed, and the client is redirected to its full URL unless it was a POST or ajax
 * request. Unauthenticated requests only have their SSO cookies deleted before the chain continues
 * through the parent.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ArrayUtil;
import com.garlavo.savanna.common.util.NumberUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.acegisecurity.Authentication;
import org.acegisecurity.concurrent.SessionInformation;
import org.acegisecurity.concurrent.SessionRegistry;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.ui.ExceptionTranslationFilter;
import org.acegisecurity.ui.savedrequest.SavedRequest;

public class AcegiRedirectFilter extends ExceptionTranslationFilter {
	/**
	 * Request attribute set to TRUE whenever removeCookie expires a matching cookie, so later code
	 * handling the same request can tell that it happened.
	 */
	public static final String SSO_COOKIE_DELETED = "SSO_COOKIE_DELETED";
	private Logger m_log = Logger.getInstance(this.getClass());
	private SessionRegistry sessionRegistry;
	private String expiredUrl;
	private String cookieName;
	private String domainName;

	public void setSessionRegistry(SessionRegistry registry) {
		this.sessionRegistry = registry;
	}

	public void setExpiredUrl(String url) {
		expiredUrl = url;
	}
	public void setCookieName(String cookieName){
		this.cookieName=cookieName;
	}
	public void setDomainName(String domainName){
		this.domainName=domainName;
	}

	/**
	 * Returns null when no registry is configured or the session is null, and doFilter then skips
	 * the expiry check entirely.
	 */
	private SessionInformation getSessionInfo(HttpSession session) {
		if (sessionRegistry != null && session != null) {
			return sessionRegistry.getSessionInformation(session.getId());
		}
		return null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		try {
			Authentication auth = SecurityContextHolder.getContext()
					.getAuthentication();
			if (auth != null && auth.isAuthenticated()) {
				// Session attribute where the saved request is looked for; it is removed before
				// any redirect, so a saved request is replayed at most once.
				String key = "ACEGI_SAVED_REQUEST_KEY";
				HttpServletRequest hreq = (HttpServletRequest) request;
				HttpServletResponse hresp = (HttpServletResponse) response;
				// Passing false avoids creating a session; without one, neither expiry nor
				// saved-request handling applies.
				HttpSession session = hreq.getSession(false);
				if (session != null) {
					SessionInformation info = getSessionInfo(session);
					if (info != null) {
						if (info.isExpired()) {
							removeCookie(hreq, hresp);
							SecurityContextHolder.getContext()
									.setAuthentication(null);
							session.invalidate();
							// With no expired URL, the parent filter still runs, after the session
							// has been invalidated and the authentication cleared.
							if (expiredUrl != null) {
								// The expired URL is relative to the context root, e.g. context
								// "/app" plus "/expired.jsp" gives "/app/expired.jsp".
								String url = hreq.getContextPath()
										+ expiredUrl;
								if (m_log.isDebugEnabled()) {
									m_log.debug("Redirect -> " + url);
								}
								hresp.sendRedirect(
										hresp.encodeRedirectURL(url));
								return;
							} else {
								super.doFilter(request, response, chain);
								return;
							}
						} else {
							// Session still valid: marks the registry entry as used now.
							info.refreshLastRequest();
						}
					}
					Object attrib = session.getAttribute(key);
					if (attrib instanceof SavedRequest) {
						SavedRequest savereq = (SavedRequest) attrib;
						// Removed before validation, so a POST or ajax saved request is discarded
						// rather than checked again on later requests.
						session.removeAttribute(key);

						if (validateRedirect(savereq)) {
							String redirect = savereq.getFullRequestUrl();
							if (m_log.isDebugEnabled()) {
								m_log.debug(hreq.getRequestURI());
								m_log.debug("Redirect -> " + redirect);
							}
							hresp.sendRedirect(hresp.encodeRedirectURL(redirect));
							return;
						}
					}
				}
			} else {
				// Unauthenticated request: stale SSO cookies are dropped before the parent filter
				// runs.
				removeCookie((HttpServletRequest) request,
						(HttpServletResponse) response);
			}
			super.doFilter(request, response, chain);
		} finally {
			// not cleared here: HttpSessionContextIntegrationFilter, around this filter, keeps the context
			// in the session (a cleared one would be stored in its place) and clears it after the request
		}
	}

	/**
	 * Does nothing when no cookie names are configured or the request has no cookies. Each request
	 * cookie whose name appears in the comma-separated list is sent back with max age 0 and path
	 * "/", plus the configured domain or one derived from the server name, so the browser discards
	 * it.
	 */
	private void removeCookie(HttpServletRequest hreq,
			HttpServletResponse hresp) {
		if (!TextUtil.isEmpty(this.cookieName)
				&& hreq.getCookies() != null) {
			String[] cookieNames = TextUtil.split(this.cookieName,",");
			Cookie[] cookies = hreq.getCookies();
			for (int i=0; i < cookies.length; i++) {
				Cookie cookie=cookies[i];
				if (ArrayUtil.contains(cookieNames, cookie.getName())) {
					Cookie authCookie = cookie;
					if (m_log.isDebugEnabled()) {
						m_log.debug("Delete SSO cookie " + this.cookieName
								+ " for invalid session");
					}
					authCookie.setMaxAge(0);
					if (!TextUtil.isEmpty(this.domainName)) {
						authCookie.setDomain(this.domainName);
					} else {
						String domain=getDomain(hreq.getServerName());
						if(!TextUtil.isEmpty(domain)){
							authCookie.setDomain(domain);
						}
					}
					authCookie.setPath("/");
					hresp.addCookie(authCookie);
					hreq.setAttribute(SSO_COOKIE_DELETED, Boolean.TRUE);
				}

			}
		}
	}

	/**
	 * Numeric last label: returns the whole name. Fewer than three labels: returns the name
	 * itself, or null for "localhost". Otherwise drops the first label but keeps its dot, e.g.
	 * "app.example.com" gives ".example.com".
	 */
	private static String getDomain(String serverName) {
		String[] parts = TextUtil.split(serverName,".");
		if (NumberUtil.parseInteger(parts[parts.length - 1]) != null) {
			return serverName;
		} else {
			if (parts.length < 3) {
				return "localhost".equals(serverName) ? null : serverName;
			} else {
				return serverName.substring(parts[0].length());
			}
		}
	}

	private boolean validateRedirect(SavedRequest savereq) {
		// POST and ajax requests are not replayed by redirect
		if ("POST".equalsIgnoreCase(savereq.getMethod())) {
			if (m_log.isDebugEnabled()) {
				m_log.debug("Ignore redirect to post: " + savereq.getFullRequestUrl());
			}
			return false;
		}
		// Only the first value of the ajax parameter is checked, compared without regard to case.
		String[] values = savereq.getParameterValues("ajax");
		if (values != null && values.length > 0 
			&& "true".equalsIgnoreCase(values[0])) {
			if(m_log.isDebugEnabled()) {
				m_log.debug("Ignore redirect for ajax request: "
						+ savereq.getFullRequestUrl());
			}
			return false;
		}
		return true;
	}
}
