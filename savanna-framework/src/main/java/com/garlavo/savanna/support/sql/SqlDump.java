/*
 * Looks up a DataSource bean by name through the BeanManager and uses its connections either to
 * log database and driver facts or to print table rows as SQL insert statements on standard
 * output. setBeanManager and setDataSource must both run before any connection is taken, because
 * getConnection throws otherwise. Bean initialization only logs the information. Dumping starts
 * from dumpTables, called from code or from main, which reads the data source name, an optional
 * table pattern and an optional filter from the command line. Each public operation opens its own
 * connection and closes it before returning.
 */
package com.garlavo.savanna.support.sql;

import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerAware;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.SqlUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

/**
 * Dump tables to SQL to backup or migration
 */
public class SqlDump implements BeanInitializable, BeanManagerAware {
    private BeanManager m_bm;
    private String m_name;

    public void setBeanManager(BeanManager bm) {
        m_bm = bm;
    }

    public void setDataSource(String name) {
        m_name = name;
    }

    /**
     * Bean initialization only reports database facts; errors are logged inside dumpInfo and never
     * fail the initialization.
     */
    public void beanInitialize() {
        dumpInfo();
    }

    /**
     * Throws an unchecked exception when either the bean name or the manager is missing; the named
     * bean must be a DataSource, or the cast fails.
     */
    private Connection getConnection() throws SQLException {
        if (m_name == null) {
            throw new RuntimeException("DataSource not defined!");
        }
        if (m_bm == null) {
            throw new RuntimeException("BeanManager not defined!");
        }

        DataSource ds = (DataSource) m_bm.getBean(m_name);
        return ds.getConnection();
    }

