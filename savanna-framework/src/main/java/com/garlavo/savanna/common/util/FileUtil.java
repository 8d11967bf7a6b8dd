/*
 * Copies one file's bytes to another through an 8 KB buffer. Both streams are closed in nested
 * finally blocks, even when a read or write fails.
 */
package com.garlavo.savanna.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtil
{
    /**
     * Copies a file, keeping an existing target unless <code>overwrite</code>.
     */
    public static void copy(File from, File to, boolean overwrite) throws IOException
    {
        // When overwrite is false, an existing target is left unchanged and no error is raised.
        if (to.exists() && !overwrite)
            return;
        InputStream in = new FileInputStream(from);
        // The nested try makes sure the input is closed even when opening the output throws.
        try
        {
            OutputStream out = new FileOutputStream(to);
            try
            {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
}
