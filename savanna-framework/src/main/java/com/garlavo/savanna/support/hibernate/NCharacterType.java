/*
 * Hibernate string-of-one-character type that binds values with setObject as Types.NCHAR and
 * reports NCHAR as its SQL type and name; INSTANCE is a shared ready-made instance.
 */
package com.garlavo.savanna.support.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.type.CharacterType;

public class NCharacterType extends CharacterType {
	
	private static final long serialVersionUID = 1L;

	public static NCharacterType INSTANCE = new NCharacterType();
	
    public void set( PreparedStatement st, Object value, int index ) throws SQLException {
        st.setObject( index, value, Types.NCHAR );
    }
	
    public int sqlType() {
        return Types.NCHAR;
    }
    
    public String getName() { return "NCHAR"; }
	
}
