/*
 * Stand-in for svnant's org.tigris.subversion.svnant.commands.Log (svnant is served by no
 * registry): the log messages of a URL between two revisions, with their changed paths,
 * written to destFile or to the build log, read through svnClientAdapter.
 */
package org.tigris.subversion.svnant.commands;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

import org.apache.tools.ant.BuildException;
import org.tigris.subversion.svnant.SvnAntUtilities;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.ISVNLogMessageChangePath;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class Log extends SvnCommand {

    private SVNUrl url;
    private SVNRevision startRevision = SVNRevision.HEAD;
    private SVNRevision stopRevision = SVNRevision.START;
    private File destFile;

    protected void validateAttributes() {
        super.validateAttributes();
        SvnAntUtilities.attrNotNull("url", url);
        SvnAntUtilities.attrNotNull("startRevision", startRevision);
        SvnAntUtilities.attrNotNull("stopRevision", stopRevision);
    }

    public void execute() {
        BufferedWriter out = null;
        try {
            ISVNLogMessage[] messages = getClient().getLogMessages(url, startRevision, stopRevision, true);
            StringBuilder sb = new StringBuilder();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            for (int i = 0; i < messages.length; i++) {
                ISVNLogMessage m = messages[i];
                sb.append('r').append(m.getRevision()).append(" | ").append(m.getAuthor())
                    .append(" | ").append(format.format(m.getDate())).append('\n');
                ISVNLogMessageChangePath[] paths = m.getChangedPaths();
                for (int p = 0; paths != null && p < paths.length; p++) {
                    sb.append("   ").append(paths[p].getAction()).append(' ').append(paths[p].getPath()).append('\n');
                }
                sb.append(m.getMessage()).append("\n\n");
            }
            if (destFile == null) {
                log(sb.toString());
            } else {
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile), "UTF-8"));
                out.write(sb.toString());
                log(messages.length + " log messages written to " + destFile);
            }
        } catch (SVNClientException ex) {
            throw new BuildException("Cannot get the log of " + url + ": " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new BuildException(ex);
        } finally {
            SvnAntUtilities.close(out);
        }
    }

    public void setUrl(SVNUrl url) {
        this.url = url;
    }

    public void setStartRevision(String revision) {
        this.startRevision = getRevisionFrom(revision);
    }

    public void setStopRevision(String revision) {
        this.stopRevision = getRevisionFrom(revision);
    }

    public void setDestFile(File destFile) {
        this.destFile = destFile;
    }
}
