package com.garlavo.savanna.common.event;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * The application's event bus. Each published event goes to every listener
 * that takes it: a listener interface (a <code>java.util.EventListener</code>,
 * such as {@link ApplicationEventListener},
 * <code>PermissionEventListener</code> or
 * <code>HibernateSessionEventListener</code>) whose method takes the event's
 * type.
 */
public class EventManager
{
    private static EventManager m_instance = new EventManager();

    private Logger m_log = Logger.getInstance(EventManager.class);
    /**
     * Listeners in the order added; addListener keeps each one only once, judged by equals.
     */
    private List m_listeners = new ArrayList();

    public static EventManager getInstance()
    {
        return m_instance;
    }

    public synchronized void addListener(EventListener listener)
    {
        if (!m_listeners.contains(listener))
        {
            m_listeners.add(listener);
        }
    }

    public synchronized void removeListener(EventListener listener)
    {
        m_listeners.remove(listener);
    }

    /**
     * Delivers the event to the listeners that take it, in the order they
     * were added. A listener that fails does not stop the others; the first
     * failure is thrown once all have the event.
     */
    public void publish(EventObject event)
    {
        Object[] listeners;
        synchronized (this)
        {
            // A snapshot taken under the lock, so delivery runs without holding it and listeners
            // may add or remove listeners while being told.
            listeners = m_listeners.toArray();
        }
        RuntimeException failure = null;
        for (int n = 0; n < listeners.length; n++)
        {
            // A listener with no interface method that takes this event type is skipped without
            // notice.
            Method m = getMethod(listeners[n].getClass(), event.getClass());
            if (m == null)
            {
                continue;
            }
            m_log.debug(event + " -> " + listeners[n].getClass().getName());
            try
            {
                m.invoke(listeners[n], new Object[] {event});
            }
            catch (Throwable th)
            {
                if (th instanceof InvocationTargetException)
                {
                    // Unwrapped so that the log and the rethrown failure show the listener's own
                    // exception.
                    th = ((InvocationTargetException) th).getTargetException();
                }
                m_log.error(th);
                if (failure == null)
                {
                    // Only the first failure is kept for the caller; later ones are only logged.
                    failure = NestedRuntimeException.valueOf(th);
                }
            }
        }
        if (failure != null)
        {
            throw failure;
        }
    }

    /**
     * Delivers the event, in a new thread if <code>async</code> (failures are
     * then only logged).
     */
    public void publish(final EventObject event, boolean async)
    {
        if (!async)
        {
            publish(event);
            return;
        }
        Thread th = new Thread("EventManager")
        {
            public void run()
            {
                try
                {
                    publish(event);
                }
                catch (RuntimeException ex)
                {
                    // logged by publish
                }
            }
        };
        // A daemon thread, so a pending delivery does not keep the JVM from exiting.
        th.setDaemon(true);
        th.start();
    }

    /**
     * The method of a listener interface of the class that takes the event.
     */
    private static Method getMethod(Class clazz, Class eventClass)
    {
        // Walks up the superclasses so that interfaces implemented by a base class count too; the
        // first match wins.
        for (Class c = clazz; c != null; c = c.getSuperclass())
        {
            Class[] intfs = c.getInterfaces();
            for (int k = 0; k < intfs.length; k++)
            {
                Method m = findMethod(intfs[k], eventClass);
                if (m != null)
                {
                    return m;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class intf, Class eventClass)
    {
        // EventListener itself is skipped and only its subinterfaces are searched. A method
        // matches when its single parameter is the event type or a supertype of it, so a method
        // taking EventObject takes every event.
        if (EventListener.class.isAssignableFrom(intf) && intf != EventListener.class)
        {
            Method[] ms = intf.getMethods();
            for (int n = 0; n < ms.length; n++)
            {
                Class[] types = ms[n].getParameterTypes();
                if (types.length == 1 && types[0].isAssignableFrom(eventClass))
                {
                    return ms[n];
                }
            }
        }
        // Inherited interfaces are searched too, so an interface that extends a listener interface
        // still matches.
        Class[] supers = intf.getInterfaces();
        for (int n = 0; n < supers.length; n++)
        {
            Method m = findMethod(supers[n], eventClass);
            if (m != null)
            {
                return m;
            }
        }
        return null;
    }
}
