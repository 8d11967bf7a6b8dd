/*
 * Parses a connection string into host, port and database name, and prints them joined by hyphens
 * for use as an identifier.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbIdentifier implements Serializable {

    private static final long serialVersionUID = -2637629279569605519L;

    static final Pattern PATTERN_CONN_STRING = Pattern.compile(".+//(.+):(\\d+).+DATABASENAME=([a-zA-Z0-9_]+);.+");

    private String host;

    private String port;

    private String dbName;

    public DbIdentifier(String connectionURL) {
        Matcher matcher = PATTERN_CONN_STRING.matcher(connectionURL);
        if (matcher.find()) {
            host = matcher.group(1);
            port = matcher.group(2);
            dbName = matcher.group(3);
        }
        // A string that does not match leaves both fields null, so construction ends with this
        // exception.
        if (host == null || dbName == null) {
            throw new IllegalStateException("Can't parse the connection string");
        }
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDbName() {
        return dbName;
    }

    public String toString() {
        return new StringBuffer(getHost()).append('-').append(getPort()).append('-').append(getDbName()).toString();
    }
}
