/*
 * A job that looks up a named service from the ServiceManager and calls one of its public methods
 * by reflection, using the argument array stored in the job's attributes. The method is chosen by
 * name, argument count and argument type compatibility. Any failure along the way becomes a
 * JobException.
 */
package com.garlavo.savanna.scheduler;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.service.ServiceManager;
import com.garlavo.savanna.common.service.ServiceManagerFactory;

import java.lang.reflect.Method;

import org.apache.commons.lang.ClassUtils;

public class ServiceJob extends Job {

  static final long serialVersionUID = -2203860748373977258L;

  private static Logger m_log = Logger.getInstance(ServiceJob.class);

  public ServiceJob() {
  }

  public ServiceJob(String name, String service, String method, Object[] args) {
    setName(name);
    setServiceName(service);
    setMethodName(method);
    setServiceArguments(args);
  }

  public void setServiceName(String serviceName) {
    attributs.put("serviceName", serviceName);
  }

  public String getServiceName() {
    return (String) attributs.get("serviceName");
  }

  public void setMethodName(String methodName) {
    attributs.put("methodName", methodName);
  }

  public String getMethodName() {
    return (String) attributs.get("methodName");
  }

  public void setServiceArguments(Object[] args) {
    attributs.put("serviceArgs", args);
  }

  public Object[] getServiceArguments() {
    return (Object[]) attributs.get("serviceArgs");
  }

  public void run() {
    try {
      if (m_log.isDebugEnabled()) {
        m_log.debug("Running " + getName());
      }

      ServiceManager sm = ServiceManagerFactory.getServiceManager();
      Object service = sm.getService(getServiceName());
      // A null argument array stands for a call with no parameters, so only a method with zero
      // parameters can match.
      Object[] args = getServiceArguments();
      String methodName = getMethodName();

      // Find a compatible service method.
      Method[] methods = service.getClass().getMethods();
      Method method = null;
      // The first public method whose name, parameter count and parameter types all fit is taken;
      // with overloads, the order returned by getMethods decides which one.
      for (int n = 0; n < methods.length; n++) {
        if (methods[n].getName().equals(methodName)) {
          method = methods[n];

          Class[] cargs = method.getParameterTypes();
          if (cargs.length != (args == null ? 0 : args.length))
            method = null;
          for (int k = 0; method != null && k < cargs.length; ++k) {
            // A null argument matches any parameter type, and isAssignable with autoboxing lets an
            // Integer argument match an int parameter.
            if (args[k] != null && !ClassUtils.isAssignable(args[k].getClass(), cargs[k], true)) {
              method = null;

              // Exit the inner for() loop.
              k = cargs.length;
            }
          }
          if (method != null) {
            break;
          }
        }
      }

      String msg = service.getClass() + "." + methodName;
      // When no method fits, NoSuchMethodException is thrown here and wrapped below like any other
      // failure.
      if (method == null) {
        throw new NoSuchMethodException(msg);
      }

      // Exceptions thrown by the service method arrive inside InvocationTargetException and are
      // then wrapped again as a JobException.
      method.invoke(service, args);
      m_log.debug("Invoke: " + msg);
    }
    catch (Exception ex) {
      throw new JobException(this, ex);
    }
  }
}
