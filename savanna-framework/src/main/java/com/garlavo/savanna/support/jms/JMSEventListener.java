package com.garlavo.savanna.support.jms;

import java.util.EventListener;

/**
 * Receives JMSEvent notifications.
 */
public interface JMSEventListener extends EventListener {

	/**
	 * Handle the JMSEvent
	 * 
	 * @param event to be handled
	 */
	public void onJMSEvent(JMSEvent event);
}
