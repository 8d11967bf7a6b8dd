package com.garlavo.savanna.common.util;

import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.ApplicationEventListener;
import com.garlavo.savanna.common.logger.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A self-check of the application, run when it starts (on
 * {@link ApplicationEvent#STARTUP}): a bean of a subclass, whose
 * <code>check()</code> reports what it finds wrong through
 * <code>fail(...)</code>. The failures are logged; with
 * <code>failfast</code> set, the first one stops the start.
 */
public abstract class AppCheck implements ApplicationEventListener
{
    private Logger m_log = Logger.getInstance(AppCheck.class);
    private boolean m_failfast = false;

    public boolean isFailfast()
    {
        return m_failfast;
    }

    public void setFailfast(boolean failfast)
    {
        m_failfast = failfast;
    }

    protected abstract void check() throws Exception;

    protected void fail(String message)
    {
        fail(Collections.singletonList(message));
    }

    protected void fail(List messages)
    {
        for (Iterator i = messages.iterator(); i.hasNext();)
        {
            // Every message is logged before failfast throws, so all failures of one check are
            // recorded.
            m_log.error(getClass().getName() + ": " + i.next());
        }
        if (m_failfast)
        {
            throw new IllegalStateException(getClass().getName() + " failed: " + messages);
        }
    }

    public void onApplicationEvent(ApplicationEvent event)
    {
        // Only the startup event runs the check; every other event is ignored.
        if (!event.isStartup())
        {
            return;
        }
        m_log.info("Check: " + getClass().getName());
        try
        {
            check();
        }
        catch (Exception ex)
        {
            // Without failfast an exception from check() is only logged and the start goes on;
            // with it, it is rethrown through NestedRuntimeException.valueOf, and so is the
            // IllegalStateException that fail() throws.
            if (m_failfast)
            {
                throw NestedRuntimeException.valueOf(ex);
            }
            m_log.error(ex);
        }
    }
}
