package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.support.web.WebApp;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.acegisecurity.ui.session.HttpSessionCreatedEvent;
import org.acegisecurity.ui.session.HttpSessionDestroyedEvent;
import org.springframework.context.ApplicationContext;

/**
 * Publishes session creation / destruction events to the application context.
 *
 * @see org.acegisecurity.ui.session.HttpSessionDestroyedEvent
 * @see org.acegisecurity.ui.session.HttpSessionCreatedEvent
 */
public class HttpSessionEventPublisher
	implements HttpSessionListener, ServletContextListener{

	private ApplicationContext appContext;

	public void contextInitialized(ServletContextEvent event) {
		// WebApp is initialized with the servlet context before the bean manager is fetched; keep
		// this order.
		WebApp.initialize(event.getServletContext());

		// The cast throws ClassCastException if the bean manager is not an ApplicationContext.
		appContext = (ApplicationContext)BeanManagerFactory.getBeanManager();
	}

	public void contextDestroyed(ServletContextEvent event) {

	}

	private ApplicationContext getContext() {
		return this.appContext;
	}

	/**
	 * Handles HttpSessionEvent's.
	 *
	 * @param event the session lifecycle event
	 */
	public void sessionCreated(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		// appContext is set only in contextInitialized, which the container runs before sessions
		// exist; otherwise this throws NullPointerException.
		getContext().publishEvent(new HttpSessionCreatedEvent(session));
	}

	/**
	 * Handles HttpSessionEvent's published by the hosting container.
	 *
	 * @param event the session lifecycle event published by the container
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		getContext().publishEvent(new HttpSessionDestroyedEvent(session));
	}
}
