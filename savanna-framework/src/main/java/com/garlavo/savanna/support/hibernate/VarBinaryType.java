/*
 * Lets Hibernate's binary type accept VarBinary values as well as byte arrays. Both are bound as
 * VARBINARY parameters. A VarBinary is unwrapped to its bytes for equality and hashing, so a
 * wrapped value and a bare byte array are compared by the same bytes.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.db.VarBinary;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.type.BinaryType;

/**
 * <p>This is a type wrapper for Hibernate to handle GarlaVo's VarBinary class.</p>
 */

public class VarBinaryType extends BinaryType {

	private static final long serialVersionUID = 4554848421434252924L;

	/**
	 * A VarBinary is unwrapped to its byte array; any other value, null included, is passed to
	 * setObject unchanged with the VARBINARY type.
	 */
	public void set(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value instanceof VarBinary) {
			st.setObject(index, ((VarBinary)value).getBytes(), java.sql.Types.VARBINARY);
		} else {
			st.setObject(index, value, java.sql.Types.VARBINARY);
		}
	}
	
	public int sqlType() {
		return java.sql.Types.VARBINARY;
	}
	
	public String getName() {
		return "VARBINARY";
	}
	
	/**
	 * Only mixed VarBinary/byte[] pairs are unwrapped here; two VarBinary objects, or two arrays,
	 * go to the superclass as they are.
	 */
	public boolean isEqual(Object x, Object y) {
		if (x == null || y == null) return super.isEqual(x, y); // null values: no class to compare
		if (x.getClass().equals(VarBinary.class) && y.getClass().equals(byte[].class)) {
			return super.isEqual(((VarBinary)x).getBytes(), y);
		} else if (y.getClass().equals(VarBinary.class) && x.getClass().equals(byte[].class)) {
			return super.isEqual(x, ((VarBinary)y).getBytes());
		}
		return super.isEqual(x, y);
	}
	
	/**
	 * Hashes the unwrapped bytes for a VarBinary, matching how isEqual compares a VarBinary
	 * against a byte array.
	 */
	public int getHashCode(Object value, EntityMode entityMode) {
		if (value instanceof VarBinary) {
			return super.getHashCode(((VarBinary)value).getBytes(), entityMode);
		} else {
			return super.getHashCode(value, entityMode);
		}
	}
	
}
