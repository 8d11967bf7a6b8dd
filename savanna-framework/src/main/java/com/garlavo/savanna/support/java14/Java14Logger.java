/*
 * Adapts the framework's Logger to java.util.logging and, as a LoggerFactory, makes one per name.
 * The no-argument constructor and setConfigFile load a properties file (logging.properties by
 * default) through Config and pass it to the global LogManager. Level checks compare the wrapped
 * logger's own level.
 */
package com.garlavo.savanna.support.java14;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.logger.LoggerFactory;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.UrlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * A simple logger implementation implemented JDK 1.4 logging APIs.
 */
public class Java14Logger extends Logger implements LoggerFactory {
  /**
   * Static, so a path set through any instance applies to later loads for all instances; null
   * selects the default file.
   */
  private static String m_file = null;

	private java.util.logging.Logger m_logger;
	
	public Java14Logger() {
		initialize();
	}
	
	public Java14Logger(String name) {
		super(name);
		m_logger = java.util.logging.Logger.getLogger(name);
	}

	public Logger createLogger(String name) {
		return new Java14Logger(name);
	}

	private static void initialize() {
	    try {
	      String file = m_file;
	      
	      if(file == null)
	        file = "logging.properties";
	    
	      // When Config returns no URL, nothing is read and the current LogManager configuration
	      // stays.
	      URL u = Config.getURL(file);
	      if(u != null) {
	        StringBuffer buf = new StringBuffer();
	    	  
	        InputStream is = UrlUtil.getInputStream(u);
	        InputStreamReader fr = new InputStreamReader(is);
          BufferedReader r = new BufferedReader(fr);
          String s;

          while((s = r.readLine()) != null) {
            // Only the FileHandler.pattern line goes through TextUtil.expand; all other lines are
            // copied unchanged.
            if(s.startsWith("java.util.logging.FileHandler.pattern")) {
              s = TextUtil.expand(s);
            }
          
            buf.append(s).append('\n');
          }
          is.close();
          byte[] b = buf.toString().getBytes();
          buf = null;
                    
	        LogManager lm = LogManager.getLogManager();
  	        lm.readConfiguration(new ByteArrayInputStream(b));
  	        b = null;
	     }
	    }
	    catch(Exception ex) {
	      // Failures are printed and swallowed, so a bad file never makes construction throw.
	      ex.printStackTrace();
	    }
	}
	
	public void setConfigFile(String file) {
	  m_file = file;
	  initialize(); // the constructor read the default file
	}
	
	private int getLevel() {
		java.util.logging.Level level = m_logger.getLevel();
		// A null level maps to 0, below every standard level, so all three checks then pass; for
		// example, 0 <= FINEST's 300.
		return level == null ? 0 : level.intValue();
	}
	
	public boolean isDebugEnabled() {
		return getLevel() <= Level.FINEST.intValue();
	}

	public boolean isWarnEnabled() {
		return getLevel() <= Level.WARNING.intValue();
	}
	
	public boolean isInfoEnabled() {
		return getLevel() <= Level.INFO.intValue();
	}

	public void info(Object value) {
		if(isInfoEnabled()) {
			m_logger.info(toString(value));
		}
	}

	public void warn(Object value) {
		if(isWarnEnabled()) {
			m_logger.warning(toString(value));
		}
	}

	public void debug(Object value) {
		if(isDebugEnabled()) {
			m_logger.finest(toString(value));
		}
	}

	public void error(Object value) {
		// Error and fatal both log at SEVERE with no enabled check.
		m_logger.severe(toString(value));
	}

	public void fatal(Object value) {
		m_logger.severe(toString(value));
	}
	
	private String toString(Object obj) {
		// Throwables use the superclass's formatting, and null becomes the text "null".
		if(obj instanceof Throwable) {
			return super.toString((Throwable)obj);
		}
		else if(obj == null) {
			return "null";
		}
		else
			return obj.toString();
	}
}
