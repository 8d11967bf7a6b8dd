/*
 * Checks each Hibernate configuration registered with the session factory bean against its live
 * database schema. check walks every Configuration and DataSource pair and calls validateSchema.
 * In failfast mode validateSchema defers to Hibernate's own validation. Otherwise it gathers every
 * missing table, column and generator table or sequence into one list that is passed to fail.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.util.AppCheck;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.SqlUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.Mapping;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.ColumnMetadata;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.TableMetadata;

public class HibernateAppCheck extends AppCheck {

    public HibernateAppCheck() {
    }

    protected void check() throws Exception {
    	Map cfgs = HibernateSessionFactoryBean.getAllConfigs();

    	Iterator itr = cfgs.entrySet().iterator();
    	while(itr.hasNext()) {
    		Map.Entry entry = (Map.Entry)itr.next();
    		validateSchema((Configuration)entry.getKey(), (DataSource)entry.getValue(), isFailfast());
    	}
    }

    protected void validateSchema(Configuration cfg, DataSource ds, boolean failfast) {
	    // non-public Configuration members are reached through reflection
	    ClassUtil.invokeMethod(cfg, "secondPassCompile", null, null);
	    Iterator iter = cfg.getTableMappings();
	    Mapping mapping = (Mapping)ClassUtil.getFieldValue(cfg, "mapping");
        Dialect dialect = Dialect.getDialect(cfg.getProperties());

        Connection con = null;
	    DatabaseMetadata dmd = null;
	    try {
	    	con = ds.getConnection();
		    dmd = new DatabaseMetadata(con, dialect);
		    // The commit ends any transaction the metadata reads opened. On failure the connection
		    // is rolled back and closed here, since the later finally block does not yet cover it.
		    SqlUtil.commit(con);
	    } catch(Exception e) {
	        SqlUtil.rollback(con);
	        SqlUtil.close(con);
	    	throw new NestedRuntimeException(e);
	    }
	    // the metadata is read through the connection: closed once the checks are done
	    try {

        if(failfast) {
            // Hibernate's validator throws on the first mismatch, so only that one problem is
            // reported.
            cfg.validateSchema(dialect, dmd);
            return;
        }

		List result = new ArrayList();
        while ( iter.hasNext() ) {
            Table table = (Table) iter.next();
            
            // Only physical tables are looked up in the database; other tables are skipped.
            if ( table.isPhysicalTable() ) {
                TableMetadata tableInfo = dmd.getTableMetadata(
                    table.getName(),
                    table.getSchema(),
                    table.getCatalog()
                );
                if (tableInfo==null) {
                	result.add("Missing table: " + table.getName());
                }
                else {
                	validateColumns(table, dialect, mapping, tableInfo, result);
                }
            }
        }

	    // Each identifier generator's key must name an existing sequence or table in the database.
	    iter = (Iterator)ClassUtil.invokeMethod(cfg, "iterateGenerators", new Class[]{Dialect.class}, new Object[]{dialect});
        while(iter.hasNext()) {
        	PersistentIdentifierGenerator generator = (PersistentIdentifierGenerator)iter.next();
            Object key = generator.generatorKey();
            if(!dmd.isSequence(key) && !dmd.isTable(key) ) {
                result.add("Missing sequence or table: " + key);
            }
        }
        if(! result.isEmpty()) {
        	// All problems are reported together, e.g. one missing table and two missing columns
        	// give three messages.
        	fail(result);
        }
	    }
	    finally {
	        SqlUtil.close(con);
	    }
    }

    /**
     * Checks only that each mapped column exists by name; types and lengths are not compared.
     */
    protected void validateColumns(Table table, Dialect dialect, Mapping mapping, TableMetadata tableInfo, List result) {
        Iterator iter = table.getColumnIterator();
        while ( iter.hasNext() ) {
            Column col = (Column) iter.next();
            ColumnMetadata columnInfo = tableInfo.getColumnMetadata( col.getName() );
            if (columnInfo==null) {
            	result.add("Missing column: " + col.getName());
            }
        }
    }

}
