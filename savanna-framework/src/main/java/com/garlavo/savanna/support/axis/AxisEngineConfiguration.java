/*
 * Publishes the application's service definitions as Axis SOAP services by wrapping another WSDD
 * engine configuration and passing every engine-configuration call through to it. On the first
 * effective configureEngine call, and on each refresh application event, deployServices first
 * undeploys what this class deployed earlier. It then runs deployService on each definition from
 * the service manager. deployService builds a WSDD service with one operation per described method
 * and resolves argument, return and fault classes through the service instance's class loader. It
 * then registers bean or array type mappings for those classes recursively via
 * registerBeanMapping. The list of deployed service names serves as both the undeploy record and
 * the lock shared by these paths.
 */
package com.garlavo.savanna.support.axis;

import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.ApplicationEventListener;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceManager;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.common.service.ServiceMethod;
import com.garlavo.savanna.common.service.ServiceParam;
import com.garlavo.savanna.common.util.ClassUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.ConfigurationException;
import org.apache.axis.Handler;
import org.apache.axis.WSDDEngineConfiguration;
import org.apache.axis.constants.Style;
import org.apache.axis.deployment.wsdd.WSDDDeployment;
import org.apache.axis.deployment.wsdd.WSDDException;
import org.apache.axis.deployment.wsdd.WSDDHandler;
import org.apache.axis.deployment.wsdd.WSDDOperation;
import org.apache.axis.deployment.wsdd.WSDDRequestFlow;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.deployment.wsdd.WSDDTypeMapping;
import org.apache.axis.description.FaultDesc;
import org.apache.axis.description.JavaServiceDesc;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.handlers.soap.SOAPService;

/**
 * for Axis Engine
 */

public class AxisEngineConfiguration implements WSDDEngineConfiguration, ApplicationEventListener {
    private static Logger  m_log     = Logger.getInstance(AxisEngineConfiguration.class);

    /**
     * Prefix added once per array dimension when naming XML types, so Foo[][] becomes
     * ArrayOfArrayOf followed by the short name of Foo.
     */
    private static final String   JAVA_ARRAY = "ArrayOf";
    /**
     * Wrapped configuration that receives the delegated calls; services are added to and removed
     * from its deployment.
     */
    private WSDDEngineConfiguration m_ec;
    /**
     * QNames of the services this class deployed. It is also the monitor guarding deployment, and
     * when it is empty configureEngine treats nothing as deployed yet.
     */
    private List                    m_current = new ArrayList();

    public AxisEngineConfiguration(WSDDEngineConfiguration ec) {
        m_ec = ec;
        // Registering here lets refresh events redeploy the services at any time after
        // construction.
        EventManager.getInstance().addListener(this);
    }

    /**
     * Replaces the whole set. A service dropped from the service manager is undeployed and not
     * redeployed, and a definition that fails to deploy is skipped without stopping the rest.
     */
    private void deployServices() {
        synchronized (m_current) {
            // undeploy all currently deployed services
            for (int n = 0; n < m_current.size(); n++) {
                QName name = (QName)m_current.get(n);
                m_log.debug("Undeploy: " + name.getLocalPart());
                getDeployment().undeployService(name);
            }

            // Cleared before redeploying because deployService appends each successful name;
            // otherwise old names would be undeployed again on the next refresh.
            m_current.clear();

            // deploy all service methods
            ServiceManager sm = ServiceManagerFactory.getServiceManager();
            int count = 0;
            ServiceDefinition[] services = sm.getServiceDefinitions();
            for (int n = 0; n < services.length; n++) {
                if (deployService(services[n])) count++;
            }

            // The count includes only definitions for which deployService returned true.
            m_log.info("Deployed " + count + " services");
        }
    }

    private void log(Throwable th) {
      m_log.warn(th);
    }

