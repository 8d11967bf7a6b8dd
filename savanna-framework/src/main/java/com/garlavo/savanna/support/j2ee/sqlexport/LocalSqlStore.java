/*
 * Keeps the sql items of one transaction in the order they ran and settles them when the
 * transaction ends. After completion with STATUS_COMMITTED each item's commit runs in that order;
 * any other status drops them. Both paths set the list to null, so an instance serves a single
 * transaction and must not receive items afterwards.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.common.logger.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Implements Status to use its constants unqualified.
 */
public class LocalSqlStore implements SqlStore, Synchronization, Status {

    private static final Logger log = Logger.getInstance(LocalSqlStore.class);

    private List sqlItems = new ArrayList(10);

    public void add(SqlItem item) {
        if (log.isDebugEnabled()) {
            log.debug("Adding sql item: " + item);
        }
        sqlItems.add(item);
    }

    public void beforeCompletion() {

    }

    public void afterCompletion(int status) {
        if (status == STATUS_COMMITTED) {
            commit();
        } else {
            rollback();
        }
    }

    protected void commit() {
        log.debug("Txn committed, committing local store");
        // The list is detached before the items commit, so the store holds none of them
        // afterwards.
        List toCommit = sqlItems;

        sqlItems = null;

        for (Iterator itr = toCommit.iterator(); itr.hasNext();) {
            SqlItem item = (SqlItem) itr.next();
            item.commit();
        }
    }

    protected void rollback() {
        // Transaction rollbacked, the queued sqls are dropped.
        log.debug("Txn rollbacked, clear local store");
        sqlItems = null;    // Garbage collection.
    }

    public void setGeneratedId(Serializable id, String tableName, String[] pkNames) {
        if (log.isDebugEnabled()) {
            log.debug("Setting generated id: " + id + " to " + tableName + Arrays.asList(pkNames));
        }
        boolean done = false;
        // 这里是从尾部开始查找的, 查看sqlItem.setGeneratedId
        for(int i=sqlItems.size()-1; i>=0 && !done; i--){
            SqlItem sqlItem = (SqlItem) sqlItems.get(i);
            done = sqlItem.setGeneratedId(id, tableName, pkNames);
        }
        if(!done){
            // Thrown when no item accepts the id, including when the list is empty.
            throw new IllegalStateException("Generated id not set to any sql item");
        }
    }

    /**
     * Exports the cached sql into specified writer.
     */
    public int export(BufferedWriter writer) throws IOException {
        log.info("Exporting sql items to writer, count: " + sqlItems.size());
        List ret = new ArrayList();
        for (Iterator itr = sqlItems.iterator(); itr.hasNext();) {
            SqlItem item = (SqlItem) itr.next();
            item.export(writer);
        }
        return ret.size();
    }
}
