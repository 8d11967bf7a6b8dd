package com.garlavo.savanna.common.io;

import com.garlavo.savanna.common.util.Base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes given to it Base64 encoded, with no line breaks.
 * {@link #flush()} ends the encoded text: the last group is written padded.
 */
public class Base64OutputStream extends FilterOutputStream
{
    /**
     * Up to three bytes wait here; each full group becomes four characters.
     */
    private byte[] m_group = new byte[3];
    private int    m_count;

    public Base64OutputStream(OutputStream out)
    {
        super(out);
    }

    public void write(int b) throws IOException
    {
        m_group[m_count++] = (byte) b;
        if (m_count == 3)
            writeGroup();
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        for (int n = 0; n < len; n++)
            write(b[off + n]);
    }

    /**
     * Writes the pending bytes, padded, and flushes the output.
     */
    public void flush() throws IOException
    {
        // A partial group is padded: one byte gives two characters and "==", two bytes give three
        // characters and "=".
        if (m_count > 0)
            writeGroup();
        out.flush();
    }

    private void writeGroup() throws IOException
    {
        int b1 = m_group[0] & 0xFF;
        int b2 = m_count > 1 ? m_group[1] & 0xFF : 0;
        int b3 = m_count > 2 ? m_group[2] & 0xFF : 0;
        out.write(Base64.encode[b1 >>> 2]);
        out.write(Base64.encode[(b1 << 4 | b2 >>> 4) & 0x3F]);
        out.write(m_count > 1 ? Base64.encode[(b2 << 2 | b3 >>> 6) & 0x3F] : '=');
        out.write(m_count > 2 ? Base64.encode[b3 & 0x3F] : '=');
        // Reset so that the next byte starts a new group.
        m_count = 0;
    }
}
