/*
 * Marks authentication tokens that say whether the read-write database should be used.
 */
package com.garlavo.savanna.support.acegi;

public interface ContextAwareToken {
	public boolean isReadwriteDB();
}
