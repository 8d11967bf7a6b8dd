/*
 * Page of admin logins read from a RecordSet, with a lookup of the first login valid at a given
 * time.
 */
package com.garlavo.savanna.security.user;

import com.garlavo.savanna.common.io.RecordCount;
import com.garlavo.savanna.common.io.RecordSet;

import java.util.Date;

public class AdminLoginList extends RecordCount {
	static final long serialVersionUID = 7925054660683864348L;
	private AdminLogin[] values;

	public AdminLoginList() {
	}

	public AdminLoginList(RecordSet rs) {
		super(rs);
		values = (AdminLogin[]) rs.getValues();
	}

	public AdminLogin[] getValues() {
		return values;
	}

	public void setValues(AdminLogin[] users) {
		this.values = users;
	}

	public AdminLogin getValidAdminLogin(Date time) {
		if (values == null || values.length == 0)
			return null;

		// A null time skips the date checks and returns the first entry.
		if (time == null)
			return values[0];

		for (int i = 0; i < values.length; i++) {
			// Both bounds are strict, so a time equal to dateFrom or dateThru does not match; a
			// null bound is open.
			if ((values[i].getDateFrom() == null || time.compareTo(values[i]
					.getDateFrom()) > 0)
					&& (values[i].getDateThru() == null || time
							.compareTo(values[i].getDateThru()) < 0))
				return values[i];
		}

		return null;
	}
}
