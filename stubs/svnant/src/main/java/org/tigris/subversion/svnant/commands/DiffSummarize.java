/*
 * Stand-in for svnant's org.tigris.subversion.svnant.commands.DiffSummarize (svnant is served
 * by no registry): the attributes savanna's SvnDiffSummarize reads and sets; the summary itself
 * is made by that subclass through getClient().diffSummarize(...).
 */
package org.tigris.subversion.svnant.commands;

import java.io.File;

import org.tigris.subversion.svnant.SvnAntUtilities;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * This stub has no execute of its own, so the task does nothing with these attributes unless a
 * subclass overrides execute; svnant's own DiffSummarize writes the summary itself.
 */
public class DiffSummarize extends SvnCommand {

    private SVNUrl oldUrl;
    private SVNUrl newUrl;
    private SVNRevision oldTargetRevision;
    private SVNRevision newTargetRevision;
    private File outFile;

    protected void validateAttributes() {
        super.validateAttributes();
        SvnAntUtilities.attrNotNull("oldUrl", oldUrl);
        SvnAntUtilities.attrNotNull("newUrl", newUrl);
    }

    public SVNUrl getOldUrl() {
        return oldUrl;
    }

    public void setOldUrl(SVNUrl oldUrl) {
        this.oldUrl = oldUrl;
    }

    public SVNUrl getNewUrl() {
        return newUrl;
    }

    public void setNewUrl(SVNUrl newUrl) {
        this.newUrl = newUrl;
    }

    public SVNRevision getOldTargetRevision() {
        return oldTargetRevision;
    }

    public void setOldTargetRevision(String revision) {
        this.oldTargetRevision = getRevisionFrom(revision);
    }

    public SVNRevision getNewTargetRevision() {
        return newTargetRevision;
    }

    public void setNewTargetRevision(String revision) {
        this.newTargetRevision = getRevisionFrom(revision);
    }

    public File getOutFile() {
        return outFile;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }
}
