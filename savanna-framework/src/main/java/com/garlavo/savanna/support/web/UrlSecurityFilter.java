package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.Clock;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.IPPattern;
import com.garlavo.savanna.common.util.IPPatterns;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * url security filter. This filter allows (include=false) or denies (include=true)
 * requests with ip address or path register in <code>ipAddressList</code> or
 * <code>pathList</code>. You can use comma separated lists of ip addresses or paths.
 * The list of inclution/exclution is described in <code>/WEB-INF/web.xml</code> with
 * format like 
 * 
 * <code><pre>
    &lt;filter&gt;
       &lt;filter-name&gt;url security filter&lt;/filter-name&gt;
       &lt;filter-class&gt;com.garlavo.savanna.support.web.UrlSecurityFilter&lt;/filter-class&gt;
       &lt;init-param&gt;
          &lt;param-name&gt;pathList&lt;/param-name&gt;
          &lt;param-value&gt;
             /jsp/shuipan/index.html,
             /servlet/preview,
          &lt;/param-value&gt;
       &lt;/init-param&gt;
       
       &lt;init-param&gt;
          &lt;param-name&gt;ipAddressList&lt;/param-name&gt;
          &lt;param-value&gt;
          192.168.1.35,  192.168.1.148, 203.0.113.*,  *,
          &lt;/param-value&gt;
       &lt;/init-param&gt;
       
       &lt;init-param&gt;
          &lt;param-name&gt;include&lt;/param-name&gt;
          &lt;param-value&gt;
          false
          &lt;/param-value&gt;
       &lt;/init-param&gt;
       
       &lt;init-param&gt;
          &lt;param-name&gt;debug&lt;/param-name&gt;
          &lt;param-value&gt;
          true
          &lt;/param-value&gt;
       &lt;/init-param&gt;
    &lt;/filter&gt;
 *
 * </pre></code>
 * 
 * In above sample deploy descriptor, security rules are defined to 
 * 
 *  If value of include is true then paths listed in pathList are securitied.
 *  Paths and IP addresses should be separated by comma
 *  
 *  Path pattern values are they supported by TextUtil
 *  
 * 
 * This filter also injects some request attributes.
 * <ul>
 * <li>pathValid true or false
 * <li>ipValid true or false
 * <li>pathPattern the matched path pattern, if pathValid is true
 * </ul>
 * 
 * 
 * 
 *
 */

public class UrlSecurityFilter implements Filter
{
   
   /**
    * Whitespace around commas is dropped, and String.split drops trailing empty items, so "a , b,"
    * gives ["a", "b"].
    */
   protected final String REGEX_SEPARATOR = "\\s*,\\s*";
   
   protected boolean include;
   protected String paths[];
   protected IPPattern ipAddresses[];
   protected boolean debug;
   
   /**
    * Request attribute names. pathValid and ipValid hold Booleans; pathPattern holds the matched
    * pattern string.
    */
   public final static String PATH_VALID = "pathValid";
   public final static String IP_VALID = "ipValid";
   public final static String PATH_PATTERN = "pathPattern";
   
    public void init(FilterConfig config) throws ServletException
    { 
    	include = "true".equalsIgnoreCase(config.getInitParameter("include"));
        paths = parseInitParamAsArray(config,"pathList");
        ipAddresses = IPPatterns.getIPPatterns(parseInitParamAsArray(config,"ipAddressList"));
        debug = "true".equalsIgnoreCase(config.getInitParameter("debug"));
    }
    
    protected String[] parseInitParamAsArray(FilterConfig config, String paramName) {
        String paramValue = config.getInitParameter(paramName);
        // Null when absent or blank. The path loop treats null as no paths.
        return paramValue!=null && paramValue.trim().length()>0?split(paramValue):null;
    }
    
    protected String[] split(String pathList) {
        return pathList.split(REGEX_SEPARATOR);
    }
    
    public void destroy()
    { 
    }
    
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException
    {
        // Denied requests get 403 and never reach the chain.
        if(allowedAccess((HttpServletRequest)req)) {
            chain.doFilter(req, resp);
        }else{
            ((HttpServletResponse)resp).sendError(HttpServletResponse.SC_FORBIDDEN
                    ,
                    "Your IP address (" + req.getRemoteAddr()
                    + ") is not in allowed list of the request."
                    );                
        }
    }
    
   /**
    * Access needs the path check or the IP check to pass. Sets the pathValid, ipValid and
    * pathPattern attributes along the way.
    */
   protected boolean allowedAccess(HttpServletRequest req)
   {
   	   boolean pathMatches = false;
   	   boolean ipMatches = false;
   	   
   	   String reqPath = req.getServletPath();
   	   
   	   if(debug) debug("Req: "+reqPath);
   	   
       for (int i =0; paths != null && i< paths.length; i++) {
    	   String path = paths[i];
           if(TextUtil.matches(path,reqPath)) {
        	   // path pattern "/abc/x/Channel/*" should only matches "/abc/x/Channel/a"
        	   // Emphasis: "/abc/x/Channel/" should NOT matched
              if(!path.endsWith("/*") || !reqPath.endsWith("/")){
            	  pathMatches = true;
	              // pathPattern is set on any match, whatever include is.
	              req.setAttribute(PATH_PATTERN, path);
	              break;
              }
           }
       }
       
       // With include=false a listed path is allowed outright and other paths need the IP check.
       // With include=true a listed path needs the IP check and other paths are allowed.
       pathMatches = include ^ pathMatches;
       
       if(pathMatches && debug) debug("Allowed. Request not secure: "+reqPath); 
       
       // Holds the result after the include inversion, not the raw match.
       req.setAttribute(PATH_VALID, pathMatches);
       
       String ipAddr = req.getRemoteAddr();
       if(debug) debug("IP: "+ ipAddr);
       
       // No break: each matching pattern is logged. The result is the same as stopping at the
       // first match.
       for(int i =0; i<ipAddresses.length; i++)
       {
    	   IPPattern ipPattern = ipAddresses[i];
    	   if(ipPattern.matches(ipAddr))
    	   {
    		   if(debug) debug("Allowed. IP matches: "+ipPattern.getPattern());
    		   ipMatches = true;
    	   }
       }
       
       req.setAttribute(IP_VALID, ipMatches);
       
       if(!pathMatches && !ipMatches && debug)
      	 debug("Denied. Path not matches and IP matches no ip pattern.");
         
        return pathMatches || ipMatches;
    }
   
   protected void debug(String msg)
   {
       // Without a Config webapp the message goes to standard output, timestamped, instead of the
       // logger.
       if(Config.getWebapp()==null)
       {
	       StringBuffer b = new StringBuffer();
           b.append(Clock.now());
           b.append(" ");
           b.append(UrlSecurityFilter.class.getSimpleName());
           b.append(": ");
           b.append(msg);
           System.out.println(b.toString());
       }
       else
           Logger.getInstance(getClass()).debug(msg);
   }

}
