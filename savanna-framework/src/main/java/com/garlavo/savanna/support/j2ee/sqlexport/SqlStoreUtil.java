/*
 * Looks up, once at class load, the first bean registered for SqlStore and keeps it for the whole
 * process. When no bean is registered the store stays null and isSqlStoreEnabled returns false, so
 * callers check it before using getSqlStore.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.logger.Logger;

public class SqlStoreUtil
{
    private static SqlStore store = null;

    static {
        String[] beanNames =
                BeanManagerFactory.getBeanManager().getBeanNames(SqlStore.class);
        if (beanNames.length > 0) {
            store = (SqlStore) BeanManagerFactory.getBeanManager().getBean(beanNames[0]);
            Logger.getInstance(SqlStoreUtil.class).info("Sql store loaded: " + beanNames[0]);
        } else {
            Logger.getInstance(SqlStoreUtil.class).info("Sql store not loaded");
        }
    }

    public static SqlStore getSqlStore()
    {
        return store;
    }

    public static boolean isSqlStoreEnabled()
    {
        return getSqlStore() != null;
    }
}
