/*
 * Polls file time stamps on one daemon timer and tells listeners about adds, changes and
 * deletions. addFileListener records each file's current time stamp and starts the timer with the
 * first watch. Each tick of check compares every watch with its stored stamp and picks the
 * callback from the old and new values. beanDispose stops the timer; a later addFileListener
 * starts a new one.
 */
package com.garlavo.savanna.common.io;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches files: every <code>interval</code> milliseconds (5000 unless set)
 * it compares each file's time stamp with the last one seen and tells the
 * file's listeners when the file has appeared, changed or gone.
 */
public class FileMonitor implements BeanDisposable
{
    private Logger m_log = Logger.getInstance(FileMonitor.class);
    private long m_interval = 5000;
    private List m_watches = new ArrayList();
    private Timer m_timer;

    public void setInterval(long interval)
    {
        m_interval = interval;
    }

    /**
     * Watches the file for the listener, from its present state on.
     */
    public synchronized void addFileListener(File file, FileListener listener)
    {
        Watch w = new Watch();
        w.file = file;
        w.listener = listener;
        // File.lastModified returns 0 for a missing file, so a file that does not exist yet is
        // later reported as added.
        w.lastModified = file.lastModified();
        m_watches.add(w);
        // The period is read only when the timer is first made; calling setInterval after that
        // does not change the running timer.
        if (m_timer == null)
        {
            m_timer = new Timer("FileMonitor", true);
            m_timer.schedule(new TimerTask()
            {
                public void run()
                {
                    check();
                }
            }, m_interval, m_interval);
        }
    }

    public synchronized void beanDispose()
    {
        if (m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Runs on the timer thread; the list is copied under the lock so listeners are called without
     * holding this monitor.
     */
    private void check()
    {
        Object[] watches;
        synchronized (this)
        {
            watches = m_watches.toArray();
        }
        for (int n = 0; n < watches.length; n++)
        {
            Watch w = (Watch) watches[n];
            long last = w.lastModified;
            long now = w.file.lastModified();
            if (now == last)
            {
                continue;
            }
            // The stamp is stored before the listener runs, so a listener that throws is not
            // called again for the same change.
            w.lastModified = now;
            try
            {
                // Old 0 and new 5 means added, old 5 and new 0 means deleted, and old 5 and new 8
                // means updated.
                if (last == 0)
                {
                    w.listener.onAddFile(w.file);
                }
                else if (now == 0)
                {
                    w.listener.onDeleteFile(w.file);
                }
                else
                {
                    w.listener.onUpdateFile(w.file);
                }
            }
            catch (Throwable th)
            {
                // Logging here keeps one failing listener from ending the timer thread and
                // stopping every other watch.
                m_log.error(th);
            }
        }
    }

    /**
     * Each addFileListener call adds its own entry, so the same file added twice is checked and
     * reported twice.
     */
    private static class Watch
    {
        private File file;
        private FileListener listener;
        private long lastModified;
    }
}