    /**
     * Returns false, leaving the deployment untouched, in several cases: the definition has no
     * methods, is not exportable as WS, or its service instance cannot be obtained. It also
     * returns false when any method or type fails to resolve, or when no operation was built.
     */
    private boolean deployService(ServiceDefinition sd) {
        ServiceMethod[] methods = sd.getMethods();
        if (methods == null || methods.length == 0 || !sd.isExportable("WS")) return false;

        ServiceManager sm = ServiceManagerFactory.getServiceManager();

        String name = sd.getName();

        Class clazz = null;

        try {
            m_log.debug("Deploy: " + name);
            // The class comes from the live service instance, so method lookup and type resolution
            // use that instance's class and its class loader.
            clazz = sm.getService(name).getClass();
        } catch (Throwable th) {
            log(th);
            return false;
        }

        String ns = sd.getNamespace();
        QName qname = new QName(ns, name);
        Set set = new HashSet();

        WSDDService wsdd = new WSDDService();
        wsdd.setQName(qname);
        // Operations are dispatched by the Java provider registered under this name.
        wsdd.setProviderQName(new QName("http://xml.apache.org/axis/wsdd/providers/java", "SAVANNA/RPC"));
        // Wrapped style decides below whether complex returns get a return element QName, and
        // whether type mappings get an empty encoding style.
        wsdd.setStyle(Style.WRAPPED);
        wsdd.setParameter("scope", "Application");
        wsdd.setParameter("className", sd.getClassName());
        wsdd.setParameter("wsdlServiceElement", name);
        wsdd.setParameter("wsdlServicePort", name);
        wsdd.setParameter("wsdlPortType", name);

        JavaServiceDesc jsd = (JavaServiceDesc)wsdd.getServiceDesc();
        jsd.setName(name);
        jsd.setStyle(wsdd.getStyle());
        jsd.setDocumentation(sd.getDescription());
        jsd.setAllowedMethods(new ArrayList());

        ClassLoader cl = clazz.getClassLoader();
        boolean hasMethod = false;

        try {
            for (int m = 0; m < methods.length; m++) {
                ServiceParam[] args = methods[m].getArguments();
                // Filled from the declared argument type names so the exact Java method can be
                // found by signature.
                Class[] cargs = new Class[args.length];

                OperationDesc op = new OperationDesc();
                op.setParent(wsdd.getServiceDesc());
                op.setName(methods[m].getName());
                op.setDocumentation(methods[m].getDescription());

                op.setParent(jsd);

                for (int p = 0; p < args.length; p++) {
                    cargs[p] = ClassUtil.resolveClass(args[p].getType(), cl);
                }

                // getMethod throws when no public method matches the resolved signature. The catch
                // below then discards the whole service, not just this operation.
                op.setMethod(clazz.getMethod(op.getName(), cargs));

                // Setup return type
                ServiceParam ret = methods[m].getReturnType();
                // A missing return description is published as a void operation.
                if (ret == null) {
                    op.setReturnClass(void.class);
                } else {
                    Class retType = ClassUtil.resolveClass(ret.getType(), cl);

                    // Complex returns get an XML name built from array depth and short class name.
                    // For example, a Foo[] return gives the QName of namespace ns and ArrayOf
                    // followed by Foo's short name. Simple returns keep Axis's default naming.
                    if (isComplexType(retType)) {
                        Class rootType = retType;
                        StringBuffer buf = new StringBuffer();
                        while (rootType.isArray()) {
                            buf.append(JAVA_ARRAY);
                            rootType = rootType.getComponentType();
                        }
                        buf.append(ClassUtil.getShortName(rootType));

                        if (wsdd.getStyle() == Style.WRAPPED)
                            op.setReturnQName(new QName(ns, buf.toString()));
                        else
                            op.setReturnType(new QName(ns, buf.toString()));
                    }

                    op.setReturnClass(retType);

                    // Register the return type class
                    registerBeanMapping(wsdd, set, retType);
                }

                TypeMapping typeMapping = jsd.getTypeMapping();

                // Setup arguments
                for (int p = 0; p < args.length; p++) {
                    ParameterDesc param = new ParameterDesc();
                    param.setQName(new QName("", args[p].getName()));
                    param.setDocumentation(args[p].getDescription());
                    param.setMode(ParameterDesc.IN);
                    param.setTypeQName(typeMapping.getTypeQName(cargs[p]));
                    param.setJavaType(cargs[p]);

                    if (isComplexType(cargs[p])) {
                        registerBeanMapping(wsdd, set, cargs[p]);
                    }

                    param.setNillable(args[p].isNillable());
                    op.addParameter(param);
                }

                // Setup exceptions if we have any
                ServiceParam[] exceptions = methods[m].getExceptions();
                for (int i = 0; i < exceptions.length; i++) {
                    ServiceParam ex = exceptions[i];

                    // Only non-JDK exceptions are described as faults
                    if (!ex.getType().startsWith("java.") && !ex.getType().startsWith("javax.")) {
                        Class exClass = ClassUtil.resolveClass(ex.getType(), cl);
                        String shortName = ClassUtil.getShortName(exClass);

                        // Register the exception bean
                        registerBeanMapping(wsdd, set, exClass);

                        // Describe the exceptions
                        FaultDesc fault = new FaultDesc();
                        fault.setName(shortName);
                        fault.setClassName(ex.getType());
                        fault.setQName(new QName("", shortName));
                        fault.setXmlType(typeMapping.getTypeQName(exClass));
                        fault.setComplex(true);

                        // Each fault carries one IN part, named after the exception's short name,
                        // typed with its XML type and holding the exception bean.
                        ParameterDesc param = new ParameterDesc(fault.getQName(), ParameterDesc.IN, fault.getXmlType());
                        param.setJavaType(exClass);
                        ArrayList exceptionParams = new ArrayList();
                        exceptionParams.add(param);

                        fault.setParameters(exceptionParams);
                        op.addFault(fault);
                    }
                }

                // Add the operation to the service meta-data 
                wsdd.addOperation(new WSDDOperation(op));
                hasMethod = true;
            }

            // Only the definition's own namespace is mapped to this service.
            List nsList = new ArrayList();
            nsList.add(ns);

            jsd.setNamespaceMappings(nsList);

            String[] ref = sd.getClassRef();

            // Extra class names cover types not reachable from any method signature. Each one gets
            // a mapping, and all are joined with commas, so {a.B, c.D} becomes a.B,c.D.
            if (ref != null && ref.length > 0) {
                StringBuffer extra = new StringBuffer();
                for (int n = 0; n < ref.length; n++) {
                    Class retType = ClassUtil.resolveClass(ref[n], cl);
                    registerBeanMapping(wsdd, set, retType);

                    if (n > 0) extra.append(",");
                    extra.append(ref[n]);
                }

                wsdd.setParameter("extraClasses", extra.toString());
            }
        } catch (Throwable th) {
            m_log.error(th);
            return false;
        }

        if (!hasMethod) return false;

        WSDDDeployment deployment = getDeployment();

        // The same named handler is deployed into the global deployment again for every published
        // service.
        WSDDHandler handler = new WSDDHandler();
        handler.setName("VBNet_handler");
        handler.setType(new QName("http://xml.apache.org/axis/wsdd/providers/java", "com.garlavo.savanna.support.axis.NetClientMessageHandler"));
        deployment.deployHandler(handler);

        WSDDRequestFlow requestFlow = new WSDDRequestFlow();
        handler = new WSDDHandler();
        // This request-flow entry refers to the deployed handler by its name rather than by its
        // class.
        handler.setType(new QName("", "VBNet_handler"));
        requestFlow.addHandler(handler);
        wsdd.setRequestFlow(requestFlow);
        deployment.deployService(wsdd);

        // Recorded only after a successful deploy, so deployServices later undeploys exactly what
        // was published.
        synchronized (m_current) {
            m_current.add(qname);
        }

        return true;
    }

