/*
 * Receives committed SQL items and the generated ids of identity inserts.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import java.io.Serializable;

public interface SqlStore
{
    public void add(SqlItem sql);

    public void setGeneratedId(Serializable id, String tableName, String[] idColumns);
}
