/*
 * Builds a patch folder under webContentPath by reading a change list line by line. An "Old URL:"
 * line opens a component section, a "New URL:" line closes it by recording that component's
 * revision, and "M " or "A " lines copy changed files into the patch. WebContent files come from
 * the component's source prefix, Java or src changes copy the component's built jar once per run,
 * and .sql files land under DB_Script. Optional per-component source prefixes are loaded before
 * the list is read, and the collected revisions are appended to revision.properties at the end.
 */
package com.garlavo.savanna.support.ant;

import com.garlavo.savanna.common.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GeneratePatchTask extends Task
{
    /**
     * webContentPath(with File.Separator in the end)
     */
    private String webContentPath;
    /**
     * Resolved by plain concatenation onto webContentPath, which the setter always ends with a
     * separator, so this name is relative to that folder.
     */
    private String changeListFile;

    // properties file mapping component names to the path prefix of their source files, used instead of
    //../($componentName)
    private String pathPrefixFileName;

    /**
     * Only the exact string "true" turns on copying of the shared jars; any other value, including
     * null, keeps them skipped.
     */
    private String includeAllJars;

    /**
     * URLs in the change list are split on this slash rather than on File.separator, so parsing
     * behaves the same on every platform.
     */
    String fileSeparator;

    public GeneratePatchTask()
    {
        fileSeparator = "/";
    }

    public void execute() throws BuildException
    {
        super.execute();

        Properties filePathPrefix = loadFilePathPrefixProperties();

        File file = new File(webContentPath + changeListFile);
        File revisionTxt = new File(webContentPath + File.separator + "revision.properties");
        File inputFile = null;
        File outputFile = null;
        BufferedWriter out = null;
        String componentName = null;
        String value = null;

        // Records components whose built jar has already been copied, so several Java or src
        // changes in one component copy its jar once.
        Set handledComponentsName = new HashSet();
        // Maps each component name to the revision text taken from its "New URL:" line; it is
        // written out only after the whole list is processed.
        Properties properties = new Properties();

        FileReader fileReader = null;
        BufferedReader reader = null;
        try
        {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);

            String specifyPrefix = null;
            while ((value = reader.readLine()) != null)
            {
                if (value.trim().length() == 0)
                {
                    continue;
                }
                log("Process: " + value);
                if (value.startsWith("Old URL:"))
                { //beginning
                    // The second space-separated token is split on slashes and its last segment
                    // becomes the current component; for example, "Old URL:x/y/iptvapp5" gives
                    // "iptvapp5".
                    String url = value.split(" ")[1];
                    String[] temp = url.split(fileSeparator);
                    componentName = temp[temp.length - 1];
                    specifyPrefix = filePathPrefix.getProperty(componentName);
                    log("component: " + componentName + " prefix:" + specifyPrefix);
                }
                else if (value.startsWith("New URL:"))
                { //end
                    // Everything after "NewTargetRevision:" becomes the revision; a line without
                    // that marker, or one that comes before any "Old URL:" line (null component
                    // key), throws, and the outer catch wraps it.
                    properties.put(componentName, value.split("NewTargetRevision:")[1]);
                }
                else if (value.startsWith("M ") || value.startsWith("A "))
                { //add and modify
                    // Drops the two-character status and space, leaving a path relative to the
                    // component root; lines with other statuses match no branch and are ignored.
                    String relatedPath = value.substring(2);
                    if (relatedPath.startsWith("WebContent"))
                    {
                        // unless includeAllJars is "true", the shared library jars below are skipped for
                        // iptv-admin-* and neuvideo components
                        if (!"true".equals(includeAllJars) && (componentName.startsWith("iptv-admin-") || componentName.startsWith("neuvideo")))
                        {
                            if (relatedPath.contains("savanna-common.jar")
                                    || relatedPath.contains("savanna-services.jar")
                                    || relatedPath.contains("iptv-platform.jar")
                                    || relatedPath.contains("iptv-billing.jar")
                                    || relatedPath.contains("iptv-content.jar")
                                    || relatedPath.contains("iptv-product.jar")
                                    || relatedPath.contains("iptv-admin-selfservice.jar")
                                    || relatedPath.contains("neuvideo.jar")
                                    || relatedPath.contains("iptvapp5.jar")
                                    || relatedPath.contains("iptv-admin-portal.jar")
                                    || relatedPath.contains("iptv-admin-cm.jar")
                                    || relatedPath.contains("iptv-admin-report.jar")
                                    || relatedPath.contains("iptv-admin-sm.jar"))
                            {
                                continue;
                            }
                        }
                        //WebContent/WEB-INF/lib/iptvapp5.jar
                        String prefix = TextUtil.isEmpty(specifyPrefix) ? ".." + File.separator + componentName + File.separator : specifyPrefix;
                        inputFile = new File(prefix + relatedPath);
                        outputFile = new File(webContentPath + File.separator + relatedPath);
                        copy(inputFile, outputFile, true);
                    }
                    else if (relatedPath.endsWith("java") || relatedPath.contains("src"))
                    {
                        if (handledComponentsName.contains(componentName))
                        {
                            continue;
                        }
                        //../iptvapp5/build/dist/iptvapp5.jar
                        inputFile = new File(".." + File.separator + componentName + File.separator + "build" + File.separator + "dist" + File.separator + componentName + ".jar");
                        outputFile = new File(webContentPath + File.separator + "WebContent" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + componentName + ".jar");
                        copy(inputFile, outputFile, true);
                        handledComponentsName.add(componentName);
                    }
                    else if (relatedPath.endsWith(".sql"))
                    {
                        // SQL sources always come from "../component/" and ignore any mapped
                        // prefix.
                        String inputFilePath = ".." + File.separator + componentName + File.separator + relatedPath;
                        inputFile = new File(inputFilePath);
                        outputFile = new File(webContentPath + File.separator + "DB_Script" + File.separator + relatedPath);
                        copy(inputFile, outputFile, true);
                    }
                }
            }
            if (!revisionTxt.exists())
            {
                revisionTxt.createNewFile();
            }
            // Opened in append mode as UTF-8, so each run adds a fresh block, with the comment
            // line and the timestamp line that Properties.store writes, after earlier content.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(revisionTxt, true), "utf-8"));
            properties.store(out, "revision information");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Close failures are rethrown from here and would replace any exception already
            // propagating from the try block.
            close(reader);
            close(fileReader);
            close(out);
        }
    }

    /**
     * An empty file name yields empty properties; a missing or unreadable file is only logged, and
     * whatever was loaded is returned, so every component then falls back to the "../component/"
     * prefix.
     */
    private Properties loadFilePathPrefixProperties()
    {
        if (TextUtil.isEmpty(pathPrefixFileName))
        {
            return new Properties();
        }
        Properties properties = new Properties();
        File file = null;
        FileInputStream fileInputStream = null;
        try
        {
            file = new File(pathPrefixFileName);
            log("path file :" + pathPrefixFileName + " exists?" + (file == null ? false : file.exists()));
            fileInputStream = new FileInputStream(file);
            properties.load(fileInputStream);
        }
        catch (Exception e)
        {
            log(e.getMessage());
        }
        finally
        {
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                    fileInputStream = null;
                }
                catch (Exception e)
                {
                }
            }
        }
        return properties;
    }

    /**
     * Closes only Reader or Writer instances; null or any other type is silently ignored, and a
     * close failure surfaces as a RuntimeException.
     */
    private void close(Object object)
    {
        try
        {
            if (object instanceof Reader)
            {
                Reader reader = (Reader) object;
                reader.close();
            }
            if (object instanceof Writer)
            {
                Writer writer = (Writer) object;
                writer.close();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            object = null;
        }
    }

    /**
     * Copy a file to the target byte by byte; for a directory source only the target directory is created.
     *
     * @param inputFile     input file
     * @param outputFile    output file
     * @param overwriteFlag not used, the target is always overwritten
     * @return false if the input file does not exist
     */
    public boolean copy(File inputFile, File outputFile, boolean overwriteFlag)
    {
        // A null or missing source returns false instead of throwing, which lets execute continue
        // past entries whose files are absent.
        if (inputFile == null || !inputFile.exists())
        {
            log("Not found inputFile: " + inputFile);
            return false;
        }

        InputStream in = null;
        OutputStream out = null;
        try
        {
            log("Copying " + inputFile + " to " + outputFile);
            if (inputFile.isDirectory())
            {
                if (!outputFile.exists())
                    outputFile.mkdirs();
                return true;
            }
            else
            {
                File parent = outputFile.getParentFile();
                if (!parent.exists())
                    parent.mkdirs();
            }

            if (!outputFile.exists())
            {
                outputFile.createNewFile();
            }

            in = new BufferedInputStream(new FileInputStream(inputFile), 5120);
            // FileOutputStream truncates an existing target, so the overwrite flag makes no
            // difference and the target is always replaced.
            out = new BufferedOutputStream(new FileOutputStream(outputFile), 5120);

            int data = -1;
            // Copies one byte per call, but both streams are wrapped in 5120-byte buffers, so disk
            // access still happens in blocks.
            while ((data = in.read()) != -1)
            {
                out.write(data);
            }
        }
        catch (IOException e)
        {
            log("fail in copying files. input file:" + inputFile + " output file:" + outputFile);
            throw new BuildException(e);
        }
        finally
        {
            try
            {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            catch (Exception e)
            {
                log("error happens when closing stream.");
                throw new BuildException(e);
            }
        }
        // The copy is stamped with the current time, not the source's modification time.
        outputFile.setLastModified(new Date().getTime());
        return true;
    }

    public void setWebContentPath(String webContentPath)
    {
        // Guarantees a trailing separator, so execute can append file names such as changeListFile
        // directly.
        this.webContentPath = webContentPath.endsWith(File.separator) ? webContentPath : webContentPath + File.separator;
    }

    public void setChangeListFile(String changeListFile)
    {
        this.changeListFile = changeListFile;
    }

    // properties file mapping component names to the path prefix of their source files, used instead of   ../($componentName)
    public void setPathPrefixFileName(String pathPrefixFileName)
    {
        this.pathPrefixFileName = pathPrefixFileName;
    }

    // "true" to also copy the shared library jars for iptv-admin-* and neuvideo components
    public void setIncludeAllJars(String includeAllJars)
    {
        this.includeAllJars = includeAllJars;
    }
}
