package com.garlavo.savanna.support.spring;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ArrayUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/** A method interceptor control the access to a method via
 *  class or pattern matching.
 */
public class MethodAccessInterceptor implements MethodInterceptor {
    private Set methodNames=new HashSet();
    private Pattern methodNamePattern;

    private static Logger log=Logger.getInstance(MethodAccessInterceptor.class);

    public void setMethodNames(String[] methodNames) {
        // Names are added to the set and the set is never cleared, so repeated calls accumulate
        // names.
        ArrayUtil.addAll(this.methodNames, methodNames);
    }

    public void setPatterns(String[] patterns) {
        // A null or empty array leaves any earlier pattern in place.
        if ((patterns==null) || (patterns.length==0)) {
            return;
        }
        // All patterns become one alternation, for example {"get.*","find.*"} gives
        // "get.*|find.*". A later call replaces this pattern instead of adding to it.
        methodNamePattern=Pattern.compile(TextUtil.join(patterns,"|"));
    }

    /** Implement this method to perform extra treatments before and
     *  after the invocation. Polite implementations would certainly
     *  like to invoke {@link Joinpoint#proceed()}.
     *
     *  @param invocation the method invocation joinpoint
     *  @return the result of the call to {@link Joinpoint#proceed()}, might be intercepted by the interceptor.
     *  @throws Throwable if the interceptors or the target-object
     *  throws an exception.
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Arguments are logged before the access check, so refused calls are logged as well.
        logOutInvokingParameters(invocation);

        String methodName=invocation.getMethod().getName();
        // The exact name may be listed or may fully match the pattern. When neither names nor
        // patterns are set, every method is refused.
        if ((methodNames.contains(methodName))
            || ((methodNamePattern!=null) && methodNamePattern.matcher(methodName).matches())) {
            return invocation.proceed();
        } else {
            throw new UnsupportedOperationException("Unsupported: "+invocation.getMethod().getName());
        }
    }

    private void logOutInvokingParameters(MethodInvocation invocation) throws Exception {
        String methodName=invocation.getMethod().getName();
        Object[] parameters=invocation.getArguments();
        log.debug("************Dump calling method information**************");
        log.debug("****Method name:"+methodName);
        for(int i=0;i<parameters.length;i++){
            log.debug(i+"th parameter is:"+parameters[i]);
        }
        log.debug("***************************************************");
    }
}
