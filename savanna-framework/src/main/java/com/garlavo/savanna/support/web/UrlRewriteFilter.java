package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Rewrite request params according to user defined rules. The rules are defined
 * in rewriteParams parameter of this filter as follow:
 * 
 * <ul>
 * <li>PARAM_RULES := PARAM_DEF + PARAM_RULES | PARAM_DEF</li>
 * <li>PARAM_DEF := PARAM_NAME ':{'REGEX'}'OPERATOR'{'REPLACEMENT'};'</li>
 * <li>OPERATOR := '+' | '-' | '/'</li>
 * <li>PARAM_NAME := all word characters, case sensitive</li>
 * <li>REGEX := regular expression for matching words to be replaced</li>
 * <li>REPLACEMENT := replacement of the matched regex</li>
 * </ul>
 * 
 * <h3>Sample rule:z:{C}/{AC}</h3>
 * 
 * <pre>
 * It means: on receiving request with param:value=&quot;ccaaddzz&quot;,
 * The filter will pass a request with param:value=&quot;ccaaaaddzz&quot;
 * to servlet's doXXX method.
 * 
 *      +		Prefix z with {REPLACEMENT}, if input has a z
 *      -		Replace z with {REPLACEMENT}, if input has a z
 *      /		Replace all z with {REPLACEMENT}, if input has a z
 *      C		Chinese character
 *      AC		A Chinese character
 * 
 * Input		Output with 
 *            			+				-					/
 *       null           null			null				null
 *       ""				""				""					""		
 *       z				Azz				Az					Az
 *       azbc			azbc			azAcbc				azAcbc
 *       zz				Azz				Az					Azz
 *       ccaa			ccaa			ccaa				ccaa
 *       cazzdd			Azzdd			cAzddd				cAzddd
 *       ccaaddzz		ccaaddzz		ccaaddAzz			ccaaddAz
 * </pre>
 * 
 * <p>
 * Aplication: a web application needs to take 2 URL parameters item and itemid.
 * Users request for order information of an item by issuing URL like
 * http://localhost:8080/oderdetail.do?item=HTC+Dream&itemid=1234. The URL leads
 * to a page opened and the item and itemid entered automatically. user only
 * needs to click submit button. In other words, the page submission does not
 * need users to select item and input itemid by hand. However, user issued URL
 * with incorrect encoding itemid=+is not 12. Putting a filter with the follow
 * rule will solve the problem. It filters the request and submits a request to
 * doXXX methods with param value
 * "Please input a number greater than 3 for itemid".
 * 
 * <pre>
 * itemid:{^$|\W*}/{Please input a number greater than 3 for itemid};
 * </pre>
 * 
 * filter mapping:
 * 
 * <pre>
 * &lt;filter&gt;
 *    &lt;filter-name&gt;itemid filter&lt;/filter-name&gt;
 *    &lt;filter-class&gt;com.garlavo.savanna.support.web.UrlRewriteFilter&lt;/filter-class&gt;
 *    &lt;init-param&gt;
 *       &lt;param-name&gt;rewriteParams&lt;/param-name&gt;
 *       &lt;param-value&gt;itemid:{^$|\W*}/{Please input a number greater than 3 for itemid}&lt;/param-value&gt;
 *    &lt;/init-param&gt;
 * &lt;/filter&gt;
 * </pre>
 * 
 */
public class UrlRewriteFilter extends AbstractUrlFilter
{
	/**
	 * Groups: 1 is the parameter name (may be empty), 2 the regex up to the first '}' followed by
	 * an operator, 3 the operator, 4 the replacement with its braces, up to the next ';'. A
	 * replacement therefore cannot contain ';'.
	 */
	private static final Pattern PATTERN_PARAM = Pattern.compile("(\\w*):\\{(.*?)\\}([\\+\\-/])(.*?);");
	private static final String SEPARATOR = ";";

	private Map rewriteParams;

	public void init(FilterConfig config) throws ServletException
	{
		super.init(config);
		String initParam = TextUtil.trim(config.getInitParameter("rewriteParams"));
		if (!TextUtil.isEmpty(initParam))
		{
			// The last rule may omit ';'. "z:{C}/{AC}" becomes "z:{C}/{AC};" so the pattern finds
			// it.
			if (!initParam.endsWith(SEPARATOR))
				initParam = initParam + SEPARATOR;

			rewriteParams = new HashMap();
			// Text that fits no rule is skipped without notice.
			for (Matcher m = PATTERN_PARAM.matcher(initParam); m.find();)
			{
				if (m.groupCount() != 4)
				{
					debug("Ignore parameter rewrite rule: " + m.group());
					continue;
				}

				if (debug)
					debug("Enlist parameter rewrite rule: " + m.group());

				// One rule per parameter: a later rule for the same name replaces the earlier one.
				rewriteParams.put(m.group(1), new RewriteRule(m.group(2), m.group(3).charAt(0), m.group(4)));
			}

		}

	}

	public void destroy()
	{
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
			ServletException
	{

		// Null only when rewriteParams is blank. A value yielding no rules still wraps requests
		// with an empty map.
		if (rewriteParams == null)
		{
			chain.doFilter(req, resp);
			return;
		}

		HttpServletRequest hreq = (HttpServletRequest) req;
		// Requests outside urlPatterns pass on unwrapped.
		if (!matches(hreq))
		{
			chain.doFilter(req, resp);
			if (debug)
				debug("Req not matching: " + hreq.getServletPath());
			return;
		}

		final Map rewriteParams = this.rewriteParams;
		HttpServletRequestWrapper reqWrapper = new HttpServletRequestWrapper(hreq)
		{
			public String getParameter(String name)
			{
				String value = super.getParameter(name);
				RewriteRule rule = (RewriteRule) rewriteParams.get(name);
				// A missing parameter stays null, since RewriteRule returns null for null.
				return rule == null ? value : rule.rewrite(value);
			}

			public String[] getParameterValues(String name)
			{
				String[] values = super.getParameterValues(name);
				return rewriteValues(name, values, rewriteParams);
			}

			private String[] rewriteValues(String name, String[] values, Map rewriteParams)
			{

				// Null and empty arrays go back as they are.
				if (values == null || values.length == 0)
					return values;
				RewriteRule rule = (RewriteRule) rewriteParams.get(name);
				if (rule == null)
					return values;
				for (int i = 0; i < values.length; i++)
				{
					String value = values[i];
					values[i] = rule == null ? value : rule.rewrite(value);
				}

				return values;
			}

			public Map getParameterMap()
			{
				Map paramMap = super.getParameterMap();
				if (paramMap == null)
					return null;

				// A new map with each value array rewritten, returned read-only like the
				// container's own parameter map.
				Map rewritten = new HashMap();
				Iterator i = paramMap.entrySet().iterator();
				while (i.hasNext())
				{
					Map.Entry param = (Map.Entry) i.next();
					rewritten.put(param.getKey(), rewriteValues((String) param.getKey(), (String[]) param
							.getValue(), rewriteParams));
				}

				return Collections.unmodifiableMap(rewritten);
			}
		};
		chain.doFilter(reqWrapper, resp);
	}
}
