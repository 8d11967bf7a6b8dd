/*
 * Wraps a plain JDBC Statement and passes each call to it. After a successful call, it records the
 * SQL text as SqlItems in the global SqlStore. Texts from addBatch wait in a list until
 * executeBatch records them and empties the list. clearBatch, or a failing executeBatch, discards
 * them. Each successful executeUpdate is recorded, but execute is recorded only when
 * SqlExportUtil.isExportable accepts the text.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.support.j2ee.JcaDataSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class StatementProxy implements InvocationHandler
{
    private Statement target;

    private JcaDataSource dataSource;

    /**
     * Texts passed to addBatch since the last executeBatch or clearBatch, in call order.
     */
    private List sqls = new ArrayList();

    public StatementProxy(JcaDataSource dataSource, Statement target)
    {
        this.dataSource = dataSource;
        this.target = target;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();

        // run first: a statement that fails is not exported
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // A failing addBatch is never buffered, because recording happens only after the call
            // succeeds.
            if (name.equals("executeBatch")) {
                sqls.clear();
            }
            // The statement's own exception is rethrown, so callers see the same SQLException they
            // would without the proxy.
            throw e.getTargetException();
        }

        if (name.equals("addBatch")) {
            sqls.add(args[0]);
        } else if (name.equals("clearBatch")) {
            sqls.clear();
        } else if (name.equals("executeBatch")) {
            onExecute();
        } else if (name.equals("executeUpdate")) {
            SqlStoreUtil.getSqlStore().add(new SqlItem(dataSource.getSqlStore(), ((String) args[0]).trim()));
        } else if (name.equals("execute")) {
            String sql = ((String) args[0]).trim();
            if (SqlExportUtil.isExportable(sql)) {
                SqlStoreUtil.getSqlStore().add(new SqlItem(dataSource.getSqlStore(), sql));
            }
        }
        return result;
    }

    /**
     * Each item is bound to the data source's store, yet added to the global store, which
     * therefore must be configured.
     */
    protected void onExecute()
    {
        SqlStore store = SqlStoreUtil.getSqlStore();
        for (int i = 0; i < sqls.size(); i++) {
            store.add(new SqlItem(dataSource.getSqlStore(), (String) sqls.get(i)));
        }

        sqls.clear();
    }
}
