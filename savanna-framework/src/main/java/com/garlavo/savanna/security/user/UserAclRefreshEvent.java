package com.garlavo.savanna.security.user;

import java.util.EventObject;

/**
 * The ACL entries of a type have changed: holders of them reload them.
 */
public class UserAclRefreshEvent extends EventObject {
	static final long serialVersionUID = 1L;

	public UserAclRefreshEvent(int aclType) {
		// The type is boxed to serve as the event source, which getAclType unboxes.
		super(new Integer(aclType));
	}

	public int getAclType() {
		return ((Integer) getSource()).intValue();
	}
}
