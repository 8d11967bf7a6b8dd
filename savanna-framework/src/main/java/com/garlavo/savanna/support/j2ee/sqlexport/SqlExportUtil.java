/*
 * Classifies a statement by its leading keyword after trimming and lowercasing, so "  UPDATE t" is
 * exported and "select" or "merge" is not.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

/**
 * Which SQL statements are exported: those that change data.
 */
public class SqlExportUtil {

    private static final String[] EXPORTED = {"insert", "update", "delete"};

    public static boolean isExportable(String sql) {
        String s = sql.trim().toLowerCase();
        for (int i = 0; i < EXPORTED.length; i++) {
            if (s.startsWith(EXPORTED[i])) {
                return true;
            }
        }
        return false;
    }
}
