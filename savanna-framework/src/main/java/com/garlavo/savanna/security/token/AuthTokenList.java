/*
 * Page of auth tokens read from a RecordSet, with the counts kept by the RecordCount base.
 */
package com.garlavo.savanna.security.token;

import com.garlavo.savanna.common.io.RecordCount;
import com.garlavo.savanna.common.io.RecordSet;

public class AuthTokenList extends RecordCount {
	static final long serialVersionUID = 1L;
	private AuthToken[] values;

	public AuthTokenList() {
	}

	public AuthTokenList(RecordSet rs) {
		super(rs);
		// The record set's values must be an AuthToken array at run time, or the cast throws
		// ClassCastException.
		values = (AuthToken[]) rs.getValues();
	}

	public void setValues(AuthToken[] values) {
		this.values = values;
	}

	public AuthToken[] getValues() {
		return values;
	}
}
