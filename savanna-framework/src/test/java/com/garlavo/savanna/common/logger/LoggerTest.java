/*
 * Checks the Logger facade over java.util.logging and its configuration. In the first test, an
 * info message and a logged exception reach a handler added to the JUL logger named after this
 * class, with the expected level and text. In the second test, a Java14Logger applies a properties
 * file set after the logger is created.
 */
package com.garlavo.savanna.common.logger;

import static org.junit.Assert.assertEquals;

import com.garlavo.savanna.support.java14.Java14Logger;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LoggerTest
{
    @Test
    public void logsThroughJava14Handler()
    {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        // The handler goes on the JUL logger named after this class, the same name the Logger
        // instance below is created for.
        java.util.logging.Logger.getLogger(LoggerTest.class.getName()).addHandler(new Handler()
        {
            public void publish(LogRecord r)
            {
                records.add(r);
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
        Logger log = Logger.getInstance(LoggerTest.class);
        log.info("started");
        // An exception logged as an error becomes a SEVERE record whose message holds the
        // exception's class name and message.
        log.error(new IllegalStateException("broken"));

        assertEquals(2, records.size());
        assertEquals("started", records.get(0).getMessage());
        assertEquals(java.util.logging.Level.SEVERE, records.get(1).getLevel());
        assertEquals(true, records.get(1).getMessage().contains("IllegalStateException: broken"));
    }

    @Test
    public void readsTheConfigFileSetAfterItIsMade() throws Exception
    {
        // A temporary properties file that sets one logger name's level to SEVERE.
        File f = File.createTempFile("logging", ".properties");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("com.garlavo.savanna.common.logger.configured.level = SEVERE\n");
        w.close();
        Java14Logger factory = new Java14Logger();
        factory.setConfigFile(f.getAbsolutePath());
        try
        {
            // Reading the level straight from JUL shows that setConfigFile applied the file.
            assertEquals(java.util.logging.Level.SEVERE,
                java.util.logging.Logger.getLogger("com.garlavo.savanna.common.logger.configured").getLevel());
        }
        finally
        {
            // the file is kept for the factories made later
            factory.setConfigFile(null);
        }
    }
}
