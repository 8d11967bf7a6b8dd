/*
 * Ant log task that, before running, sets its start revision from a revision.properties file under
 * lastPatchPath, keyed by the last segment of the configured URL, and uses "base" when that key is
 * absent. If the lookup or the first run throws, it runs once more with defaultRevision as the
 * start revision.
 */
package com.garlavo.savanna.support.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.tigris.subversion.svnant.commands.Log;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class SvnLog extends Log {
  private String lastPatchPath;
  private SVNUrl url;

  public SvnLog() {
  }

  public String getLastPatchPath() {
    return lastPatchPath;
  }

  public void setLastPatchPath(String lastPatchPath) {
    this.lastPatchPath = lastPatchPath;
  }

  public SVNUrl getUrl() {
    return url;
  }

  /**
   * Kept here as well as passed to the parent so the file lookup can read the URL's last path
   * segment.
   */
  public void setUrl(SVNUrl url) {
    this.url = url;
    super.setUrl(url);
  }

  private String defaultRevision;

  public String getDefaultRevision() {
    return defaultRevision;
  }

  public void setDefaultRevision(String defaultRevision) {
    this.defaultRevision = defaultRevision;
  }

  public void execute() {
    try {
      // Failures from the file lookup and from the first log run both lead to the single retry; a
      // failure during the retry propagates.
      initialRevisionWithFile();
      super.execute();
    } catch (Exception e) {
      log("Fail to generate log...");
      setStartRevision(defaultRevision);
      super.execute();
    }
  }

  private void initialRevisionWithFile() {
    log("initializing start revision with file...");
    String revisionFilePath = getLastPatchPath() + File.separator + "revision.properties";

    File revision = new File(revisionFilePath);
    // With no file or no URL, the start revision stays as set in the build script.
    if (!revision.exists() || getUrl() == null) {
      log("revision.properties file is missing or url is empty, path:" + revisionFilePath + " use Base.");
      return;
    }

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(revision));
      String componentName = getUrl().getLastPathSegment();
      Properties revisionInfo = new Properties();
      revisionInfo.load(reader);
      // For example, the entry billing=1234 with a URL ending in /billing starts the log at
      // revision 1234.
      if (revisionInfo.getProperty(componentName) != null) {
        log("start revision1 is:" + revisionInfo.getProperty(componentName));
        setStartRevision(revisionInfo.getProperty(componentName));
      } else {
        log("start revision2 missing in revision.properties. Use base instead.");
        setStartRevision("base");
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException e) {
        log(e.toString());
      }
    }
  }
}
