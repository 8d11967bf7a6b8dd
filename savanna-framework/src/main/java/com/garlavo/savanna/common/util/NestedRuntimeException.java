package com.garlavo.savanna.common.util;

/**
 * An unchecked exception that wraps a cause. A message given as a key of the
 * default bundle (see {@link TextUtil#lookup(String, String, Object[])}) is
 * replaced by the bundle's text; any other message is kept as it is.
 */
public class NestedRuntimeException extends RuntimeException
{
    static final long serialVersionUID = -2707553577430291337L;

    public NestedRuntimeException(String message)
    {
        // lookup returns a key it cannot find unchanged, so a plain message survives as written.
        super(TextUtil.lookup(null, message));
    }

    public NestedRuntimeException(Throwable cause)
    {
        // The message is the cause's toString (its class name and message); a null cause gives a
        // null message.
        super(cause == null ? null : cause.toString(), cause);
    }

    public NestedRuntimeException(String message, Throwable cause)
    {
        super(TextUtil.lookup(null, message), cause);
    }

    public NestedRuntimeException(String key, Object arg, Throwable cause)
    {
        // A single argument is wrapped as a one-element array for formatting.
        this(key, new Object[] {arg}, cause);
    }

    public NestedRuntimeException(String key, Object[] args, Throwable cause)
    {
        super(TextUtil.lookup(null, key, args), cause);
    }

    /**
     * The exception itself when it is already a NestedRuntimeException,
     * otherwise a NestedRuntimeException wrapping it.
     */
    public static NestedRuntimeException valueOf(Throwable th)
    {
        if (th instanceof NestedRuntimeException)
        {
            // Returned as it is, so an exception is never wrapped twice.
            return (NestedRuntimeException) th;
        }
        return new NestedRuntimeException(th);
    }
}
