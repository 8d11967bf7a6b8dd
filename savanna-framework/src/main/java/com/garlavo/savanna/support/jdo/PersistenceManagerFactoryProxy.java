/*
 * Wraps a PersistenceManagerFactory in a dynamic proxy that is handed out as a bean. Each
 * PersistenceManager obtained through the proxy is registered with a ResourceManager, which closes
 * it when it disposes the resource. setTargetPersistenceManagerFactory must run before getObject,
 * which otherwise throws. Without a resource manager, managers are returned unregistered.
 */
package com.garlavo.savanna.support.jdo;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanFactory;
import com.garlavo.savanna.support.j2ee.ResourceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class PersistenceManagerFactoryProxy
    implements BeanFactory
{

    public void setResourceManager(ResourceManager rm)
    {
        m_rm = rm;
    }

    public void setTargetPersistenceManagerFactory(PersistenceManagerFactory pmf)
    {
        m_target = pmf;
        // The proxy implements only the PersistenceManagerFactory interface, so callers cannot
        // cast it to the target's concrete class.
        m_proxy = Proxy.newProxyInstance(pmf.getClass().getClassLoader(), new Class[] {
           PersistenceManagerFactory.class
        }, new PmfInvocationHandler());
    }

    public Object getObject()
        throws Exception
    {
        // Both fields are set by the same setter, so null here means that setter was never called.
        if(m_target == null || m_proxy == null)
            throw new Exception("targetPersistenceManagerFactory is not defined!");
        else
            return m_proxy;
    }

    private PersistenceManagerFactory m_target;
    private ResourceManager m_rm;
    private Object m_proxy;

    private class PmResource
        implements BeanDisposable
    {

        private PersistenceManager m_pm;

        public void beanDispose()
        {
            // Disposal closes the manager that was handed out.
            m_pm.close();
        }

        private PmResource()
        {
        }

    }


    private class PmfInvocationHandler
        implements InvocationHandler
    {

        public Object invoke(Object proxy, Method method, Object args[])
            throws Throwable
        {
            String methodName = method.getName();
            if(methodName.equals("equals"))
                return (proxy == args[0]) ? Boolean.TRUE : Boolean.FALSE;
            if(methodName.equals("hashCode"))
                return new Integer(hashCode());
            try
            {
                Object obj = method.invoke(m_target, args);
                // register each handed-out PersistenceManager so it is closed with the resource manager
                if(methodName.equals("getPersistenceManager"))
                {
                    PersistenceManager pm = (PersistenceManager)obj;
                    if(m_rm != null)
                    {
                        PmResource pmr = new PmResource();
                        pmr.m_pm = pm;
                        m_rm.addResource(pmr);
                    }
                }
                return obj;
            }
            catch(InvocationTargetException ex)
            {
                // Rethrows the target's own exception rather than the reflection wrapper.
                throw ex.getTargetException();
            }
        }

        private PmfInvocationHandler()
        {
        }

    }

}
