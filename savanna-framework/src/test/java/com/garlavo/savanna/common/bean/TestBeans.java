/*
 * Bean classes loaded from the test bean files; each records or exposes what its container does to
 * it. Life keeps its name, manager and injected product and counts initialise and dispose calls.
 * Maker hands out a string built from its text. Listener collects both application and permission
 * events in one list. Check fails start-up while its static flag is false.
 */
package com.garlavo.savanna.common.bean;

import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.ApplicationEventListener;
import com.garlavo.savanna.common.util.AppCheck;
import com.garlavo.savanna.security.PermissionEvent;
import com.garlavo.savanna.security.PermissionEventListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Beans of the test bean files.
 */
public class TestBeans
{
    /** Records what its container does to it. */
    public static class Life implements BeanInitializable, BeanDisposable, BeanNameAware, BeanManagerAware
    {
        public String name;
        public BeanManager beanManager;
        public Object product;
        /**
         * Incremented on each beanInitialize call, so tests can check that a bean is initialised
         * only once.
         */
        public int inits;
        public int disposes;

        public void setBeanName(String name)
        {
            this.name = name;
        }

        public void setBeanManager(BeanManager beanManager)
        {
            this.beanManager = beanManager;
        }

        public void setProduct(Object product)
        {
            this.product = product;
        }

        public void beanInitialize()
        {
            inits++;
        }

        public void beanDispose()
        {
            disposes++;
        }
    }

    /** A factory bean: the container hands out its product. */
    public static class Maker implements BeanFactory
    {
        /**
         * With text "wood", getObject returns "made of wood".
         */
        private String m_text;

        public void setText(String text)
        {
            m_text = text;
        }

        public Object getObject()
        {
            return "made of " + m_text;
        }
    }

    public interface Greeter
    {
        String greet(String name);
    }

    public static class Hello implements Greeter
    {
        public String greet(String name)
        {
            return "Hello " + name;
        }
    }

    /** Keeps the events that reach it. */
    public static class Listener implements ApplicationEventListener, PermissionEventListener
    {
        /**
         * Public and shared by both listener methods, so application and permission events stay in
         * their order of arrival in one list.
         */
        public List<EventObject> events = new ArrayList<EventObject>();

        public void onApplicationEvent(ApplicationEvent event)
        {
            events.add(event);
        }

        public void permissionChanged(PermissionEvent event)
        {
            events.add(event);
        }
    }

    /** A start-up check that fails while the application is not ready. */
    public static class Check extends AppCheck
    {
        /**
         * Static, so it is shared by every Check and stays set across tests until reset; a test
         * sets it to false to make check fail.
         */
        public static boolean ready = true;

        protected void check()
        {
            if (!ready)
                fail("not ready");
        }
    }
}
