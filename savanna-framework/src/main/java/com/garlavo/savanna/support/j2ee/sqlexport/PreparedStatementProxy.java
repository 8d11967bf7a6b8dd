/*
 * Stands between callers and a PreparedStatement, recording the statement's sql, parameters and
 * batches into a SqlItem while passing every call through to the real statement. The item is
 * created on first need from the trimmed sql and, when the statement was prepared with key column
 * names, from those names too. A successful execute call hands the item to the store from
 * SqlStoreUtil; on success or failure the item is then dropped, so the next use starts a new one.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.support.j2ee.JcaDataSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;

public class PreparedStatementProxy implements InvocationHandler {

    private PreparedStatement target;
    private JcaDataSource ds;
    private String sql;
    /**
     * Key column names from the (sql, String[]) form of prepareStatement; null for every other
     * form.
     */
    private String[] keys;

    private SqlItem sqlItem;

    public PreparedStatementProxy(JcaDataSource datasource, PreparedStatement target, String sql) {
        this.ds = datasource;
        this.target = target;
        this.sql = sql;
    }

    public PreparedStatementProxy(JcaDataSource datasource, PreparedStatement target, Object[] args) {
        this(datasource, target, (String) args[0]);
        // Example: args (sql, String[] {ID}) set keys to [ID]; (sql, Integer) or (sql, int[])
        // leave them null, as do three or more arguments.
        if (args.length == 2) {
            Object keysOrColumns = args[1];
            if (keysOrColumns != null && keysOrColumns.getClass().equals(String[].class)) {
                keys = (String[]) keysOrColumns;
            }
        }
    }

    protected SqlItem getSqlItem() {
        if (sqlItem == null) {
            if (keys == null) {
                // The item is built with the data source's store, while onExecute queues it in the
                // store from SqlStoreUtil.
                sqlItem = new SqlItem(ds.getSqlStore(), sql.trim());
            } else {
                sqlItem = new SqlItem(ds.getSqlStore(), sql.trim(), keys);
            }
        }
        return sqlItem;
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
            // the batch opened by the last addBatch() has no parameters: not executed
            getSqlItem().removeBatch();
            return execute(method, args);
        } else if (methodInvoked.equals("executeUpdate")) {
            return execute(method, args);
        } else if (methodInvoked.equals("execute")) {
            return execute(method, args);
        }
        return invoke(method, args);
    }

    /**
     * Runs the statement; only when it succeeds is its sql item queued for the export.
     */
    protected Object execute(Method method, Object[] args) throws Throwable {
        try {
            Object result = invoke(method, args);
            // Reached only when the call returned normally; a thrown exception skips the queueing.
            onExecute();
            return result;
        } finally {
            sqlItem = null;
        }
    }

    protected Object invoke(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the statement's own exception.
            throw e.getTargetException();
        }
    }

    protected void onExecute() {
        SqlStoreUtil.getSqlStore().add(getSqlItem());
        sqlItem = null;
    }
}
