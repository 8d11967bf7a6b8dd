package com.garlavo.savanna.common.io;

import java.io.IOException;

/**
 * An IOException that wraps the failure beneath it.
 */
public class NestedIOException extends IOException
{
    public NestedIOException(Throwable cause)
    {
        // The cause also supplies the message, through IOException(Throwable).
        super(cause);
    }
}
