/*
 * Defines a session event whose source is a boxed operation code, with one shared instance meaning
 * close.
 */
package com.garlavo.savanna.support.hibernate;

import java.util.EventObject;

public class HibernateSessionEvent extends EventObject {

	private static final long serialVersionUID = 8220665851715062532L;
	
	public static final HibernateSessionEvent CLOSE_SESSION_EVENT = new HibernateSessionEvent(0);

	public HibernateSessionEvent(int sessionOperation) {
		// The operation code becomes the EventObject source.
		super(new Integer(sessionOperation));
	}
	
	public boolean isClose(){
		// Identity check, so a separately built event with code 0 is not a close event.
		return this == CLOSE_SESSION_EVENT;
	}

}
