/*
 * Stand-in for svnant's org.tigris.subversion.svnant.SvnFacade (svnant is served by no
 * registry). Only what savanna's Ant tasks use: the SVNKit client of svnClientAdapter,
 * shared by the commands that name the same refid.
 */
package org.tigris.subversion.svnant;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.ProjectComponent;
import org.apache.tools.ant.types.Reference;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNClientAdapterFactory;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.svnkit.SvnKitClientAdapterFactory;

public class SvnFacade {

    /**
     * Always the SVNKit client in this stub, whereas svnant picks JavaHL, SVNKit or the
     * command-line client from its settings.
     */
    private static final String CLIENT = "svnkit";

    private static final Map REFIDS = new WeakHashMap();

    /**
     * Makes the component use the client of the settings with this id.
     */
    public static void setRefid(ProjectComponent component, Reference refid) {
        REFIDS.put(component, refid.getRefId());
    }

    /**
     * The client adapter for a component: one per refid in a project, else a new one.
     */
    public static synchronized ISVNClientAdapter getClientAdapter(ProjectComponent component) {
        String refid = (String) REFIDS.get(component);
        String key = "svnant.client." + refid;
        if (refid != null && component.getProject().getReference(key) != null) {
            return (ISVNClientAdapter) component.getProject().getReference(key);
        }
        try {
            if (!SVNClientAdapterFactory.isSVNClientAvailable(CLIENT)) {
                SvnKitClientAdapterFactory.setup();
            }
        } catch (SVNClientException ex) {
            throw new BuildException("Cannot set up the SVNKit client", ex);
        }
        ISVNClientAdapter client = SVNClientAdapterFactory.createSVNClient(CLIENT);
        if (refid != null) {
            component.getProject().addReference(key, client);
        }
        return client;
    }
}