    /**
     * Log database information, connection url, driver info, etc.
     */
    public void dumpInfo() {
        Logger log = Logger.getInstance(getClass());
        Connection conn = null;
        ResultSet rs = null;

        try {
            conn = getConnection();

            DatabaseMetaData dmd = conn.getMetaData();

            // m_name is already non-null here because getConnection would have thrown, so this
            // only skips an empty name.
            if (!TextUtil.isEmpty(m_name)) {
                log("Data source name", m_name);
            }
            log("Connection URL", dmd.getURL());
            log("Database Type", dmd.getDatabaseProductName());
            log("Database Version", dmd.getDatabaseProductVersion());
            log("Driver Name", dmd.getDriverName());
            log("Driver Version", dmd.getDriverVersion());

            String catalog = conn.getCatalog();
            // A null or blank catalog is left out of the log.
            if (catalog != null && catalog.trim().length() > 0) {
                log("Default Catalog", catalog);
            }

            boolean autoKeys = false;
            try {
                Class clazz = dmd.getClass();
                // The method is found and called by reflection, and any Throwable leaves autoKeys
                // false, so a driver whose metadata lacks or rejects it still gets the rest of the
                // report.
                Method m = clazz.getMethod("supportsGetGeneratedKeys", null);
                if ((Boolean) m.invoke(dmd, null)) {
                    autoKeys = true;
                }
            } catch (Throwable th) {
                // ignore
            }

            try {
                // A driver that throws here just leaves the "Max Connections" line out of the log.
                log("Max Connections", dmd.getMaxConnections());
            } catch (SQLException ex) {
                // not supported by old driver?
            }
            log("Max Statements", dmd.getMaxStatements());
            log("Supports Auto Keys", autoKeys);
            log("Supports Transactions", dmd.supportsTransactions());
            log("Supports Schemas", dmd.supportsSchemasInTableDefinitions());

            // check for case-sensitive identifiers
            log("Case Sensitive", dmd.supportsMixedCaseIdentifiers());
            log("Stores Lowercase", dmd.storesLowerCaseIdentifiers());
            log("Stores MixedCase", dmd.storesMixedCaseIdentifiers());
            log("Stores Uppercase", dmd.storesUpperCaseIdentifiers());
            
            // check for column alias support
            log("Column aliasing", dmd.supportsColumnAliasing());
            
            // check for ALTER TABLE with ADD COLUMN ability
            log("Alter table add column", dmd.supportsAlterTableWithAddColumn());
            
            // The longer capability and type report is produced only when debug logging is on.
            if (log.isDebugEnabled()) {
                // check for ANSI SQL92 Support
                log("ANSI SQL92 Entry", dmd.supportsANSI92EntryLevelSQL());
                log("ANSI SQL92 Itermediate", dmd.supportsANSI92IntermediateSQL());
                log("ANSI SQL92 Full", dmd.supportsANSI92FullSQL());
                
                // check for ODBC SQL Grammar support
                log("ODBC SQL Grammar Core", dmd.supportsCoreSQLGrammar());
                log("ODBC SQL Grammar Extended", dmd.supportsExtendedSQLGrammar());
                log("ODBC SQL Grammar Minimum", dmd.supportsMinimumSQLGrammar());
                
                // check for isolation support
                log("Isolation None", dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE));
                log("Isolation ReadCommitted", dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));
                log("Isolation ReadUncommitted", dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED));
                log("Isolation RepeatableRead", dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ));
                log("Isolation Serializable", dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
                
                // type information
                StringBuffer buf = new StringBuffer();
                // DATA_TYPE is the java.sql.Types code read as text, so a typical result reads
                // like "INTEGER=4,VARCHAR=12".
                rs = dmd.getTypeInfo();
                while (rs.next()) {
                    String dbType = rs.getString("TYPE_NAME");
                    String jType = rs.getString("DATA_TYPE");
                    
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    
                    buf.append(dbType)
                        .append("=")
                        .append(jType);
                }
                rs.close();
                // Clearing rs means the finally block receives null rather than this already
                // closed set.
                rs = null;
                
                log("Type Mapping", buf);
            }
        } catch (Throwable th) {
            // Any failure is logged, not rethrown; the connection is rolled back here and closed
            // in the finally block.
            log.error(th);
            SqlUtil.rollback(conn);
        } finally {
            SqlUtil.close(rs);
            SqlUtil.close(conn);
        }
    }

    private void log(String field, boolean value) {
        log(field, String.valueOf(value));
    }

    private void log(String field, int value) {
        log(field, String.valueOf(value));
    }

    /**
     * Each line is the label passed through TextUtil.rpad with width 26 and a space filler,
     * followed by the value in square brackets, e.g. "[true]" for a supported feature.
     */
    private void log(String field, Object value) {
        Logger log = Logger.getInstance(getClass());
        log.info(new StringBuffer()
                .append(TextUtil.rpad(field, 26, ' '))
                .append("[")
                .append(value)
                .append("]")
                .toString());
    }

    /**
     * Dump all tables as SQL insert statements.
     */
    public void dumpTables() {
        // A null pattern places no restriction on table names, so every table is dumped; a null
        // query adds no where clause.
        dumpTables(null, null);
    }

    /**
     * Dump tables to SQL. <br>
     * <p/>
     * Usage: <code>java SqlDump datasource</code> <br>
     * Usage: <code>java SqlDump datasource TABLE_NAME</code> <br>
     * Usage: <code>java SqlDump datasource TABLE_NAME WHERE_CONDITION</code> <br>
     */
    public void dumpTables(String table, String query) {
        Connection conn = null;
        try {
            conn = getConnection();
            
            List tables = new ArrayList();

            // check for table
            DatabaseMetaData dmd = conn.getMetaData();
            // Only an exact match on the product name turns on the system-table filter below.
            boolean isOracle = "Oracle".equals(dmd.getDatabaseProductName());
            String[] types = new String[] {"TABLE"};
            // table is a JDBC name pattern, so "%" and "_" act as wildcards and one argument can
            // select several tables.
            ResultSet rs = dmd.getTables(null, null, table, types);
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                
                // For Oracle, names containing "$" or starting with "SYS_" are skipped.
                if (isOracle && (name.indexOf("$") >= 0 || name.startsWith("SYS_"))) {
                    continue; // Ignore SYS_ table
                }

                tables.add(name);
            }
            rs.close();
            
            // Ends the transaction opened by the metadata query when auto-commit is off, before
            // the per-table queries begin.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            
            // All tables share this connection, and the same filter is applied to each of them.
            for (int n = 0; n < tables.size(); n++) {
                dumpTable(conn, (String) tables.get(n), query);
            }
        } catch (SQLException ex) {
            // Only SQLException is caught here; other exceptions propagate after the connection is
            // closed in finally.
            Logger.getInstance(getClass()).error(ex);
            SqlUtil.rollback(conn);
        } finally {
            SqlUtil.close(conn);
        }
    }

    /**
     * The filter is appended verbatim, e.g. table USER_LOGIN and query STATUS=1 give "select *
     * from USER_LOGIN where STATUS=1".
     */
    private static void dumpTable(Connection conn, String table, String query) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ");
        sql.append(table);
        if (query != null && query.length() > 0) {
            sql.append(" where ");
            sql.append(query);
        }
        
        Statement stmt = conn.createStatement();
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sql.toString());
            
            ResultSetMetaData rsmd = rs.getMetaData();
            
            // Dump head
            StringBuffer buf = new StringBuffer();
            buf.append("insert into ");
            buf.append(table);
            buf.append(" (");
            // The header is built once and starts with column 1, so the result must have at least
            // one column; it reads like "insert into T (A,B) values (".
            buf.append(rsmd.getColumnLabel(1));
            int cols = rsmd.getColumnCount();
            for (int n = 2; n <= cols; n++) {
                buf.append(",").append(rsmd.getColumnLabel(n));
            }
            buf.append(") values (");

            // Dump body
            while (rs.next()) {
                // Rows go to standard output, not to the logger, and the header is repeated for
                // every row.
                System.out.print(buf);
                
                for (int n = 1; n <= cols; n++) {
                    if (n > 1) {
                        System.out.print(',');
                    }
                    
                    Object value = rs.getObject(n);
                    // Strings and java.util.Date values, including their java.sql subclasses, are
                    // quoted, e.g. O'Brien becomes 'O''Brien'; print(Object) writes a SQL NULL as
                    // the bare word null.
                    if (value instanceof String || value instanceof Date) {
                        System.out.print('\'');
                        // double embedded quotes to keep the literal valid
                        System.out.print(value.toString().replace("'", "''"));
                        System.out.print('\'');
                    } else {
                        System.out.print(value);
                    }
                }
                
                System.out.println(");");
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } finally {
            // The result set and the statement are closed even when the query fails, and any
            // SQLException still reaches dumpTables.
            SqlUtil.close(rs);
            SqlUtil.close(stmt);
        }
    }

    /**
     * Command-line entry to dump tables
     */
    public static void main(String[] argv) {
        SqlDump dump = new SqlDump();
        // Configuration is loaded only for a valid argument count, and the bean manager is fetched
        // after that.
        if (argv.length >= 1 && argv.length <= 3)
            Config.initialize(); // the bean container of the savanna home's configuration
        dump.setBeanManager(BeanManagerFactory.getBeanManager());
        // One, two or three arguments select the name, pattern and filter; e.g. "ds USER_LOGIN
        // STATUS=1" dumps only those rows of USER_LOGIN.
        switch (argv.length) {
            case 1:
                dump.setDataSource(argv[0]);
                dump.dumpTables(null, null);
                break;
            case 2:
                dump.setDataSource(argv[0]);
                dump.dumpTables(argv[1], null);
                break;
            case 3:
                dump.setDataSource(argv[0]);
                dump.dumpTables(argv[1], argv[2]);
                break;
            default:
                System.out.println("Syntax: SqlDump datasource [table] [filter]");
                System.out.println("        SqlDump datasource:postgresql USER_LOGIN STATUS=1");
                // Any other argument count prints the usage and ends the JVM with status -1.
                System.exit(-1);
        }
    }
}
