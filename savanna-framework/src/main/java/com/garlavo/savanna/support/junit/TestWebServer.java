package com.garlavo.savanna.support.junit;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import junit.framework.Assert;

/**
 * Set properties for this bean in JUnit test config file.
 * The instance starts a web server with the start command
 * and waits for it to answer at the configured URL; the
 * stop command stops it again.
 * Logging is enabled by default. Set "enableLogging" to 
 * "false" to turn off logging.
 */
public class TestWebServer implements Runnable {
    private Logger m_log = Logger.getInstance(this.getClass());
    private Process m_process;
    private boolean m_logging = true;
    private URL m_url;
    private String m_start;
    private String m_stop;
    
    public TestWebServer() {}

    /**
     * Used only for threads that copy the process output to the log.
     */
    private TestWebServer(Process p, boolean logging) { m_process = p; m_logging = logging; } // run() only

    public void setUrl(URL url) { m_url = url; }
    public void setStartCommand(String cmd) { m_start = cmd; }
    public void setStopCommand(String cmd) { m_stop = cmd; }
    public void setEnableLogging(boolean flag) { m_logging = flag; }

    /**
     * Start webserver and wait for available to receive request
     */
    public void start(int waitInSeconds) {
        try {
            Process p = Runtime.getRuntime().exec(m_start);
            Assert.assertNotNull(p);
            // Reading the process output on its own thread keeps the child from blocking on a full
            // output pipe. As a daemon thread it does not hold the JVM open.
            Thread t =  new Thread(new TestWebServer(p, m_logging));
            t.setName(ClassUtil.getShortName(this.getClass()));
            t.setDaemon(true);
            t.start();
            
            waitForStart(waitInSeconds);
        } catch(Exception ex) {
            m_log.error(ex);
            Assert.fail();
        }
    }

    /**
     * Stop the web server
     */
    public void stop() {
        try {
            Process p = Runtime.getRuntime().exec(m_stop);
            Assert.assertNotNull(p);
            Thread t = new Thread(new TestWebServer(p, m_logging));
            t.setName(ClassUtil.getShortName(this.getClass()));
            t.setDaemon(true);
            t.start();
            // Waits for the stop command to end before this JVM ends: its output goes here, and it
            // dies without it.
            p.waitFor(); // done before this JVM ends: its output goes here, it dies without it
        } catch(Exception ex) {
            ex.printStackTrace();
            Assert.fail();
        }
    }

    /**
     * Poll the configured URL until the server answers or the
     * wait runs out; a negative wait means 300.
     */
    private boolean waitForStart(int waitInSeconds) {

        if(m_url == null) return false;
        
        // A wait of zero makes no attempt and returns false.
        if(waitInSeconds < 0) waitInSeconds = 300;
        
        // About one attempt per second, so the wait is also the number of attempts.
        int counter = 0;
        while(waitInSeconds > 0 && counter < waitInSeconds) {            
            URLConnection conn = null;
            InputStream is = null;
            try {
                conn = m_url.openConnection();
                conn.setDoInput(true);
                if((is = conn.getInputStream()) != null) {
                    // The whole body is read before the connection is closed.
                    while(is.read() != -1) {}
                    is.close();
                }

                // An error body also counts as an answer: the server is up.
                if((conn instanceof HttpURLConnection) &&
                    (is = ((HttpURLConnection)conn).getErrorStream()) != null) {
                    while(is.read() != -1) {};
                }
                
                return true;                    
            } catch(Throwable th) {                
                // not up yet, wait a second before the next attempt
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            } finally {
                if(is != null) try { is.close(); } catch(Exception ex) {};
                if((conn instanceof HttpURLConnection)) try { ((HttpURLConnection)conn).disconnect(); } catch(Throwable t) {}
            }
            counter++;
        }
        return false;
    }

    /**
     * Copies the process's error and output lines to the debug log until either stream ends. Error
     * lines are taken first.
     */
    public void run()  {
        try {
            InputStream is = m_process.getInputStream();
            InputStream es = m_process.getErrorStream();
            BufferedReader ir = new BufferedReader(new InputStreamReader(is));
            BufferedReader er = new BufferedReader(new InputStreamReader(es));
            
            while(true) {
                String s = null;
                if(er.ready()) {
                    if((s = er.readLine()) == null) break;
                    if(m_logging) m_log.debug(TextUtil.rtrim(s));
                } else if(ir.ready()) {
                    if((s = ir.readLine()) == null) break;
                    if(m_logging) m_log.debug(s);
                } else {
                    // Neither stream has a line ready, so it sleeps briefly instead of blocking on
                    // one stream.
                    Thread.sleep(100);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
