package com.garlavo.savanna.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the streams that write object graphs as text: the text is written
 * UTF-8 encoded to the underlying stream.
 */
public abstract class AbstractObjectOutputStream extends OutputStream
{
    private OutputStream m_out;

    public AbstractObjectOutputStream(OutputStream out) throws IOException
    {
        m_out = out;
    }

    public abstract void writeObject(Object obj) throws IOException;

    public abstract void write(byte[] b, int off, int len) throws IOException;

    public void write(int b) throws IOException
    {
        // A single byte goes through the array write, so a subclass only has to implement that one
        // method.
        write(new byte[] {(byte) b}, 0, 1);
    }

    /**
     * Writes the text as it is.
     */
    protected void writeRaw(String text) throws IOException
    {
        // Always UTF-8, whatever the platform's default encoding.
        m_out.write(text.getBytes("UTF-8"));
    }

    public void flush() throws IOException
    {
        m_out.flush();
    }

    public void close() throws IOException
    {
        m_out.close();
    }
}
