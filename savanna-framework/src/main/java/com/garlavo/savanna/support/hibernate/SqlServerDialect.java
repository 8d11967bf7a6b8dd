/*
 * Extends Hibernate's SQL Server dialect with bitwise_and and bitwise_or functions returning
 * integers. It also maps the NCHAR and NVARCHAR JDBC types to nchar and nvarchar columns and to
 * Hibernate's character and string types.
 */
package com.garlavo.savanna.support.hibernate;

import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.dialect.SQLServerDialect;

public class SqlServerDialect extends SQLServerDialect {
	public SqlServerDialect() {
		this.registerFunction("bitwise_and", new SqlServerBitwiseAndSQLFunction("bitwise_and", Hibernate.INTEGER));
		this.registerFunction("bitwise_or", new SqlServerBitwiseOrSQLFunction("bitwise_or", Hibernate.INTEGER));
		
		// handle nchar
		this.registerColumnType(Types.NCHAR, "nchar(1)");
		// handle nvarchar
		this.registerColumnType(Types.NVARCHAR, 4000, "nvarchar($l)");
		// The length-limited registration above covers lengths up to 4000, so a length of 200
		// gives nvarchar(200), while a length over 4000 falls back to this nvarchar(max) mapping.
		this.registerColumnType(Types.NVARCHAR, "nvarchar(max)");
		
		this.registerHibernateType(Types.NCHAR, "character");
		this.registerHibernateType(Types.NVARCHAR, "string");
	}
}
