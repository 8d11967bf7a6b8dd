/*
 * Records one SQL statement together with the parameter sets it was executed with, and later
 * writes each set out as a line of literal SQL. Each parameter set is a Batch. The constructor
 * opens the first Batch and addBatch opens more, while setParameter, given a reflected
 * PreparedStatement setter call, fills the latest one. commit hands the item to its
 * DataSourceSqlStore when it holds any batch. For SQL Server-style identity inserts,
 * setGeneratedId rewrites the statement once so the generated id becomes an explicit column, and
 * export writes that rewritten text.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SqlItem
{
    private static final Logger log = Logger.getInstance(SqlItem.class);

    /**
     * Parameter placeholder: counted to size each batch, and replaced one by one during export.
     */
    static final String TOKEN = "?";
    /**
     * String.matches needs the whole text to fit, so only inserts ending in select
     * scope_identity() count as identity inserts.
     */
    static final String IDENTITY_INSERT = "insert into .+ select scope_identity\\(\\)";
    /**
     * Pattern for Date literals; java.sql.Date and Timestamp also use it, being Date subclasses.
     */
    static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * PreparedStatement setter names whose second argument is the value itself and can be stored
     * as it is.
     */
    private static Set normalMethods;
    /**
     * Byte arrays are turned to hex in slices of this many bytes.
     */
    private static final int BYTES_BATCH_SIZE = 1024;
    /**
     * Byte arrays longer than 1048576 bytes are not written as hex; toSql puts a warning in their
     * place.
     */
    private static final int BYTES_THRESHOLD = 1024 * 1024;

    static {
        normalMethods = new HashSet();
        normalMethods.addAll(Arrays.asList(new String[]{"setNull", "setBoolean", "setByte", "setShort", "setInt",
                "setLong", "setFloat", "setDouble", "setBigDecimal", "setString", "setObject",
                "setBytes", "setDate", "setTime", "setTimestamp", "setURL", "setBlob",
                "setClob"}));
    }

    private DataSourceSqlStore store;

    private String sql;

    private String sqlRevised;

    /**
     * One Batch per parameter set, in execution order; the last one is the one being filled.
     */
    private List batches = new ArrayList();

    /**
     * Number of placeholders in sql, used as the size of each new Batch.
     */
    private transient int paramCount = -1;

    /**
     * When true, export reads parameters from index 0 and setGeneratedId takes effect.
     */
    private transient boolean identityInsert;

    /**
     * Single key column; when set, the id column given to setGeneratedId must match it, ignoring
     * case.
     */
    private String[] keys;

    public SqlItem(DataSourceSqlStore store, String sql)
    {
        this.store = store;

        this.sql = sql;
        this.paramCount = TextUtil.count(this.sql, TOKEN);
        identityInsert = sql.matches(IDENTITY_INSERT);

        addBatch();
    }

    /**
     * Treats the item as an identity insert whatever its text; exactly one key column is accepted,
     * else IllegalArgumentException.
     */
    public SqlItem(DataSourceSqlStore store, String sql, String[] keys)
    {
        if (keys == null || keys.length != 1) {
            throw new IllegalArgumentException("Argument keys is null or not 1-length");
        }

        this.store = store;

        this.sql = sql;
        this.paramCount = TextUtil.count(this.sql, TOKEN);
        identityInsert = true;
        this.keys = keys;

        addBatch();
    }

    public DataSourceSqlStore getSqlStore()
    {
        return store;
    }

    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }

    public String getSqlRevised()
    {
        return sqlRevised;
    }

    public void setSqlRevised(String sqlRevised)
    {
        this.sqlRevised = sqlRevised;
    }

    /**
     * Text that export writes: the revised identity insert once setGeneratedId has made one, else
     * the original.
     */
    public String getProperSql()
    {
        return sqlRevised == null ? sql : sqlRevised;
    }

    /**
     * Returns false for non-identity items. The statement is revised only on the first call, so
     * later batches reuse that text; the id goes to the current batch.
     */
    public boolean setGeneratedId(Serializable id, String tableName, String[] idColumns)
    {
        if (!identityInsert) {
            return false;
        }

        if (sqlRevised == null) {
            reviseIdentityInsertStatement(sql, tableName, idColumns);
        }

        getBatch().setGeneratedId(id);

        return true;
    }

    /**
     * At least one batch must exist, else List.get throws IndexOutOfBoundsException.
     */
    public Batch getBatch()
    {
        return (Batch) batches.get(batches.size() - 1);
    }

    public void addBatch()
    {
        batches.add(new Batch(paramCount));

        if (log.isDebugEnabled()) {
            log.debug("Prepared adding a batch to " + this);
        }
    }

    /**
     * The batch before the removed one becomes current again.
     */
    public void removeBatch()
    {
        batches.remove(batches.size() - 1);

        if (log.isDebugEnabled()) {
            log.debug("Removed a batch from " + this);
        }
    }

    /**
     * Items with no batches are not handed to the store.
     */
    public void commit()
    {
        if (batches.size() > 0) {
            store.add(this);

            if (log.isDebugEnabled())
                log.debug("Committed sql item: " + this);
        }
    }

    /**
     * Writes one line per batch and returns the batch count; placeholders are replaced left to
     * right with literals, and any warnings of a batch are appended as a block comment.
     */
    public int export(BufferedWriter writer) throws IOException
    {
        for (int i = 0; i < batches.size(); i++) {
            Batch params = (Batch) batches.get(i);

            String s = getProperSql();

            int cur = 0, next = 0;
            // For identity inserts the first ?, which the revision adds for the id, reads index 0;
            // other statements use JDBC's 1-based indexes, so their first ? reads index 1.
            int param = identityInsert ? 0 : 1;
            while ((next = s.indexOf(TOKEN, cur)) >= 0) {
                writer.write(s, cur, next - cur);

                Object o = params.getParamter(param);
                // Arrays up to BYTES_THRESHOLD become a 0x hex literal written slice by slice;
                // larger ones go through toSql.
                if (o instanceof byte[] && ((byte[]) o).length <= BYTES_THRESHOLD) {
                    byte[] b = (byte[]) o;
                    writer.write("0x");
                    for (int j = 0; j < b.length; j += BYTES_BATCH_SIZE) {
                        writer.write(TextUtil.toHexString(b, j, BYTES_BATCH_SIZE));
                    }
                } else {
                    String q = toSql(params, param);
                    if (log.isDebugEnabled()) {
                        log.debug("Write param: " + q);
                    }

                    writer.write(q);
                }

                // The next search starts just past this placeholder.
                cur = next + TOKEN.length();
                param++;
            }
            if (cur < s.length()) {
                writer.write(s.substring(cur));
            }

            if (params.hasWarnings()) {
                writer.write("/***** ");
                // Newlines are flattened so the statement and its comment stay on one line.
                writer.write(params.getWarnings().replace('\n', ' '));
                writer.write("*****/");
            }

            writer.newLine();
        }

        return batches.size();
    }

    /**
     * Builds an insert with the id column explicit. An identity insert loses its select
     * scope_identity() suffix, but with keys set the text is used whole. TextUtil.replace on '('
     * is then given two strings that add the id column and a placeholder at the front of the
     * column list and the values list. An insert without a values list becomes insert into T(id)
     * values (?).
     */
    private String reviseIdentityInsertStatement(String s, String tableName, String[] idColumns)
    {
        if (idColumns.length != 1) {
            throw new IllegalArgumentException("Only single-value id is supported now");
        }

        if (log.isDebugEnabled()) {
            log.debug("Sql to revise: " + s);
        }

        String toAddId = null;
        if (keys != null) {
            toAddId = sql;

            if (!keys[0].equalsIgnoreCase(idColumns[0])) {
                throw new IllegalStateException("idColumns don't match keys");
            }
        } else {
            toAddId = sql.substring(0, sql.indexOf(" select scope_identity()"));
        }

        // HSQLDB's insert names the identity column, last, with the value null: left out, as SQL Server does
        String named = ", " + idColumns[0] + ") values (";
        // E.g. insert into T (a, id) values (?, null) becomes insert into T (a) values (?), and
        // the id is then added back by the general step below.
        if (toAddId.indexOf(named) != -1 && toAddId.endsWith(", null)")) {
            toAddId = TextUtil.replace(toAddId.substring(0, toAddId.length() - ", null)".length()) + ")", named, ") values (");
        }

        String idAdded = null;
        if (toAddId.indexOf("values (") != -1) {
            idAdded =
                    TextUtil.replace(toAddId, "(", new String[]{"(" + idColumns[0] + ",", "(" + TOKEN + ", "});
        } else {
            idAdded = "insert into " + tableName + "(" + idColumns[0] + ") values (" + TOKEN + ")";
        }

        setSqlRevised(idAdded);

        if (log.isDebugEnabled()) {
            log.debug("Sql revised: " + idAdded);
        }

        return idAdded;
    }

    private String reviseCallStatement(String s)
    {
        StringBuffer buf = new StringBuffer("exec");

        int i = s.indexOf('(');
        return buf.append(s.substring(s.indexOf("call") + 4, i)).append(" ").append(
                s.substring(i + 1, s.indexOf(')'))).toString();
    }

    /**
     * Renders one parameter as a SQL literal: null, bare numbers, N'...' for strings, 1 or 0 for
     * booleans, quoted DATETIME_FORMAT text for dates, and quoted toString for anything else. Byte
     * arrays reaching here, which are over the threshold, Blobs and Clobs are replaced and flagged
     * with a warning on the batch.
     */
    protected String toSql(Batch batch, int param)
    {
        Object o = batch.getParamter(param);
        if (o == null) {
            return "null";
        } else if (o instanceof Number) {
            return String.valueOf(o);
        } else if (o instanceof String) {
            return new StringBuffer("N'").append(quoteLiteral(String.valueOf(o))).append("'").toString();
        } else if (o instanceof Boolean) {
            return o == null ? "null" : (o.equals(Boolean.TRUE) ? "1" : "0");
        } else if (o instanceof byte[]) {
            batch.setWarning(param, "Bytes too long, replaced with null");
            return new StringBuffer("0x").append(TextUtil.toHexString("null".getBytes()))
                    .toString();
        } else if (o instanceof Blob) {
            batch.setWarning(param, "Blob replaced with null");
            return new StringBuffer("0x").append(TextUtil.toHexString("null".getBytes()))
                    .toString();
        } else if (o instanceof Clob) {
            batch.setWarning(param, "Clob replaced with null");
            return "'null'";
        } else if (o instanceof Date) {
            return new StringBuffer("'").append(
                    new SimpleDateFormat(DATETIME_FORMAT).format((Date) o)).append("'").toString();
        } else {
            return new StringBuffer("'").append(quoteLiteral(String.valueOf(o))).append("'").toString();
        }
    }

    /**
     * Doubles each single quote, e.g. O'Neil becomes O''Neil, so the value stays inside its
     * quotes.
     */
    private static String quoteLiteral(String s)
    {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            buf.append(c);
            if (c == '\'') {
                buf.append('\'');
            }
        }
        return buf.toString();
    }

    boolean isNormal(String methodName)
    {
        return normalMethods.contains(methodName);
    }

    /**
     * Stores the value of one reflected setter call in the current batch; args[0] is the parameter
     * index. Two-argument setters store args[1], and setNull stores null. With three arguments, a
     * Date read with a Calendar or a setNull is stored. Any other call leaves a warning at that
     * index instead of a value.
     */
    public void setParameter(Method method, Object[] args)
    {
        if (log.isDebugEnabled()) {
            log.debug("Setting param: " + method);
            log.debug(Arrays.asList(args));
        }

        String methodName = method.getName();
        int count = method.getParameterTypes().length;

        Batch batch = getBatch();
        int param = ((Integer) args[0]).intValue();

        boolean parameterSet = false;

        if (isNormal(methodName)) {
            if (count == 2) {
                if (methodName.equals("setNull")) {
                    batch.setParameter(param, null);
                } else {
                    batch.setParameter(param, args[1]);
                }

                parameterSet = true;
            } else if (count == 3) {
                if (args[1] instanceof Date) {
                    // Reads the Date through the caller's Calendar, then sets the Calendar's
                    // original time back so the caller sees it unchanged.
                    Calendar c = (Calendar) args[2];
                    long timeInMillis = c.getTimeInMillis();
                    c.setTime((Date) args[1]);

                    batch.setParameter(param, c.getTime());
                    c.setTimeInMillis(timeInMillis);

                    parameterSet = true;
                } else if (methodName.equals("setNull")) {
                    batch.setParameter(param, null);
                    parameterSet = true;
                }
            }
        }

        if (!parameterSet) {
            batch.setWarning(param, new StringBuffer("Parameter value can't be gotten from method: ")
                    .append(method).toString());
        }
    }

    /**
     * Gives dbIdentifier|sql, the form shown in the debug messages.
     */
    public String toString()
    {
        return store.getDbIdentifier() + "|" + sql;
    }
}
