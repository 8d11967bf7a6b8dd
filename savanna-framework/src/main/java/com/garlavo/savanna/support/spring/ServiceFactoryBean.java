/*
 * Builds a ServiceDefinition from Spring property setters while also acting as a proxy factory
 * over the target, then registers that definition with the bean manager. Most setters forward
 * straight into the shared definition. setTarget records the target's class name. If no public
 * interface was given, it picks one from the class hierarchy and uses it as the proxy interface
 * too. afterPropertiesSet needs setBeanManager to have run first, fills in a missing name, and
 * hands the definition over.
 */
package com.garlavo.savanna.support.spring;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerAware;
import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceMethod;
import com.garlavo.savanna.common.service.ServiceMethodDesc;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;

import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/** Proxy factory bean implementation that exposes
 *  the service defined by the beans.
 */
public class ServiceFactoryBean extends ProxyFactoryBean
    implements InitializingBean, BeanNameAware,
               BeanManagerAware {
	static final long serialVersionUID = 257944059570993870L;

	/**
	 * Filled in by the setters and passed whole to the bean manager in afterPropertiesSet.
	 */
	private ServiceDefinition m_sd=new ServiceDefinition();
    private SpringBeanManager m_beanManager;
    
    public ServiceFactoryBean()
    {   	
    };
    public void setBeanName(String name) {
        m_sd.setBeanName(name);
    }

    public void setBeanManager(BeanManager factory) {
        // Any manager that is not a SpringBeanManager fails here with a ClassCastException.
        m_beanManager=(SpringBeanManager)factory;
    }

    public void setName(String name) {
        m_sd.setName(name);
    }

    public void setNamespace(String str) {
        m_sd.setNamespace(str);
    }

    public void setExport(boolean ret) {
        m_sd.setExport(ret);
    }

    public void setServiceType(String serviceType) {
        m_sd.setServiceType(serviceType);
    }

    public void setPublicInterface(String inf) throws ClassNotFoundException {
    	// This parameter isn't compatible in spring's two different versions
    	try
    	{
    		Method m=ClassUtil.resolveMethod(getClass(),"setProxyInterfaces",new Class[]{String[].class});
    		// The setter's parameter type decides the argument shape: String[] gets the name
    		// itself, and any other type gets a Class[] holding the class resolved from the name.
    		if(String[].class.equals(
    				m.getParameterTypes()[0]))
    			m.invoke(this, new Object[]{new String[]{inf}});
    		else
    			m.invoke(this, new Object[]{new Class[]{ClassUtil.resolveClass(inf)}});
    	}
    	catch(InvocationTargetException te)	{
    		// Unwraps the setter's own exception, so the cause is the real failure rather than the
    		// reflection wrapper.
    		throw new NestedRuntimeException(te.getTargetException());
    	}
    	catch(Exception e)	{
    		throw new NestedRuntimeException(e);
    	}    		
    	
        // Reached only if the proxy interfaces were set, so a failure above leaves the definition
        // unchanged.
        m_sd.setPublicInterface(inf);
    }

    public void setClassRef(String[] names) {
        m_sd.setClassRef(names);
    }

    protected Class getServiceInterface(Class[] intfs) {
        for(int i=0;i<intfs.length;i++) {
            // Listener interfaces are skipped. For [a listener sub-interface, Runnable] this
            // returns Runnable, and if every entry is a listener it returns null.
            if (!EventListener.class.isAssignableFrom(intfs[i])) {
                return intfs[i];
            }
        }
        return null;
    }

    public void setTarget(Object target) {
        super.setTarget(target);
        Class clazz=target.getClass();
        m_sd.setClassName(clazz.getName());
        // An interface already set explicitly takes precedence over the derived one.
        if (m_sd.getPublicInterface()==null) {//not defined force to the service interface
            Class temp=clazz;
            // Walks up the superclasses until one declares a non-listener interface. If a class
            // declares only listener interfaces but its parent implements Foo, Foo is chosen; if
            // nothing is found, the interface stays null.
            while(temp!=null) {
                Class intf=getServiceInterface(temp.getInterfaces());
                if (intf!=null) {
                    try {
                        setPublicInterface(intf.getName());
                    } catch(ClassNotFoundException ex) {//it's impossible to reach here
                        throw new IllegalArgumentException(ex.toString());            
                    }
                    break;
                }
                temp=temp.getSuperclass();
            }
        }
    }

    public void afterPropertiesSet() {
        // Get the target to proxied.
        Class target = getTargetSource().getTargetClass();
        if (target==null) {
            throw new IllegalStateException("target is not defined!");
        }

        // A bean named "orderService" with no explicit name is registered as "orderService".
        if (m_sd.getName()==null) m_sd.setName(m_sd.getBeanName());

        // Throws NullPointerException if setBeanManager was never called.
        m_beanManager.addServiceDefinition(m_sd);
    }

    public void setTargetMethods(ServiceMethod[] methods) {
        m_sd.setMethods(methods);
    }

    public void setMethodDescs(ServiceMethodDesc[] params) {
        m_sd.setMethodDescs(params);
    }
}
