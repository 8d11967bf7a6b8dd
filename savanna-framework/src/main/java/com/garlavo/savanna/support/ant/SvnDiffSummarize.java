/*
 * Ant task that lists the paths changed between an old and a new Subversion URL and revision,
 * writing them to a file or to the build log. execute first takes the old revision from a
 * revision.properties file under lastPatchPath, keyed by the last path segment of the new URL. It
 * then replaces a missing or HEAD new revision with headRevision. The diff summary is requested
 * once and, if that throws, requested again with defaultRevision as the old revision. Output is a
 * two-line header and then one "kind path" line per change, appended to the output file in the
 * configured encoding when setOutFile was called.
 */
package com.garlavo.savanna.support.ant;

import com.garlavo.savanna.common.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;
import org.tigris.subversion.svnant.SvnAntUtilities;
import org.tigris.subversion.svnant.SvnFacade;
import org.tigris.subversion.svnant.commands.DiffSummarize;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNDiffSummary;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * An Ant task that provides a structured summary of the differences between
 * two paths.
 * <ul>
 *   <li>Supports last patched out put handling</li>
 * </ul>
 */
@SuppressWarnings({"deprecation", "UnusedDeclaration"})
public class SvnDiffSummarize extends DiffSummarize {
  private static final Logger log = Logger.getInstance(SvnDiffSummarize.class);

  /**
   * Revision used as the new target revision when none or HEAD is given
   */
  private String headRevision;

  /**
   * Last patch path
   */
  private String lastPatchPath;
  
  /**
   * Encoding for output file.
   */
  private String encoding = "UTF-8";
  
 
  // Old revision put in place for the single retry when the first diff summary request throws.
  private String defaultRevision;

  public String getHeadRevision() {
    return headRevision;
  }

  public void setHeadRevision(String headRevision) {
    this.headRevision = headRevision;
  }

  public void setLastPatchPath(String lastPatchPath) {
    this.lastPatchPath = lastPatchPath;
  }

  public String getLastPatchPath() {
    return lastPatchPath;
  }
  
