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

public class SessionSecurityFilter implements Filter {
	
	private static Logger log = Logger.getInstance(SessionSecurityFilter.class);
	
	private AuthenticationService authenticationService;
	private String deniedUrl;
	
	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}
	
	public void setDeniedUrl(String deniedUrl) {
		this.deniedUrl = deniedUrl;
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig cfg) throws ServletException {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (log.isDebugEnabled()) {
			log.debug(((HttpServletRequest)request).getServletPath());
		}
		SecurityContext ctx = authenticationService.getCurrentSecurityContext();
		if (ctx != null) {
			try {
				verifyAuthentication((HttpServletRequest)request);
		    } catch (AuthenticationException e) {
		    	HttpServletResponse hresp = (HttpServletResponse)response;
		    	Cookie cookie = new Cookie("JSESSIONID", null);
		    	cookie.setMaxAge(0);
		    	hresp.addCookie(cookie);
		    	if (deniedUrl != null) {
		        	String url = new StringBuffer().append(((HttpServletRequest)request).getContextPath()).append(deniedUrl).toString();
		    		if (log.isDebugEnabled()) {
		    			log.debug(new StringBuffer().append("Redirect -> ").append(url).toString());
		    		}
		    		hresp.sendRedirect(url);
		    		return;
		    	}
		    	hresp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		    	return;
		    }
		}
		chain.doFilter(request, response);
	}
	
	public static void verifyAuthentication(HttpServletRequest request) throws InsufficientAuthenticationException {
		ValidationFactor[] sessionFactors = getValidationFactorsInSession();
		if (sessionFactors==null || sessionFactors.length==0) {
			log.warn("No validation factors in session");
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Factors in session: ").append(Arrays.asList(sessionFactors)).toString());
		}
		ValidationFactor[] requestFactors = getValidationFactors(request);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Factors in request: ").append(Arrays.asList(requestFactors)).toString());
		}

		if (requestFactors == null || requestFactors.length < sessionFactors.length) {
			throw new InsufficientAuthenticationException(
					"Insufficient validator factors");
		}

		// session factors must appear in the request in the same order
		int i = 0;
		ValidationFactor expected;
		ValidationFactor actual;
		boolean match;
		for(int j=i; i<sessionFactors.length; i++) {
			expected = sessionFactors[i];
			match = false;
			for (; j<requestFactors.length; j++) {
				actual = requestFactors[j];
				if (actual.equals(expected)) {
					match = true;
					break;
				}
			}
			if (!match) {
				throw new InsufficientAuthenticationException(
						new StringBuffer().append(
						"Validation factor doesn't match: ").append(
						expected.getName()).toString());
			}
		}
	}
	
    public static ValidationFactor[] getValidationFactorsInSession() {
        return (ValidationFactor[])SessionUtil.get(ValidationFactor.class.getName());
    }
	
    public static ValidationFactor[] getValidationFactors(HttpServletRequest request) {
    	List<ValidationFactor> factors = new ArrayList<ValidationFactor>();

		ValidationFactor validationFactor;
		if (request != null) {
			String remoteAddress = request.getRemoteAddr();
			if (!TextUtil.isEmpty(remoteAddress)) {
				validationFactor = new ValidationFactor();
				validationFactor.setName("remote_address");
				validationFactor.setValue(remoteAddress);
				factors.add(validationFactor);
			}
				
			String remoteAddressXForwardFor = request.getHeader("X-Forwarded-For");
			if (!TextUtil.isEmpty(remoteAddressXForwardFor) && !remoteAddressXForwardFor.equals(remoteAddress)) {
				validationFactor = new ValidationFactor();
				validationFactor.setName("X-Forwarded-For");
				validationFactor.setValue(remoteAddressXForwardFor);
				factors.add(validationFactor);
			}
				
			String agent = request.getHeader("User-Agent");
			if (!TextUtil.isEmpty(agent)) {
				validationFactor = new ValidationFactor();
				validationFactor.setName("User-Agent");
				validationFactor.setValue(agent);
				factors.add(validationFactor);
			}
		} else {
			log.warn("No request passed in to get validation factors");
		}

		return factors.toArray(new ValidationFactor[factors.size()]);
	}
}
