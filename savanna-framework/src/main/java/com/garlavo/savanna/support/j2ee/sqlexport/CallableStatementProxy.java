/*
 * Intercepts calls on a callable statement to record what it runs: setters with more than one
 * argument store a parameter in the current sql item, addBatch and clearParameters open or drop a
 * batch, and the three execute methods go through execute, which queues the item only on success.
 * Every other call, and the recorded setters and batch calls too, then reach the real statement
 * through invoke.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.support.j2ee.JcaDataSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.CallableStatement;

public class CallableStatementProxy extends PreparedStatementProxy implements InvocationHandler {

    public CallableStatementProxy(JcaDataSource datasource, CallableStatement target, String sql) {
        super(datasource, target, sql);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodInvoked = method.getName();
        if (methodInvoked.startsWith("set") && args.length > 1) {
            getSqlItem().setParameter(method, args);
        } else if (methodInvoked.equals("addBatch")) {
            getSqlItem().addBatch();
        } else if (methodInvoked.equals("clearParameters")) {
            // Remove current batch
            getSqlItem().removeBatch();
        } else if (methodInvoked.equals("executeBatch")) {
            // Unlike the parent's invoke, no removeBatch runs before executeBatch here.
            return execute(method, args);
        } else if (methodInvoked.equals("executeUpdate")) {
            return execute(method, args);
        } else if (methodInvoked.equals("execute")) {
            return execute(method, args);
        }
        return invoke(method, args);
    }

}
