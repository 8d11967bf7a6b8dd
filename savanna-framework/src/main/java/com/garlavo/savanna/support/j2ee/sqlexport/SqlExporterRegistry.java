/*
 * Accepts exporters so their owner can run each one's export.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

public interface SqlExporterRegistry {

    void register(SqlExporter exporter);

}