    /**
     * Treats everything except primitives, Number subclasses, String and Date subclasses as a bean
     * or array. So Boolean, Character and every array, including int[], count as complex.
     */
    private boolean isComplexType(Class clazz) {
        return !clazz.isPrimitive() && !Number.class.isAssignableFrom(clazz)
            && !String.class.equals(clazz)
            && !Date.class.isAssignableFrom(clazz);
    }

    /**
     * Deploys one type mapping per distinct class name reachable from clazz, walking array
     * component types and bean property types; set holds the names already done for this service.
     */
    private void registerBeanMapping(WSDDService service, Set set, Class clazz) throws WSDDException {
        // Skips null property types, which Introspector reports for some indexed properties, and
        // classes already mapped.
        if (clazz == null || set.contains(clazz.getName())) {
            return;
        }

        if (!isComplexType(clazz)) {
            return;
        }

        StringBuffer buf = new StringBuffer();
        Class root = clazz;
        while (root.isArray()) {
            buf.append(JAVA_ARRAY);
            root = root.getComponentType();
        }
        buf.append(ClassUtil.getShortName(root));

        WSDDTypeMapping mapping = new WSDDTypeMapping();
        String ns = service.getQName().getNamespaceURI();
        mapping.setQName( new QName(ns, buf.toString()));
        mapping.setLanguageSpecificType(clazz);

        // Arrays use Axis's array serializer factories; everything else uses the bean factories.
        if (clazz.isArray()) {
            mapping.setSerializer("org.apache.axis.encoding.ser.ArraySerializerFactory");
            mapping.setDeserializer("org.apache.axis.encoding.ser.ArrayDeserializerFactory");
        } else {
            mapping.setSerializer("org.apache.axis.encoding.ser.BeanSerializerFactory");
            mapping.setDeserializer("org.apache.axis.encoding.ser.BeanDeserializerFactory");
        }

        // Only wrapped services get an empty encoding style; other styles keep the mapping's
        // default.
        if (service.getStyle() == Style.WRAPPED)
            mapping.setEncodingStyle("");

        // The class name is marked right after this and before recursing, so a property that
        // refers back to its own class stops the recursion instead of looping.
        service.deployTypeMapping(mapping);

        // Mark this class complete so we don't do it again
        set.add(clazz.getName());

        // Recursively register class mapping for all properties
        if (clazz.isArray()) {
            // For example, Foo[][] registers itself, then Foo[], then Foo and Foo's property
            // types.
            registerBeanMapping(service, set, clazz.getComponentType());
        } else {
            try {
                BeanInfo info = Introspector.getBeanInfo(clazz);
                PropertyDescriptor[] pd = info.getPropertyDescriptors();
                for (int n = 0; n < pd.length; n++) {
                    // Skips the class property that every bean exposes through getClass().
                    if (!"class".equals(pd[n].getName())) {
                        registerBeanMapping(service, set, pd[n].getPropertyType());
                    }
                }
            } catch (IntrospectionException ex) {
                // Introspection failure is only logged. The mapping for clazz is already deployed,
                // but its property types are not walked.
                log(ex);
            }
        }
    }

