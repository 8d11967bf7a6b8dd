package com.garlavo.savanna.common.io;

import java.io.File;

/**
 * Told by a {@link FileMonitor} when a file it watches appears, changes or
 * goes.
 */
public interface FileListener
{
    /**
     * Also called when a file is created again after being deleted.
     */
    public void onAddFile(File file);

    public void onUpdateFile(File file);

    public void onDeleteFile(File file);
}
