/*
 * Stand-in for svnant's org.tigris.subversion.svnant.commands.SvnCommand (svnant is served by
 * no registry): the base of the DiffSummarize and Log commands, with the client adapter
 * from SvnFacade and the revision parsing of svnant.
 */
package org.tigris.subversion.svnant.commands;

import java.text.ParseException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.tigris.subversion.svnant.SvnFacade;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNRevision;

public abstract class SvnCommand extends Task {

    private ISVNClientAdapter client;

    /**
     * Checks the attributes; called once before the client is handed out.
     */
    protected void validateAttributes() {
    }

    /**
     * The client adapter, made on first use after the attributes are checked.
     */
    protected ISVNClientAdapter getClient() {
        if (client == null) {
            validateAttributes();
            client = SvnFacade.getClientAdapter(this);
        }
        return client;
    }

    /**
     * Logs the start or the end of the command.
     */
    protected void logAction(boolean start) {
        log((start ? "Running " : "Done ") + getTaskName());
    }

    /**
     * A revision from a number, a date, HEAD, BASE, COMMITED or PREV; null for none.
     */
    protected static SVNRevision getRevisionFrom(String revision) {
        if (revision == null || revision.trim().length() == 0) {
            return null;
        }
        try {
            return SVNRevision.getRevision(revision.trim());
        } catch (ParseException ex) {
            throw new BuildException(ex.getMessage(), ex);
        }
    }
}
