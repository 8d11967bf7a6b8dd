/*
 * Exposes a JAX-RPC web service, found through a WSDL URL and a namespace-qualified service name,
 * as a dynamic proxy of the configured service interface. The first getObject call builds the
 * Service and the proxy and caches them, so the setters must be called before it. Each call on the
 * proxy reaches invoke, which builds a fresh dynamic Call named after the Java method and passes
 * the arguments. Failures are unwrapped and rethrown as unchecked or declared exceptions, or are
 * otherwise wrapped.
 */
package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.service.AbstractServiceFactory;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.ServiceFactory;

/**
 * Service factory for a JAX-RPC service.
 * <p>
 * This class creates a JAX-RPC service using dynamic call and creates an
 * application-specific service interface Proxy that exposes the
 * web-service as a local one.
 */
public class JaxRpcServiceFactory extends AbstractServiceFactory implements InvocationHandler {

    // ===== MEMBER VARIABLES ==================================================

    private URL m_wsdlUrl;

    private String m_namespace;

    private String m_serviceName;

    private String m_userName;

    private String m_password;

    /**
     * Defaults to true, so every Call asks for session maintenance unless this is turned off.
     */
    private boolean m_maintainSession = true;

    /**
     * Both this and m_proxy stay null until getObject succeeds.
     */
    private Service m_service;

    private Object m_proxy;

    // ===== BEAN METHODS ======================================================

    public URL getWsdlUrl() {
        return m_wsdlUrl;
    }

    public void setWsdlUrl(URL wsdlUrl) {
        m_wsdlUrl = wsdlUrl;
    }

    public String getNamespace() {
        return m_namespace;
    }

    public void setNamespace(String namespace) {
        m_namespace = namespace;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public void setServiceName(String serviceName) {
        m_serviceName = serviceName;
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public void setMaintainSession(boolean maintainSession) {
        m_maintainSession = maintainSession;
    }

    // ===== METHODS ===========================================================

    protected Service createService() throws ServiceException {
        // The checks run in this order, so the first missing property is the one reported; the
        // service interface comes from the superclass.
        if (getServiceName() == null)
            throw new IllegalStateException("serviceName not defined!");

        if (getWsdlUrl() == null)
            throw new IllegalStateException("wsdlUrl not defined!");

        if (getServiceInterface() == null)
            throw new IllegalStateException("serviceInterface not defined!");

        ServiceFactory factory = ServiceFactory.newInstance();
        QName serviceQName = new QName(getNamespace(), getServiceName());
        return factory.createService(getWsdlUrl(), serviceQName);
    }

    protected Call createCall(Method method) throws ServiceException {
        // Only the first port returned by getPorts is used, and the operation is the Java method
        // name, so interface methods must match WSDL operation names.
        Call call = m_service.createCall((QName) m_service.getPorts().next(), method.getName());

        if (m_maintainSession)
            call.setProperty(Call.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        if (m_userName != null)
            call.setProperty(Call.USERNAME_PROPERTY, m_userName);
        if (m_password != null)
            call.setProperty(Call.PASSWORD_PROPERTY, m_password);

        return call;
    }

    protected Object createProxy() {
        Class api = getServiceInterface();
        ClassLoader cl = api.getClassLoader();
        return Proxy.newProxyInstance(cl, new Class[] { api }, this);
    }

    /**
     * Synchronized so that concurrent first calls build only one service and proxy. If creation
     * fails, m_proxy stays null and a later call tries again.
     */
    public synchronized Object getObject() {
        if (m_proxy == null) {
            try {
                m_service = createService();
                m_proxy = createProxy();
            } catch (Throwable th) {
                throw NestedRuntimeException.valueOf(th);
            }
        }

        return m_proxy;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // ===== Handle methods defined in the method object

        String methodName = method.getName();

        // Object methods are answered locally without a remote call. Any other zero- or
        // one-argument method falls through to the remote call.
        switch (method.getParameterTypes().length) {
            case 0:
                if (methodName.equals("hashCode"))
                    return new Integer(getWsdlUrl().hashCode());

                if (methodName.equals("toString"))
                    return String.valueOf(getWsdlUrl());
                break;
            case 1:
                if (methodName.equals("equals"))
                    return (proxy == args[0] ? Boolean.TRUE : Boolean.FALSE);
                break;
        }

        // ===== Let invoke the method

        try {
            // A new Call is built for every invocation, and args is passed as received.
            return createCall(method).invoke(args);
        } catch (Exception ex) {
            Throwable th = ex;

            // A RemoteException that carries a detail is replaced by that detail, so a server-side
            // IllegalArgumentException surfaces as itself.
            if (ex instanceof RemoteException)
                if (((RemoteException) ex).detail != null)
                    th = ((RemoteException) ex).detail;

            if (th instanceof RuntimeException)
                throw (RuntimeException) th;

            // A checked throwable is rethrown unchanged only if the interface method declares a
            // matching type. Otherwise it is wrapped, since Proxy would turn an undeclared checked
            // exception into UndeclaredThrowableException.
            Class[] tlist = method.getExceptionTypes();

            for (int n = 0; tlist != null && n < tlist.length; n++)
                if (tlist[n].isInstance(th))
                    throw th;

            throw new NestedRuntimeException(th);
        }
    }
}
