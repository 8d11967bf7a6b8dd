/*
 * Base user policy whose subclasses supply the per-group limit on failed password attempts, which
 * the lock and reset checks use; password expiry and validation stay off until
 * getPasswordExpireDays or getPasswordValidation is overridden.
 */
package com.garlavo.savanna.security.user;

import com.garlavo.savanna.common.util.Clock;
import com.garlavo.savanna.common.util.RegEx;

import java.util.Date;

public abstract class AbstractUserPolicy implements UserPolicy {

	public abstract int getMaxPasswordAttemptsOfGroup(int groupId);
	
	@Override
	public int getPasswordExpireDays(LocalLogin user) {
		return 0;
	}

	@Override
	public RegEx getPasswordValidation() {
		return null;
	}

	/**
	 * The start bound is inclusive and the end bound exclusive, and a null bound is open.
	 */
	public boolean isActive(LocalLogin user) {
		Date now = Clock.now();
		return (user.getDateFrom() == null || !user.getDateFrom().after(now))
				&& (user.getDateThru() == null || user.getDateThru()
						.after(now));
	}

	public boolean isLocked(LocalLogin user) {
		int max = getMaxPasswordAttemptsOfGroup(user.getId().getGroupId());
		// A limit of zero or less turns locking off; with a limit of 3, three or more failures
		// lock the user.
		return max > 0 && user.getFailedAttempts() >= max;
	}

	@Override
	public boolean isPasswordValid(LocalLogin user, String password) {
		RegEx regex = getPasswordValidation();
		return regex == null || regex.matches(password);
	}

	@Override
	public boolean isPasswordExpired(LocalLogin user) {
		Date last = user.getLastPasswordChange();
		if (last == null)
			return false;

		int expiryDays = getPasswordExpireDays(user);
		if (expiryDays <= 0)
			return false;

		long diff = Clock.now().getTime() - last.getTime();
		// 24L keeps the product in long so large day counts cannot overflow int; 90 days gives
		// 7,776,000,000 ms.
		long age = expiryDays * 24L * 60 * 60 * 1000L;
		return diff > age;
	}
	
	@Override
	public boolean isNeedResetFailAttempts(LocalLogin user) {
		int max = getMaxPasswordAttemptsOfGroup(user.getId().getGroupId());
		int currFailAttemp = user.getFailedAttempts();
		
		// With a limit of 3, only failure counts 1 and 2 return true.
		return max > 0 && (currFailAttemp > 0) && (currFailAttemp < max);
	}

}
