/*
 * Source of queued sql that doExport writes out, returning a count.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.common.io.ExportStrategy;

public interface SqlExporter {

    ExportStrategy getExportStrategy();

    int doExport(String serialNumber);
}
