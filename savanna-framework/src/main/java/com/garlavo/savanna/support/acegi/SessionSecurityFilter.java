/*
 * Servlet filter that ties a signed-in session to the client it was created for. Factors held in
 * the session are compared with those that getValidationFactors builds from each request: remote
 * address, an X-Forwarded-For that differs from it, and User-Agent. On a mismatch the JSESSIONID
 * cookie is deleted and the client is redirected to the denied URL or given 400. Requests without
 * a current security context pass through unchecked.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.session.SessionUtil;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.security.AuthenticationService;
import com.garlavo.savanna.security.SecurityContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.AuthenticationException;
import org.acegisecurity.InsufficientAuthenticationException;

public class SessionSecurityFilter implements Filter
{
  private static Logger log = Logger.getInstance(SessionSecurityFilter.class);

  private AuthenticationService authenticationService;
  // URL redirected to when the validation factors don't match
  private String deniedUrl;

  public void setAuthenticationService(AuthenticationService authenticationService)
  {
    this.authenticationService = authenticationService;
  }

  public void setDeniedUrl(String deniedUrl)
  {
    this.deniedUrl = deniedUrl;
  }

  public void init(FilterConfig cfg) throws ServletException
  {}

  public void destroy()
  {}

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    if (log.isDebugEnabled())
    {
      log.debug(((HttpServletRequest)request).getServletPath());
    }

    // Only requests with a current security context are checked; the rest go straight to the
    // chain.
    SecurityContext ctx = authenticationService.getCurrentSecurityContext();

    if (ctx != null)
    {
      try
      {
        verifyAuthentication((HttpServletRequest)request);
      }
      catch (AuthenticationException e)
      {
        HttpServletResponse hresp = (HttpServletResponse)response;

        // delete session cookie
        Cookie cookie = new Cookie("JSESSIONID", null);
        cookie.setMaxAge(0);
        hresp.addCookie(cookie);

        if (deniedUrl != null)
        {
          // deniedUrl is appended to the context path, e.g. /app and /denied.jsp give
          // /app/denied.jsp.
          String url = ((HttpServletRequest)request).getContextPath() + deniedUrl;

          if (log.isDebugEnabled())
            log.debug("Redirect -> " + url);

          hresp.sendRedirect(url);
        }
        else
        {
          hresp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }

        // The chain is not continued after a failed check, so the requested resource is not
        // served.
        return;
      }
    }

    chain.doFilter(request, response);
  }

  /**
   * Passes silently when the session holds no factors. Otherwise the request must yield at least
   * as many factors as the session, and each session factor must be equal to a request factor by
   * ValidationFactor.equals.
   */
  public static void verifyAuthentication(HttpServletRequest request) throws InsufficientAuthenticationException
  {
    ValidationFactor[] sessionFactors = getValidationFactorsInSession();

    if (sessionFactors == null || sessionFactors.length == 0)
    {
      log.warn("No validation factors in session");
      return;
    }

    if (log.isDebugEnabled())
    {
      log.debug("Factors in session: " + Arrays.asList(sessionFactors));
    }

    ValidationFactor[] requestFactors = getValidationFactors(request);

    if (log.isDebugEnabled())
    {
      log.debug("Factors in request: " + Arrays.asList(requestFactors));
    }

    // Example: three session factors against a request without a User-Agent header gives two
    // request factors, which fails here before any comparison.
    if (requestFactors == null || requestFactors.length < sessionFactors.length)
      throw new InsufficientAuthenticationException("Insufficient validator factors");

    // j is not reset for each session factor, so each search resumes at the last match and session
    // factors must occur in the request in the same relative order.
    for (int i = 0, j = i; i < sessionFactors.length; i++)
    {
      // throws if any factor in session is not found in the request
      ValidationFactor expected = sessionFactors[i];
      boolean match = false;

      for (; j < requestFactors.length; j++)
      {
        ValidationFactor actual = requestFactors[j];
        if (actual.equals(expected))
        {
          match = true;
          break;
        }
      }

      if (!match)
        throw new InsufficientAuthenticationException("Validation factor doesn't match: " + expected.getName());
    }
  }

  /**
   * Returns all of the currently signin security validation factors from session
   *
   * @return all the validation factors
   */
  public static ValidationFactor[] getValidationFactorsInSession()
  {
    // Reads the array the session holds under the fully qualified ValidationFactor class name.
    return (ValidationFactor[])SessionUtil.get(ValidationFactor.class.getName());
  }

  /**
   * Returns all of the currently signin security validation factors from request
   *
   * @param request servlet request
   * @return all the validation factors
   */
  public static ValidationFactor[] getValidationFactors(HttpServletRequest request)
  {
    // Factors are always added in the order remote address, X-Forwarded-For, User-Agent, which the
    // ordered matching in verifyAuthentication depends on.
    List factors = new ArrayList();

    if (request != null)
    {
      String remoteAddress = request.getRemoteAddr();

      if (!TextUtil.isEmpty(remoteAddress))
      {
        ValidationFactor validationFactor = new ValidationFactor();
        validationFactor.setName("remote_address");
        validationFactor.setValue(remoteAddress);
        factors.add(validationFactor);
      }

      String remoteAddressXForwardFor = request.getHeader("X-Forwarded-For");

      // Only recorded when it differs from the socket address, so a header repeating the client
      // address adds no extra factor.
      if (!TextUtil.isEmpty(remoteAddressXForwardFor) && !remoteAddressXForwardFor.equals(remoteAddress))
      {
        ValidationFactor validationFactor = new ValidationFactor();
        validationFactor.setName("X-Forwarded-For");
        validationFactor.setValue(remoteAddressXForwardFor);
        factors.add(validationFactor);
      }

      String agent = request.getHeader("User-Agent");

      if (!TextUtil.isEmpty(agent))
      {
        ValidationFactor validationFactor = new ValidationFactor();
        validationFactor.setName("User-Agent");
        validationFactor.setValue(agent);
        factors.add(validationFactor);
      }
    }
    else
    {
      log.warn("No request passed in to get validation factors");
    }

    // Returns an empty array, never null, when the request is null or has none of these values.
    return (ValidationFactor[])factors.toArray(new ValidationFactor[factors.size()]);
  }
}
