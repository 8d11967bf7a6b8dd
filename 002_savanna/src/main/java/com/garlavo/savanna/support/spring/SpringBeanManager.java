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

/** A bean manager built on top of Spring.
 */
public class SpringBeanManager extends FileSystemXmlApplicationContext
    implements BeanManager, ServiceManager, ApplicationEventListener {

    private static Logger m_log=Logger.getInstance(SpringBeanManager.class);

    public SpringBeanManager(String[] file) {
        super(file);
        ServiceManagerFactory.setServiceManager(this);

        EventManager.getInstance().addListener(this);
    }

    public boolean isBeanDefined(String beanName) {
        return super.containsBeanDefinition(beanName);
    }

    public String[] getBeanNames() {
        return super.getBeanDefinitionNames();
    }
    
    public String[] getBeanNames(Class beanType) {
        return super.getBeanNamesForType(beanType);
    }

    public Class getBeanClass(String name) {
        return super.getType(name);
    }

    public Object getService(String bizid) {
        return getBean(getServiceDefinition(bizid).getBeanName());
    }

    protected Map m_services;
    public void addServiceDefinition(ServiceDefinition sd) {
        m_services.put(sd.getName(), sd);
    }

    public ServiceDefinition getServiceDefinition(String name) throws IllegalArgumentException {
        ServiceDefinition sd=(ServiceDefinition)m_services.get(name);
        if (sd==null) {
            String s=TextUtil.lookup(null,"service.error.no.definition",name);
            throw new IllegalArgumentException(s);
        }
        return sd;
    }

    public ServiceDefinition[] getServiceDefinitions() {
        ServiceDefinition[] ret=new ServiceDefinition[m_services.size()];
        return (ServiceDefinition[])m_services.values().toArray(ret);
    }

    /** Registers this manager as the bean manager and
     *  adds the bean post processor.
     *
     *  @throws BeansException if failed
     */
    protected void onRefresh() throws BeansException {
        super.onRefresh();
        BeanManagerFactory.setBeanManager(this);

        BeanPostProcessor postProc=new SpringBeanPostProcessor(this);
        getBeanFactory().addBeanPostProcessor(postProc);
    }

    public synchronized void refresh() {
        m_services=new TreeMap();

        super.refresh();

        m_log.debug("Processing services...");
        int services=0;
        for(Iterator i=m_services.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry=(Map.Entry)i.next();
            ServiceDefinition serviceDef=(ServiceDefinition)entry.getValue();
            try {
                m_log.debug(serviceDef.getBeanName());
                initServiceDefinition(serviceDef);
                services++;
            } catch (Throwable th) { // A broken service definition is logged and skipped
                m_log.error(th);
            }
        }

        m_log.info("Loaded "+services+" services");
    }

    private void initServiceDefinition(ServiceDefinition serviceDef)
        throws ClassNotFoundException {
        // Load the service class with this manager's class loader.
    	ClassLoader cl=getClass().getClassLoader();
        Class clazz=Class.forName(serviceDef.getClassName(),true, cl);

        // Init the namespace by the package name
        if (serviceDef.getNamespace()==null) {
            serviceDef.setNamespace(getDefaultNamespace(clazz));
        }

        // Init the public interface.
        Class intf=null;
        if (serviceDef.getPublicInterface()==null) {
            Class temp=clazz;
            while(temp!=null) {
                if (temp.getInterfaces().length>0) {
                    intf=temp.getInterfaces()[0];
                    serviceDef.setPublicInterface(intf.getName());
                    break;
                }
                temp=temp.getSuperclass();
            }
        } else {
            intf=ClassUtil.resolveClass(serviceDef.getPublicInterface(),clazz.getClassLoader());
        }

        // Init the methods set
        ClassJavadoc classDoc=JavadocManager.getInstance().getClassDoc(clazz.getName());
        if ((classDoc==null) && (intf!=null)) {
            classDoc=JavadocManager.getInstance().getClassDoc(intf.getName());
        }

        if (classDoc==null) { //We just collect all public methods for usage
            Method[] methods;
            if (intf==null) {
                methods=ClassUtil.getAllPublicMethods(clazz);
            } else {
                methods=ClassUtil.getAllPublicMethods(intf);
            }
            List list=new ArrayList();

            for(int i=0;i<methods.length; i++) {
                Method method=methods[i];
                int modif=method.getModifiers();

                if ((Modifier.isStatic(modif)) || (!Modifier.isPublic(modif))) {
                    continue;
                }

                // Set method arguments
                ServiceParam[] params=new ServiceParam[method.getParameterTypes().length];
                for(int j=0; j<params.length; j++) {
                    params[j]=new ServiceParam();
                    params[j].setName("arg"+j);
                    params[j].setType(method.getParameterTypes()[j].getName());
                }

                // Set return type
                ServiceParam ret=null;
                if (!method.getReturnType().equals(Void.TYPE)) {
                    ret=new ServiceParam();
                    ret.setType(method.getReturnType().getName());
                }

                // Set exception types
                ServiceParam[] exceptions=new ServiceParam[method.getExceptionTypes().length];
                for(int j=0;j<exceptions.length; j++) {
                    exceptions[j]=new ServiceParam();
                    exceptions[j].setName("exception"+j);
                    exceptions[j].setType(method.getExceptionTypes()[j].getName());
                }

                // Set method definition
                ServiceMethod methodDef=new ServiceMethod();
                methodDef.setName(method.getName());
                methodDef.setReturnType(ret);
                methodDef.setArguments(params);
                methodDef.setExceptions(exceptions);

                // Get properties from the method description from the Configuration file
                String methodName=methodDef.getName();
                ServiceMethodDesc[] methodDescs=serviceDef.getMethodDescs();
                if (methodDescs!=null && methodDescs.length>0){
                    for(int j=0;j<methodDescs.length;j++){
                        if(methodDescs[j].getMethodName().equals(methodName)){                       
                            ServiceMethodParamDesc[] paramDescs=methodDescs[j].getParams();
                            ServiceParam[] serviceParams=methodDef.getArguments();
                            for(int k=0;k<serviceParams.length;k++){
                                serviceParams[k].setName(paramDescs[k].getParamName());
                                serviceParams[k].setNillable(paramDescs[k].isNilliable());
                            }
                            methodDef.setArgumentMeaningful(true);
                            
                            methodDef.setRestMethodName(methodDescs[j].getRestMethodName());
                            methodDef.setRestResponseMediaType(methodDescs[j].getRestResponseMediaType());
                            methodDef.setNeedHttpServletRequest(methodDescs[j].isNeedHttpServletRequest());
                            
                            break;
                        }                        
                    }
                }
                list.add(methodDef);
            }
            serviceDef.setMethods((ServiceMethod[])list.toArray(new ServiceMethod[list.size()]));
        } else {
            MethodJavadoc[] javadocs=classDoc.getMethods();
            List list=new ArrayList();
            for(int i=0;i<javadocs.length; i++) {
                ServiceMethod sm=new ServiceMethod();
                sm.setName(javadocs[i].getName());
                sm.setDescription(javadocs[i].getDescription());

                ParamJavadoc javadoc=javadocs[i].getReturnType();
                if (javadoc!=null) {
                    ServiceParam ret=new ServiceParam();
                    ret.setDescription(javadoc.getDescription());
                    ret.setType(javadoc.getType());

                    sm.setReturnType(ret);
                }

                ServiceParam[] params=new ServiceParam[javadocs[i].getArguments().length];
                ClassLoader CLoader=clazz.getClassLoader();
                Class[] paraList=new Class[params.length]; // Used to get service definition via reflection
                for(int j=0; j<params.length; j++) {
                    javadoc=javadocs[i].getArguments()[j];

                    params[j]=new ServiceParam();
                    params[j].setName(javadoc.getName());
                    params[j].setType(javadoc.getType());

                    params[j].setDescription(javadoc.getDescription());
                    if (isRequired(javadoc.getDescription())) {
                        params[j].setNillable(false);
                    }
                    paraList[j]=ClassUtil.resolveClass(javadoc.getType(),CLoader);
                }
                sm.setArguments(params);

                sm.setArgumentMeaningful(true);

                try{ // Only keep methods that really exist with this parameter list
                    if(intf==null){
                        clazz.getMethod(sm.getName(),paraList);
                    }
                    else{
                        intf.getMethod(sm.getName(),paraList);
                    }
                    list.add(sm);
                }
                catch(NoSuchMethodException e){                
                }
            }

            serviceDef.setAuthor(classDoc.getAuthor());
            serviceDef.setDescription(classDoc.getDescription());
            serviceDef.setVersion(classDoc.getVersion());

            serviceDef.setMethods((ServiceMethod[])list.toArray(new ServiceMethod[list.size()]));
        }
    }

    private boolean isRequired(String desc) {
        // required, maxlength = 2
        // optional, maxlength = 4, required
        return (!TextUtil.isEmpty(desc)) && (desc.startsWith("required") || desc.endsWith(", required"));
    }

    private static String getDefaultNamespace(Class clazz) {
        String ns;
        Package pkg=clazz.getPackage();
        if (pkg==null) {
            return null;
        } else {
            ns=pkg.getName();
            if (ns.startsWith("org.")||ns.startsWith("com.")
                ||ns.startsWith("net.")) {
                int k1=ns.indexOf(".");
                int k2=ns.indexOf(".",k1+1);
                if ((k1>0) && (k2>0)) {
                    String path=TextUtil.replace(ns.substring(k2),".","/");
                    ns="www"+ns.substring(k1,k2+1)+ns.substring(0,k1)+path;
                }
            }
        }
        return "http://"+ns;
    }

    public void onApplicationEvent(ApplicationEvent event) {
        if (event.isShutdown()) {
            close();
        }
    }
}
