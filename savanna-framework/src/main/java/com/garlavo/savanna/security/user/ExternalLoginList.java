/*
 * Holds the ExternalLogin rows of a RecordSet beside the count kept by RecordCount. After the
 * no-argument constructor, values stay null until setValues.
 */
package com.garlavo.savanna.security.user;

import com.garlavo.savanna.common.io.RecordCount;
import com.garlavo.savanna.common.io.RecordSet;

public class ExternalLoginList extends RecordCount {
	static final long serialVersionUID = 1L;
	private ExternalLogin[] values;

	public ExternalLoginList() {
	}

	public ExternalLoginList(RecordSet rs) {
		super(rs);
		// The cast throws ClassCastException unless the set's values array is really an
		// ExternalLogin[].
		values = (ExternalLogin[]) rs.getValues();
	}

	public ExternalLogin[] getValues() {
		return values;
	}

	public void setValues(ExternalLogin[] logins) {
		this.values = logins;
	}
}
