/*
 * Stand-in for svnant's org.tigris.subversion.svnant.SvnAntUtilities (svnant is served by no
 * registry). Only the helpers savanna's Ant tasks use.
 */
package org.tigris.subversion.svnant;

import java.io.IOException;
import java.io.Writer;

import org.apache.tools.ant.BuildException;

public class SvnAntUtilities {

    /**
     * Fails the build when an attribute is empty.
     */
    public static void attrNotEmpty(String name, String value) {
        if (value == null || value.trim().length() == 0) {
            throw new BuildException("The attribute '" + name + "' must not be empty");
        }
    }

    /**
     * Fails the build when an attribute is not set.
     */
    public static void attrNotNull(String name, Object value) {
        if (value == null) {
            throw new BuildException("The attribute '" + name + "' must be set");
        }
    }

    /**
     * Closes a writer, ignoring errors.
     */
    public static void close(Writer writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ex) {
            // nothing to do
        }
    }
}
