/*
 * Implements Acegi's SessionIdentifierAware by reporting the id of whatever session SessionUtil
 * currently returns, so the session id comes from the framework's own session context.
 */
package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.common.session.SessionContext;
import com.garlavo.savanna.common.session.SessionUtil;

import java.io.Serializable;

import org.acegisecurity.concurrent.SessionIdentifierAware;

public class AcegiSessionIdentifierAware  implements SessionIdentifierAware, Serializable  {

    static final long serialVersionUID = 3282982171246706638L;

    /* (non-Javadoc)
     * @see org.acegisecurity.concurrent.SessionIdentifierAware#getSessionId()
     */
    public String getSessionId() {
        SessionContext sc = SessionUtil.getSession();
        // When no session context is current, this yields null instead of throwing.
        return ((sc==null) ? null : sc.getId());
    }
}
