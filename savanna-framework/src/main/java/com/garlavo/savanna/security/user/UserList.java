/*
 * Holds the UserLogin rows of a RecordSet beside the count kept by RecordCount. After the
 * no-argument constructor, values stay null until setValues.
 */
package com.garlavo.savanna.security.user;

import com.garlavo.savanna.common.io.RecordCount;
import com.garlavo.savanna.common.io.RecordSet;

public class UserList extends RecordCount {
	static final long serialVersionUID = 1L;
	private UserLogin[] values;

	public UserList() {
	}

	public UserList(RecordSet rs) {
		super(rs);
		// The cast needs the set's array to be a UserLogin[].
		values = (UserLogin[]) rs.getValues();
	}

	public UserLogin[] getValues() {
		return values;
	}

	public void setValues(UserLogin[] users) {
		this.values = users;
	}
}
