/*
 * Collects sql per JTA transaction and exports it from a background thread. add binds a
 * LocalSqlStore to the calling thread and registers it and this object as synchronizations on the
 * current transaction, so the local store settles its items at completion and afterCompletion here
 * unbinds it. Data-source stores join through register; the thread started in beanInitialize
 * sleeps for the strategy's interval and then runs doExport over every registered store. A
 * shutdown hook sets shuttingDown, wakes the thread for a final export and waits for it, while
 * beforeCompletion marks transactions still ending then rollback-only.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.io.ExportStrategy;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class JtaSqlStore implements SqlStore, SqlExporter, SqlExporterRegistry, Runnable, Synchronization, BeanInitializable {

    Logger log = Logger.getInstance(JtaSqlStore.class);

    /**
     * Holds the LocalSqlStore of the transaction running on each thread; null between
     * transactions.
     */
    private ThreadLocal store;

    /**
     * Exporters added through register, copied under their lock before each export pass.
     */
    private List dsStores;

    /**
     * Transaction Manager
     */
    private TransactionManager tm;

    private ExportStrategy exportStrategy;

    /**
     * Set only by the shutdown hook; read by the exporter loop and by beforeCompletion.
     */
    boolean shuttingDown;

    public JtaSqlStore() {
        store = new ThreadLocal();
        dsStores = Collections.synchronizedList(new ArrayList());
    }

    /**
     * exportStrategy must be set before this runs, since the started thread reads it with no null
     * check.
     */
    public void beanInitialize() throws Throwable {
        log.info("Starting sql exporter thread");
        final Thread t = new Thread(this);
        t.setName("SqlExporter");
        t.setPriority(Thread.MIN_PRIORITY);
        // it does not keep the JVM alive: the shutdown hook below ends it, after a last export
        t.setDaemon(true);
        t.start();
        log.info("Register app shutdown hook of sql exporter cleanup");
        try {
            Runtime.getRuntime().addShutdownHook(new Thread("SqlExporterCleanup") {
                public void run() {
                    shuttingDown = true;
                    if (t.isAlive()) {
                        // The raised priority and the interrupt cut short the current sleep so the
                        // final pass starts at once; join then waits until that pass ends.
                        t.setPriority(Thread.MAX_PRIORITY);
                        t.interrupt();
                        try {
                            t.join();
                            log.info(t.getName() + " finished");
                        } catch (InterruptedException e) {
                            log.error("Cleanup thread interrupted");
                            log.error(e);
                        }
                    } else {
                        log.error(t.getName() + " died unexpected");
                    }
                }
            });
        } catch (Exception e) {
            log.error("Failed to register the sql exporter cleanup");
            // Rethrown after logging; the exporter thread is already running by this point.
            throw e;
        }
    }

    public void setTransactionManager(TransactionManager tm) {
        this.tm = tm;
    }

    public void setExportStrategy(ExportStrategy exportStrategy) {
        this.exportStrategy = exportStrategy;
    }

    public void run() {
        log.info("Sql exporter thread is running");
        while (!shuttingDown) {
            try {
                // The interval is in seconds: an interval of 60 sleeps 60000 ms.
                Thread.sleep(exportStrategy.getInterval() * 1000);
            } catch (InterruptedException e) {
                log.info("Shutting down flag: " + shuttingDown);
                if (!shuttingDown) {
                    log.warn(e);
                }
            }
            // Runs after a normal wake and after an interrupt alike, so the shutdown hook's
            // interrupt still leads to one last export before the loop sees the flag and ends.
            doExport(exportStrategy.getSerialNumber());
        }
        log.info("Sql exporter thread ended");
    }

    public void register(SqlExporter store) {
        synchronized (dsStores) {
            dsStores.add(store);
        }
    }

    public void add(SqlItem sqlItem) {
        // Only the first item of a transaction on this thread creates and binds a local store;
        // later items reuse it until afterCompletion clears the binding.
        LocalSqlStore localStore = (LocalSqlStore) store.get();
        if (localStore == null) {
            try {
                localStore = new LocalSqlStore();
                Transaction txn = tm.getTransaction();
                if (txn != null) {
                    txn.registerSynchronization(localStore);
                    // Both go on the same transaction: the local store to commit or drop its
                    // items, this object to clear the thread binding.
                    txn.registerSynchronization(this);
                } else {
                    log.warn("Sql not in JTA transaction won't be exported: " + sqlItem);
                    // not bound to the thread: no transaction ends to unbind it
                    return;
                }
            } catch (Throwable ex) {
                log.error(ex);
                // Any failure to read or join the transaction keeps this item out of the store and
                // surfaces as an unchecked exception.
                throw new NestedRuntimeException("Failed to join JTA transaction", ex);
            }
            store.set(localStore);
        }

        localStore.add(sqlItem);
    }

    public void setGeneratedId(Serializable id, String tableName, String[] pkNames) {
        LocalSqlStore localStore = (LocalSqlStore) store.get();
        // A missing local store is silent outside a transaction but an error inside one, since the
        // id must follow the sql it belongs to.
        if (localStore == null) {
            try {
                if (tm.getTransaction() == null) {
                    return; // its sql, not in a JTA transaction, is not exported (see add)
                }
            } catch (SystemException e) {
                throw new NestedRuntimeException(e);
            }
            throw new IllegalStateException("No sql generated before the id");
        }
        localStore.setGeneratedId(id, tableName, pkNames);
    }

    // Some utility method
    protected String getSerialNumber() {
        if (exportStrategy == null) {
            // Without a strategy the serial number is the current time as 14 digits followed by
            // _manual.
            return new StringBuffer(new SimpleDateFormat("yyyyMMddhhmmss").format(new Date())).append("_manual").toString();
        }
        return exportStrategy.getSerialNumber();
    }

    public int doExport(String serialNumber) {
        SqlExporter[] storeArr;
        synchronized (dsStores) {
            // Works on a copy so a registration during the export neither waits on nor changes the
            // loop.
            storeArr = (SqlExporter[]) dsStores.toArray(new SqlExporter[dsStores.size()]);
        }
        int count = 0;
        for (int i = 0; i < storeArr.length; i++) {
            SqlExporter dsStore = storeArr[i];
            try {
                count += dsStore.doExport(serialNumber);
            } catch (Exception e) {
                log.error("Failure happened at exporting sqls from: " + dsStore);
            }
            // After each store, memory is logged around three gc requests, then the thread yields
            // three times.
            logMemoryUsage("Before gc");
            System.gc();
            System.gc();
            System.gc();
            logMemoryUsage("After gc");
            Thread.yield();
            Thread.yield();
            Thread.yield();
        }
        return count;
    }

    void logMemoryUsage(String msg) {
        // Used memory is computed only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug(msg);
            log.debug("Memory used(bytes): " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        }
    }

    public ExportStrategy getExportStrategy() {
        return exportStrategy;
    }

    /**
     * Runs for every outcome, so the binding is cleared after commit and rollback alike.
     */
    public void afterCompletion(int status) {
        // Clear up the bounding, GC will help us then
        store.set(null);
    }

    public void beforeCompletion() {
        // Outside shutdown, transactions complete untouched.
        if (!shuttingDown) {
            return;
        }
        try {
            Transaction txn = tm.getTransaction();
            if (txn != null) {
                // Rolling back makes LocalSqlStore drop the transaction's items instead of
                // committing them.
                txn.setRollbackOnly();
            }
        } catch (SystemException e) {
            e.printStackTrace();
        }
    }
}