  /**
   * Specify the output file encoding
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public String getDefaultRevision() {
    return defaultRevision;
  }

  public void setDefaultRevision(String defaultRevision) {
    this.defaultRevision = defaultRevision;
  }


  // Setting an output file is the only thing that turns on file output; without one, change lines
  // go to the build log.
  public void setOutFile(File f) {
    super.setOutFile(f);
    logToFile = true;
  }


  // Stored inverted from the ancestry attribute, so ancestry=true gives ignoreAncestry=false; by
  // default ancestry is ignored.
  private boolean ignoreAncestry = true;

  public void setAncestry(boolean ancestry) {
    ignoreAncestry = !ancestry;
  }


  private int depth = 1000;

  public void setDepth(int depth) {
    this.depth = depth;
  }

  private boolean logToFile = false;


  private void initialRevisionWithFile() {
    // An explicitly set old revision is kept only when lastPatchPath is blank; once a path is
    // given, the value from the file or BASE replaces it.
    if (getOldTargetRevision() != null && (getLastPatchPath() == null || "".equals(getLastPatchPath().trim()))) {
      log("old target revision is not empty and last patch path is empty. we will use old target revision");
      return;
    }

    String revisionFilePath = getLastPatchPath() + File.separator + "revision.properties";

    File revision = new File(revisionFilePath);
    // No file means no recorded revision, so the diff is taken against BASE.
    if (!revision.exists()) {
      log("revision.properties file is missing, path:" + revisionFilePath + " use BASE.");
      setOldTargetRevision("BASE");
      return;
    }

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(revision));
      // The properties key is the final segment of the new URL; for example, a URL ending in
      // /billing with the entry billing=1234 sets the old revision to 1234.
      String componentName = getNewUrl().getLastPathSegment();
      Properties revisionInfo = new Properties();
      revisionInfo.load(reader);
      if (revisionInfo.get(componentName) != null) {
        setOldTargetRevision(String.valueOf(revisionInfo.get(componentName)));
      } else {
        setOldTargetRevision("BASE");
      }
    } catch (Exception e) {
      // Read or parse failures abort the task as unchecked exceptions.
      throw new RuntimeException(e);
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException e) {
        log(e.toString());
      }
    }
  }

  public void execute() {
    initialRevisionWithFile();

    // Covers an unset revision, one whose text is literally "null", and HEAD; each of these is
    // replaced by headRevision.
    if (getNewTargetRevision() == null || "null".equalsIgnoreCase(String.valueOf(getNewTargetRevision())) || SVNRevision.HEAD.equals(getNewTargetRevision())) {
      log("new target revision is empty or equals to head. use head instead");
      setNewTargetRevision(getHeadRevision());
    }

    log("old url:" + getOldUrl());
    log("old target revision:" + getOldTargetRevision());
    log("new url:" + getNewUrl());
    log("new target revision:" + getNewTargetRevision());
    log("head rev:" + getHeadRevision());

    BufferedWriter out = null;
    if (logToFile) {
      File f = getOutFile();
      try {
        log("output to file: " + f);
        // Opened in append mode so repeated runs build up in one file; if opening fails, out stays
        // null and the change lines go to the build log instead.
        out = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(f, true), encoding));
      } catch (IOException ex) {
        log.error(ex);
      }
    }

    try {
      logAction(true);
      StringBuilder sb = new StringBuilder();
      SVNDiffSummary[] summary = null;
      // Only one retry: if the second request also throws, it is not caught here again.
      try {
        summary = getClient().diffSummarize(getOldUrl(), getOldTargetRevision(), getNewUrl(), getNewTargetRevision(), depth, ignoreAncestry);
      } catch (Exception e) {
        log("Fail to get summary...");
        setOldTargetRevision(defaultRevision);
        summary = getClient().diffSummarize(getOldUrl(), getOldTargetRevision(), getNewUrl(), getNewTargetRevision(), depth, ignoreAncestry);
      }


      // The header shows the revisions actually used, including a fallback defaultRevision, and is
      // written only to the file, never to the log.
      sb.append("Old URL:").append(getOldUrl()).append(" OldTargetRevision:").append(getOldTargetRevision());
      sb.append("\n");
      sb.append("New URL:").append(getNewUrl()).append(" NewTargetRevision:").append(getNewTargetRevision());
      sb.append("\n");

      if (out != null) {
        out.write(sb.toString());
      }

      if (summary != null && summary.length > 0) {
        for (int i = 0; i < summary.length; i++) {
          sb.setLength(0);
          // Only the first letter of the diff kind is kept, in upper case; for example, a kind
          // printing as "modified" gives 'M'. Letters other than A, M and D are still written,
          // with a warning.
          char first = Character.toUpperCase(summary[i].getDiffKind().toString().charAt(0));
          if (first != 'A' && first != 'M' && first != 'D') {
            log.warn("the diff kind '" + first + "' is currently not known");
          }
          sb.append(first).append(" ").append(summary[i].getPath());
          if (out != null) {
            sb.append("\n");
            out.write(sb.toString());
          } else {
            log(sb.toString());
          }
        }
        sb.setLength(0);
        // Blank lines close this run's block in the appended file; they are left out when there
        // were no changes.
        sb.append("\n").append("\n");
        if (out != null) {
          out.write(sb.toString());
        }
      }

    
    } catch (IOException ex) {
      throw new BuildException(ex);
    } catch (SVNClientException e) {
      throw new BuildException(e);
    } finally {
      // Closes the writer whether or not the diff succeeded.
      SvnAntUtilities.close(out);
    }
  }

  protected void validateAttributes() {
    super.validateAttributes();

    // Encoding must not be empty because it names the charset for the output writer.
    SvnAntUtilities.attrNotEmpty("encoding", encoding);
  }


  /**
   * Set reference to context object.
   */
  public void setRefid(Reference refid) {
    SvnFacade.setRefid(this, refid);
  }
}
