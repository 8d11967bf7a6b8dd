/*
 * Lets JUnit tests publish ApplicationEvent.STARTUP once and tells which webapp a test runs as.
 * The started flag is set either by startup() or when this listener receives a startup event.
 * After that, startup() only logs.
 */
package com.garlavo.savanna.support.junit;

import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.ApplicationEventListener;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.logger.Logger;

/**
 * According to this TestApp instance, ApplicationEvent.STARTUP 
 * can be simulated in JUnit testcases.
 */
public class TestApp implements ApplicationEventListener {
    public final static String ADMIN = "ADMIN";

    private boolean started;
    private String webapp; // ADMIN, another webapp name, or null

    public TestApp() {
    }

    public void setWebapp(String name) { webapp = name; }

    public boolean isAdmin() { return ADMIN.equals(webapp); }
    /**
     * True for any set name other than ADMIN. False when no webapp is set.
     */
    public boolean isAppServer() { return webapp != null && !isAdmin(); }

    public void onApplicationEvent(ApplicationEvent e) {
        if(e.isStartup()) started = true;
    }

    public void startup() {
        if(!started) {
        	// The flag is set before publishing, so repeated calls never publish twice.
        	started = true;
            Logger.getInstance(TestUtil.class).info("Post ApplicationEvent.STARTUP");
        	EventManager.getInstance().publish(ApplicationEvent.STARTUP);
        } else {
            Logger.getInstance(TestUtil.class).info("ApplicationEvent.STARTUP posted.");
        }
    }
}