    /////////////////// WSDDEngineConfiguration methods

    public WSDDDeployment getDeployment() {
        // All deployments and undeployments in this class act on the wrapped configuration's
        // deployment.
        return m_ec.getDeployment();
    }

    /**
     * Acts only while nothing is deployed, so repeated calls do not redeploy. If no service
     * deployed, the next call configures the wrapped engine and tries again.
     */
    public void configureEngine(AxisEngine engine)
            throws ConfigurationException {
        synchronized (m_current) {
            if (m_current.size() == 0) {
                m_ec.configureEngine(engine);
                deployServices();
            }
        }
    }

    public Handler getHandler(QName qname)
            throws ConfigurationException {
        // This and the following methods pass straight through to the wrapped configuration.
        return m_ec.getHandler(qname);
    }

    public Handler getTransport(QName qname)
            throws ConfigurationException {
        return m_ec.getTransport(qname);
    }

    public Handler getGlobalRequest()
            throws ConfigurationException {
        return m_ec.getGlobalRequest();
    }

    public Handler getGlobalResponse()
            throws ConfigurationException {
        return m_ec.getGlobalResponse();
    }

    public Hashtable getGlobalOptions()
            throws ConfigurationException {
        return m_ec.getGlobalOptions();
    }

    public List getRoles() {
        return m_ec.getRoles();
    }

    public void writeEngineConfig(AxisEngine engine)
            throws ConfigurationException {
        m_ec.writeEngineConfig(engine);
    }

    public TypeMappingRegistry getTypeMappingRegistry()
            throws ConfigurationException {
        return m_ec.getTypeMappingRegistry();
    }

    public SOAPService getService(QName qname)
            throws ConfigurationException {
        return m_ec.getService(qname);
    }

    public SOAPService getServiceByNamespaceURI(String namespace)
            throws ConfigurationException {
        return m_ec.getServiceByNamespaceURI(namespace);
    }

    public Iterator getDeployedServices()
            throws ConfigurationException {
        return m_ec.getDeployedServices();
    }

    public void onApplicationEvent(ApplicationEvent event) {
        // Any refresh event undeploys and redeploys every service, picking up changed definitions.
        if (event.isRefresh()) {
            deployServices();
        }
    }
}
