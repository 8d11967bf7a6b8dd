package com.garlavo.savanna.common.event;

import java.util.EventObject;

/**
 * An event of the application's life cycle: it has started, it is being shut
 * down, or its settings are to be reloaded.
 */
public class ApplicationEvent extends EventObject
{
    static final long serialVersionUID = 5270409457339718316L;

    /**
     * The three shared instances. The is-methods compare the source string, so a subclass event
     * built with the same type string also matches.
     */
    public static final ApplicationEvent STARTUP = new ApplicationEvent("startup");
    public static final ApplicationEvent SHUTDOWN = new ApplicationEvent("shutdown");
    public static final ApplicationEvent REFRESH = new ApplicationEvent("refresh");

    protected ApplicationEvent(String type)
    {
        super(type);
    }

    public boolean isStartup()
    {
        return "startup".equals(getSource());
    }

    public boolean isShutdown()
    {
        return "shutdown".equals(getSource());
    }

    public boolean isRefresh()
    {
        return "refresh".equals(getSource());
    }
}
