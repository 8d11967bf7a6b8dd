/*
 * Queues the sql items of one data source and writes them out on demand. setSqlExporterRegistry
 * registers the store so the registry can call doExport, which gets a writer from the export
 * strategy and passes it to export. export moves every queued item into a snapshot under the list
 * lock, so items added meanwhile wait for the next run, and writes the snapshot in the order the
 * items were added.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.common.io.ExportStrategy;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DataSourceSqlStore implements SqlStore, SqlExporter {

    private static Logger log = Logger.getInstance(DataSourceSqlStore.class);

    private String dbIdentifier;
    private SqlExporterRegistry registry;
    /**
     * Shared by callers of add and the exporting thread; every access goes through the list's own
     * lock or an explicit synchronized block on it.
     */
    private List items = Collections.synchronizedList(new LinkedList());
    private ExportStrategy exportStrategy;

    public SqlExporterRegistry getSqlExporterRegistry() {
        return registry;
    }

    public void setSqlExporterRegistry(SqlExporterRegistry serviceRegistry) {
        this.registry = serviceRegistry;
        // Registers this store as soon as the registry is assigned; a null registry throws here.
        serviceRegistry.register(this);
    }

    public String getDbIdentifier() {
        return dbIdentifier;
    }

    public void setDbIdentifier(String dbIdentifier) {
        this.dbIdentifier = dbIdentifier;
    }

    public ExportStrategy getExportStrategy() {
        return exportStrategy;
    }

    public void setExportStrategy(ExportStrategy exportStrategy) {
        this.exportStrategy = exportStrategy;
    }

    public void add(SqlItem item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public void setGeneratedId(Serializable id, String tableName, String[] pkNames) {
        throw new UnsupportedOperationException("Setting generated id not supported");
    }

    /**
     * Exports the cached sql into specified writer.
     */
    public int export(BufferedWriter writer) {
        List toExport = new ArrayList();
        synchronized (items) {
            toExport.addAll(items);
            items.clear();
        }
        log.info("Exporting sql items of " + dbIdentifier + ", count: " + toExport.size());
        int count = 0;
        for (Iterator itr = toExport.iterator(); itr.hasNext();) {
            SqlItem item = (SqlItem) itr.next();
            try {
                // Each item's export returns a count, and the counts are summed into the result.
                count += item.export(writer);
            } catch (IOException e) {
                // Example: snapshot [a, b, c] where b fails: a stays written, [b, c] go back to
                // the front of the list, ahead of anything added meanwhile, and the caller gets
                // the failure rather than a count.
                log.error("Failed to export sql from: " + item);
                // this item and those after it go back to the store, for the next export
                items.addAll(0, toExport.subList(toExport.indexOf(item), toExport.size()));
                throw new NestedRuntimeException(e);
            } catch (RuntimeException e) {
                log.error("Failed to export sql from: " + item);
                log.error(e);
            }
        }
        return count;
    }

    public int doExport(String serialNumber) {
        // Without a strategy nothing is written and the queue is left as it is.
        if (exportStrategy == null) {
            return 0;
        }
        Writer writer = exportStrategy.getWriter(serialNumber);
        // Wraps only when needed, so an already buffered writer is used and closed directly.
        BufferedWriter bw = (writer instanceof BufferedWriter) ? (BufferedWriter) writer : new BufferedWriter(writer);
        try {
            return export(bw);
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    log.error(e);
                    // what the writer still held is lost: a failure, not a count
                    throw new NestedRuntimeException(e);
                }
            }
        }
    }

    public String toString() {
        return new StringBuffer("DS-SqlStore-").append(dbIdentifier).toString();
    }
}
