package com.garlavo.savanna.support.spring;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.ApplicationEventListener;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.javadoc.ClassJavadoc;
import com.garlavo.savanna.common.javadoc.JavadocManager;
import com.garlavo.savanna.common.javadoc.MethodJavadoc;
import com.garlavo.savanna.common.javadoc.ParamJavadoc;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceManager;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.common.service.ServiceMethod;
import com.garlavo.savanna.common.service.ServiceMethodDesc;
import com.garlavo.savanna.common.service.ServiceMethodParamDesc;
import com.garlavo.savanna.common.service.ServiceParam;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * This FileSystemXmlApplicationContext subclass is
 * the Savanna container's BeanManager.  It reads
 * this bean definitions from an XML file, and implements
 * the BeanManager interface.
 */
public class SpringBeanManager extends FileSystemXmlApplicationContext
							  implements BeanManager, ServiceManager, ApplicationEventListener {

	private static Logger m_log = Logger.getInstance(SpringBeanManager.class);
	/**
	 * Maps service name to ServiceDefinition. It is replaced by a new TreeMap on every refresh, so
	 * iteration follows name order.
	 */
	protected Map m_services;
	
	/**
	 * Constructor accepts a list of XML files containing
	 * Spring bean definitions.
	 */
	public SpringBeanManager(String[] files) {
		// The superclass constructor loads the files and calls refresh. Services are processed
		// before this instance is registered with the factory and the event manager.
		super(files);
		ServiceManagerFactory.setServiceManager(this);
		EventManager.getInstance().addListener(this);
	}

	/**
	 * Determines whether a bean has been defined in the
	 * BeanFactory.
	 * 
	 * @param beanName The bean name.
	 * @return True if <code>beanName</code> has been defined.
	 */
	public boolean isBeanDefined(String beanName) {
		return super.containsBeanDefinition(beanName);
	}

	/**
	 * Return the list of beans currently defined
	 * for this SpringBeanManager.
	 * 
	 * @return The names of the beans defined
	 * for this SpringBeanManager.
	 */
	public String[] getBeanNames() {
		return super.getBeanDefinitionNames();
	}

	/**
	 * Return the list of beans currently defined
	 * for this BeanManager.
	 * 
	 * @param clazz The class.
	 * @return The names of the beans defined
	 * for this BeanManager.
	 */
	public String[] getBeanNames(Class clazz) {
		return super.getBeanNamesForType(clazz);
	}

	/**
	 * Return the type of the bean with the given name.
	 * 
	 * @param name The bean name.
	 * @return The bean class, or null if it cannot be determined.
	 */
	public Class getBeanClass(String name) {
		return super.getType(name);
	}

    /**
     * @inheritDoc
     */
    public Object getService(String name) {
        // An unknown name throws IllegalArgumentException from getServiceDefinition.
        return getBean(getServiceDefinition(name).getBeanName());
    }

	/**
	 * Adds a service to this ServiceManager.
	 * 
	 * @param serviceDef The ServiceDefinition to add.
	 */
	public void addServiceDefinition(ServiceDefinition serviceDef) {
		// A definition with the same name replaces the earlier one. The map exists only once
		// refresh has run.
		m_services.put(serviceDef.getName(), serviceDef);
	}

	/**
	 * Gets a service definition from this ServiceManager.
	 * 
	 * @param name The service name.
	 */
	public ServiceDefinition getServiceDefinition(String name)
	  throws IllegalArgumentException {
		ServiceDefinition sd = (ServiceDefinition) m_services.get(name);
		if (sd == null) {
			// The message comes from the resource key, with the service name filled in.
			String s = TextUtil.lookup(null, "service.error.no.definition", name);
			throw new IllegalArgumentException(s);
		}
		return sd;
	}
	
	/**
	 * @return The array of services defined in this ServiceManager.
	 */
	public ServiceDefinition[] getServiceDefinitions() {
		ServiceDefinition[] ret = new ServiceDefinition[m_services.size()];
		return (ServiceDefinition[]) m_services.values().toArray(ret);
	}
	
	/**
	 * Overrides default onRefresh method to register bean post-processor
	 * and set statically retrievable BeanManager instance.
	 */
	protected void onRefresh() throws BeansException {
		// Spring calls onRefresh before creating singletons, so the factory entry and the
		// post-processor are already in place when beans are created.
		super.onRefresh();

		// now set up the BeanManagerFactory with this instance.
		BeanManagerFactory.setBeanManager(this);
		
		// now register the PostProcessor
		BeanPostProcessor processor = new SpringBeanPostProcessor(this);
		getBeanFactory().addBeanPostProcessor(processor);
	}
	
	/**
	 * Reload the container.
	 */
	public synchronized void refresh() {
		// A new map is created before super.refresh, so definitions added while beans are created
		// land in it. Earlier definitions are dropped.
		m_services = new TreeMap();
		super.refresh();

		m_log.debug("Processing services...");
		int services = 0;
		Map.Entry entry;
		ServiceDefinition serviceDef;
		for (Iterator it = m_services.entrySet().iterator();
			 it.hasNext();) {
			entry = (Map.Entry) it.next();
			serviceDef = (ServiceDefinition) entry.getValue();
			// A failing service is logged and not counted. The rest are still processed.
			try {
				m_log.debug(serviceDef.getBeanName());
				initServiceDefinition(serviceDef);
				services++;
			} catch (Throwable th) {
				m_log.error(th);
			}
		}
		m_log.info("Loaded " + services + " services");
	}

	private void initServiceDefinition(ServiceDefinition serviceDef)
	  throws ClassNotFoundException {
	  	ClassLoader cl = getClass().getClassLoader();
		// Loads and initializes the class with this class's loader.
		Class clazz = Class.forName(serviceDef.getClassName(), true, cl);

		if (serviceDef.getNamespace() == null) {
			serviceDef.setNamespace(getDefaultNamespace(clazz));
		}
		
		Class intf = null;
		if (serviceDef.getPublicInterface() == null) {
			// The default public interface is the first interface declared by the class or its
			// nearest superclass that declares one. It is stored back into the definition.
			Class c = clazz;
			while (c != null) {
				if (c.getInterfaces().length > 0) {
					intf = c.getInterfaces()[0];
					serviceDef.setPublicInterface(intf.getName());
					break;
				}
				c = c.getSuperclass();
			}
		} else {
			intf = ClassUtil.resolveClass(serviceDef.getPublicInterface(), clazz.getClassLoader());
		}
		
		// Javadoc for the implementation class is preferred. The interface's Javadoc is the
		// fallback.
		ClassJavadoc classDoc = 
		  JavadocManager.getInstance().getClassDoc(clazz.getName());
		if (classDoc == null) {
			if (intf != null) classDoc = JavadocManager.getInstance().getClassDoc(intf.getName());
		}

		// Without Javadoc, methods come from reflection on the interface, or on the class when
		// there is none.
		if (classDoc == null) {
			Method[] classMethods;
			if (intf == null) {
				classMethods = ClassUtil.getAllPublicMethods(clazz);
			} else {
				classMethods = ClassUtil.getAllPublicMethods(intf);
			}
		
			List methods = new ArrayList();
			for (int i=0; i < classMethods.length; i++) {
				Method method = classMethods[i];
				int modifier = method.getModifiers();
				if (Modifier.isStatic(modifier)) {
					continue;
				}
				if (!Modifier.isPublic(modifier)) {
					continue;
				}
				ServiceParam[] params =
				  new ServiceParam[method.getParameterTypes().length];
				for (int j=0; j < params.length; j++) {
					params[j] = new ServiceParam();
					// Placeholder names arg0, arg1, … stay unless a method description matches.
					params[j].setName("arg" + j);
					params[j].setType(method.getParameterTypes()[j].getName());
				}
			
				ServiceParam ret = null;
				if (!method.getReturnType().equals(Void.TYPE)) {
					ret = new ServiceParam();
					ret.setType(method.getReturnType().getName());
				}
			
				ServiceParam[] exceptions =
				  new ServiceParam[method.getExceptionTypes().length];
				for (int j=0; j < exceptions.length; j++) {
					exceptions[j] = new ServiceParam();
					exceptions[j].setName("exception" + j);
					exceptions[j].setType(method.getExceptionTypes()[j].getName());
				}
				ServiceMethod methodDef = new ServiceMethod();
				methodDef.setName(method.getName());
				methodDef.setReturnType(ret);
				methodDef.setArguments(params);
				methodDef.setExceptions(exceptions);

				/*
				 * check for method desc
				 */
				String methodName = methodDef.getName();
				ServiceMethodDesc[] methodDescs = serviceDef.getMethodDescs();
				if (methodDescs != null && methodDescs.length > 0) {
					for (int k=0; k<methodDescs.length; k++) {
						// an overload matches the description that lists as many parameters as it has
						if (methodDescs[k].getMethodName().equals(methodName)
						  && (methodDescs[k].getParams() == null ? 0 : methodDescs[k].getParams().length) == methodDef.getArguments().length) {
							ServiceMethodParamDesc[] paramDescs = methodDescs[k].getParams();
							ServiceParam[] serviceParams = methodDef.getArguments();
							for (int l=0; l<serviceParams.length; l++) {
								// Names and nillability are copied by position. The first matching
								// description wins.
								serviceParams[l].setName(paramDescs[l].getParamName());
								serviceParams[l].setNillable(paramDescs[l].isNilliable());
							}
							// Arguments are marked meaningful only when a description supplied
							// their names.
							methodDef.setArgumentMeaningful(true);
							methodDef.setRestMethodName(methodDescs[k].getRestMethodName());
							methodDef.setRestResponseMediaType(methodDescs[k].getRestResponseMediaType());
							methodDef.setNeedHttpServletRequest(methodDescs[k].isNeedHttpServletRequest());
							break;
						}
					}
				}

				methods.add(methodDef);
			}
			serviceDef.setMethods((ServiceMethod[])
			  methods.toArray(new ServiceMethod[methods.size()]));
		} else {
			MethodJavadoc[] methodDocs = classDoc.getMethods();
			List methods = new ArrayList();
			for (int i=0; i < methodDocs.length; i++) {
				ServiceMethod methodDef = new ServiceMethod();
				methodDef.setName(methodDocs[i].getName());
				methodDef.setDescription(methodDocs[i].getDescription());
				ParamJavadoc paramDoc = methodDocs[i].getReturnType();
				if (paramDoc != null) {
					ServiceParam ret = new ServiceParam();
					ret.setDescription(paramDoc.getDescription());
					ret.setType(paramDoc.getType());
					methodDef.setReturnType(ret);
				}
				// The Javadoc path records no exceptions.
				methodDef.setExceptions(new ServiceParam[0]);
		
				ServiceParam[] params =
				  new ServiceParam[methodDocs[i].getArguments().length];
				
				ClassLoader classLoader = clazz.getClassLoader();
				Class[] classArgs = new Class[params.length];
				
				for (int j=0; j < params.length; j++) {
					paramDoc = methodDocs[i].getArguments()[j];
					params[j] = new ServiceParam();
					params[j].setName(paramDoc.getName());
					params[j].setType(paramDoc.getType());
					params[j].setDescription(paramDoc.getDescription());

					// Nillable is set false only for parameters described as required; otherwise
					// it is left unchanged.
					if (isRequired(paramDoc.getDescription())) {
						params[j].setNillable(false);
					}
					// Resolved types are used to look up the real method below.
					classArgs[j] = ClassUtil.resolveClass(paramDoc.getType(), classLoader);
				}
				methodDef.setArguments(params);
				methodDef.setArgumentMeaningful(true);

				/*
				 * check whether this method appears in either
				 * list of public methods
				 */
				try {
					// A method is kept only if the interface, or the class when there is no
					// interface, has a public method with exactly these parameter types.
					if (intf == null) {
						clazz.getMethod(methodDef.getName(), classArgs);;
					} else {
						intf.getMethod(methodDef.getName(), classArgs);
					}
					methods.add(methodDef);
				} catch (NoSuchMethodException ex) {
					// listed in Javadoc but not a public method: skipped
				}
			}
			serviceDef.setAuthor(classDoc.getAuthor());
			serviceDef.setDescription(classDoc.getDescription());
			serviceDef.setVersion(classDoc.getVersion());
			serviceDef.setMethods((ServiceMethod[])
			  methods.toArray(new ServiceMethod[methods.size()]));
		}
	}

	/**
	 * Case-sensitive. "required, user id" and "user id, required" match; "Required user id" does
	 * not.
	 */
	private boolean isRequired(String desc) {
		return !TextUtil.isEmpty(desc) && 
		  (desc.startsWith("required") || desc.endsWith(", required"));
	}
	
	private static String getDefaultNamespace(Class clazz) {
		Package pkg = clazz.getPackage();
		// Classes in the default package get a null namespace.
		if (pkg == null) return null;
		
		String ns = pkg.getName();
		if (ns.startsWith("org.") ||
			ns.startsWith("com.") ||
			ns.startsWith("net.")) {
			int firstDot = ns.indexOf(".");
			int secondDot = ns.indexOf(".", firstDot + 1);
			if (firstDot > 0 && secondDot > 0) {
				String path = 
				  TextUtil.replace(ns.substring(secondDot), ".", "/");
				ns = "www" + ns.substring(firstDot, secondDot + 1) +
				  ns.substring(0, firstDot) + path;
			}
		}
		return "http://" + ns;
	}
	
	/**
	 * @inheritDoc
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		// A shutdown event closes this context.
		if (event.isShutdown()) {
			close();
		}
	}

}
