/*
 * Hibernate string type that binds values with setObject as Types.NVARCHAR and reports NVARCHAR as
 * its SQL type and name; INSTANCE is a shared ready-made instance.
 */
package com.garlavo.savanna.support.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.type.StringType;

public class NStringType extends StringType {
	private static final long serialVersionUID = 1L;

	public static NStringType INSTANCE = new NStringType();
	
	public void set( PreparedStatement st, Object value, int index ) throws SQLException {
        st.setObject( index, value, Types.NVARCHAR );
    }
	
	public int sqlType() {
        return Types.NVARCHAR;
    }
	
	public String getName() { return "NVARCHAR"; }
	
}
