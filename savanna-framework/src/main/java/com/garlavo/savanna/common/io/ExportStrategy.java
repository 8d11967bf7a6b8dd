package com.garlavo.savanna.common.io;

import com.garlavo.savanna.common.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Where and how often exported data is written: every
 * <code>interval</code> seconds an export gets a serial number (the time,
 * <code>yyyyMMddHHmmss</code>) and writes to the file
 * <code>&lt;serial number&gt;.sql</code> of the directory
 * (<code>${SAVANNA_HOME}/data/export</code> unless set), in UTF-8.
 */
public class ExportStrategy
{
    private File m_directory;
    /**
     * Seconds; 60 unless set.
     */
    private int m_interval = 60;

    public void setDirectory(File directory)
    {
        m_directory = directory;
    }

    public File getDirectory()
    {
        // The default is resolved on every call, so it follows the current home path.
        return m_directory != null ? m_directory : new File(Config.getHomePath(), "data/export");
    }

    /**
     * The time between exports, in seconds.
     */
    public int getInterval()
    {
        return m_interval;
    }

    public void setInterval(int interval)
    {
        m_interval = interval;
    }

    public String getSerialNumber()
    {
        // Second resolution: two exports in the same second get the same number, and so the same
        // file, which the append mode extends.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * A writer that appends to the file of the serial number; the file is
     * made by the first write, so that an export with nothing to write
     * leaves none.
     */
    public Writer getWriter(final String serialNumber)
    {
        return new Writer()
        {
            private Writer m_out;

            public void write(char[] buf, int off, int len) throws IOException
            {
                // Opened on the first write, creating the directory if needed.
                if (m_out == null)
                {
                    File dir = getDirectory();
                    dir.mkdirs();
                    // Append mode: a second writer for the same serial number adds to the file
                    // instead of replacing it.
                    m_out = new OutputStreamWriter(new FileOutputStream(new File(dir, serialNumber + ".sql"), true), "UTF-8");
                }
                m_out.write(buf, off, len);
            }

            public void flush() throws IOException
            {
                // Flush and close do nothing when nothing was ever written.
                if (m_out != null)
                    m_out.flush();
            }

            public void close() throws IOException
            {
                if (m_out != null)
                    m_out.close();
            }
        };
    }
}
