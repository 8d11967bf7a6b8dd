/*
 * Callback interface for receivers of HibernateSessionEvent notifications.
 */
package com.garlavo.savanna.support.hibernate;

import java.util.EventListener;

public interface HibernateSessionEventListener extends EventListener {
	
	public void onHibernateSessionEvent(HibernateSessionEvent e);

}
