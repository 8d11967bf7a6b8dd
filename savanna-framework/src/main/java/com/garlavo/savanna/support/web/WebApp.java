package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.support.hibernate.HibernateSessionEvent;

import javax.servlet.ServletContext;

/**
 * A web application can initialize the application by following
 * steps:
 * <ol>
 * <li>In <code>web.xml</code>, define context param <code>savanna.config</code>,
 * 	   add listener WebAppListener</li>
 *  <li><code>WebAppListener</code> automatically invokes
 *  	<code>WebApp.initialize</code> when application starts up
 *  </li>
 * </ol>
 * See following configuration examples:
 * 
 *  <pre>
 *  &lt;!-- 
 *  	savanna.home: where the Savanna.xml exists, usually WEB_HOME/WEB-INF
 *  	savanna.config: module configuration file, relative to savanna.home
 *  --&gt;
 *  &lt;context-param&gt; 
 *  	&lt;param-name&gt;savanna.config&lt;/param-name&gt;
 *  	&lt;param-value&gt;Savanna.xml&lt;/param-value&gt;
 *  &lt;/context-param&gt;
 *  
 *  &lt;listener&gt;
 *  	&lt;listener-class&gt;com.garlavo.savanna.support.web.WebAppListener&lt;/listener-class&gt;
 *  &lt;/listener&gt;
 *  </pre>
 * 
 *
 */
public class WebApp 
{
    
    /**
     * Only the first call does any work, so the first ServletContext is the one kept. Later calls,
     * such as the one from WebFilter.init, return at once.
     */
    public static void initialize(ServletContext sc)
    {
    	if(m_initialized) return;
    	// The flag is set before the config is loaded, so a failed Config.initialize is never
    	// retried by a later call.
    	m_initialized = true;
    	m_servletContext = sc;
    	 
        String home = sc.getInitParameter("savanna.home");
        // With no savanna.home parameter, the config home is the real path of /WEB-INF.
        if(home==null) home = "/WEB-INF";
    	Config.setHomePath(sc.getRealPath(home));
    	
    	Config.setConfigFile(sc.getInitParameter("savanna.config"));
    	Config.setWebapp(sc.getServletContextName());
        
        Logger log = Logger.getInstance(WebApp.class);
        log.info(sc.getServerInfo());
        
        // A config failure is only logged. STARTUP and the close-session event are still published
        // afterwards.
        try
        {
        	       Config.initialize();        	       
        }catch(Throwable th)
        {
        	log.error(th);
        }
         
         EventManager.getInstance().publish(ApplicationEvent.STARTUP);
         // the end of the start's work, as of a request's (WebTransactionFilter)
         EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
    }
    
    public static ServletContext getServletContext()
    {
    	return m_servletContext;
    }

    public static void destroy()
    {
    	// SHUTDOWN is published only once, and only after initialize ran. After this, initialize
    	// can run again.
    	if(m_initialized)
    	{
    		m_initialized = false;
    		EventManager.getInstance().publish(ApplicationEvent.SHUTDOWN);
    	}
    }
    
    private static boolean m_initialized = false;
    private static ServletContext m_servletContext;

}
