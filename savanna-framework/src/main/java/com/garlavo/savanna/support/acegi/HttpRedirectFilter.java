/*
 * Servlet filter for authenticated requests that enforces session expiry from the Acegi session
 * registry and replays a request saved before login. For an expired session it deletes the
 * configured SSO cookies and clears the authentication. It then invalidates the session and either
 * redirects to the expired URL or continues the chain. For a live session it refreshes the
 * last-request time and redirects once to any saved request. Each request that continues goes
 * through doChainFilter.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ArrayUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.acegisecurity.AcegiSecurityException;
import org.acegisecurity.Authentication;
import org.acegisecurity.concurrent.SessionInformation;
import org.acegisecurity.concurrent.SessionRegistry;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.ui.savedrequest.SavedRequest;

public class HttpRedirectFilter implements Filter
{
  /**
   * Request attribute set to TRUE once at least one SSO cookie has been queued for deletion in
   * this response.
   */
  public static final String SSO_COOKIE_DELETED = "SSO_COOKIE_DELETED";

  private Logger m_log = Logger.getInstance(getClass());

  private SessionRegistry sessionRegistry;
  private String errorPage;
  private String expiredUrl;
  private String cookieName;
  private String domainName;

  public void setSessionRegistry(SessionRegistry registry)
  {
    this.sessionRegistry = registry;
  }

  public void setErrorPage(String errorPage)
  {
    this.errorPage = errorPage;
  }

  public void setExpiredUrl(String url)
  {
    expiredUrl = url;
  }

  public void setCookieName(String cookieName)
  {
    this.cookieName = cookieName;
  }

  public void setDomainName(String domainName)
  {
    this.domainName = domainName;
  }

  /**
   * Returns null when no registry is configured or there is no session, which skips the expiry
   * check.
   */
  private SessionInformation getSessionInfo(HttpSession session)
  {
    if (sessionRegistry != null && session != null)
    {
      String sessionId = session.getId();
      return sessionRegistry.getSessionInformation(sessionId);
    }
    else
    {
      return null;
    }
  }

  public void init(FilterConfig cfg) throws ServletException
  {}

  public void destroy()
  {}

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    try
    {
      Authentication auth = SecurityContextHolder.getContext().getAuthentication();

      if (auth != null && auth.isAuthenticated())
      {
        // Session attribute key under which a SavedRequest is looked for below.
        String key = "ACEGI_SAVED_REQUEST_KEY";
        HttpServletRequest hreq = (HttpServletRequest)request;
        HttpServletResponse hresp = (HttpServletResponse)response;

        // Passing false avoids creating a session; requests without one skip both the expiry check
        // and the saved-request redirect.
        HttpSession session = hreq.getSession(false);

        if (session != null)
        {
          SessionInformation info = getSessionInfo(session);
          if (info != null)
          {
            if (info.isExpired())
            {
              // SSO support: delete the configured SSO cookies when the session has expired
              if (!TextUtil.isEmpty(cookieName))
              {
                // support multiple cookie names in the SSO
                String[] cookieNames = TextUtil.split(cookieName, ",");
                // Example: cookieName "A,B" deletes request cookies named A or B and leaves all
                // others untouched.
                Cookie[] cookies = hreq.getCookies();

                for (int i = 0; cookies != null && i < cookies.length; i++)
                {
                  Cookie cookie = cookies[i];

                  if (ArrayUtil.contains(cookieNames, cookie.getName()))
                  {
                    Cookie authCookie = cookie;

                    if (m_log.isDebugEnabled())
                      m_log.debug("Delete SSO cookie " + cookieName + " for invalid session");

                    // Max age 0 makes the browser drop the cookie; path "/" and the optional
                    // domain must match those the cookie was set with for the deletion to apply.
                    authCookie.setMaxAge(0);

                    // set the cookie domain only when a domain name is configured
                    if (!TextUtil.isEmpty(domainName))
                      authCookie.setDomain(domainName);

                    authCookie.setPath("/");

                    hresp.addCookie(authCookie);
                    hreq.setAttribute(SSO_COOKIE_DELETED, Boolean.TRUE);
                  }
                }
              }

              // clear existing authentication
              SecurityContextHolder.getContext().setAuthentication(null);

              // The expired session is discarded so the next request does not reach this branch
              // with the same session.
              session.invalidate();

              if (expiredUrl != null)
              {
                // expiredUrl is relative to the web application, e.g. context path /app and
                // /expired.jsp give /app/expired.jsp.
                String url = hreq.getContextPath() + expiredUrl;

                if (m_log.isDebugEnabled())
                  m_log.debug("Redirect -> " + url);

                hresp.sendRedirect(hresp.encodeRedirectURL(url));
              }
              else
              {
                doChainFilter(request, response, chain);
              }

              // Returning here skips the saved-request redirect and the trailing chain call, so
              // the chain runs at most once.
              return;
            }
            else
            {
              info.refreshLastRequest();
            }
          }

          Object attrib = session.getAttribute(key);

          if (attrib instanceof SavedRequest)
          {
            SavedRequest savereq = (SavedRequest)attrib;
            // Removing the attribute before redirecting means the saved request is replayed only
            // once; the redirected request then goes straight to the chain.
            session.removeAttribute(key);
            String redirect = savereq.getFullRequestUrl();

            if (m_log.isDebugEnabled())
            {
              m_log.debug(hreq.getRequestURI());
              m_log.debug("Redirect -> " + redirect);
            }

            hresp.sendRedirect(hresp.encodeRedirectURL(redirect));
            return;
          }
        }
      }

      doChainFilter(request, response, chain);
    }
    finally
    {
      // not cleared here: HttpSessionContextIntegrationFilter, around this filter, keeps the context
      // in the session (a cleared one would be stored in its place) and clears it after the request
    }
  }

  /**
   * An AcegiSecurityException from downstream is stored as the ACEGI_SECURITY_403_EXCEPTION
   * request attribute. The request is then forwarded to the error page if one is set, or answered
   * with 403 unless the response is already committed.
   */
  private void doChainFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    try
    {
      chain.doFilter(request, response);
    }
    catch (AcegiSecurityException ase)
    {
      if (m_log.isDebugEnabled())
        m_log.debug(ase);

      request.setAttribute("ACEGI_SECURITY_403_EXCEPTION", ase);

      if (!TextUtil.isEmpty(errorPage))
      {
        request.getRequestDispatcher(errorPage).forward(request, response);
      }
      else
      {
        if (!response.isCommitted())
          ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, ase.getMessage());
      }
    }
  }
}
