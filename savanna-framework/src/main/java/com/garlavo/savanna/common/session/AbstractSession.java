package com.garlavo.savanna.common.session;

/**
 * The base of the {@link SessionContext} adapters, such as
 * <code>support.web.WebSession</code> over an <code>HttpSession</code>.
 */
public abstract class AbstractSession implements SessionContext
{
}
