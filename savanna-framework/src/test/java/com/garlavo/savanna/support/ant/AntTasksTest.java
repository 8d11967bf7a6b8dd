/*
 * Runs the example Ant build's "all" target once, in a temporary folder, before any test. Each
 * test then either inspects a file that build left under the shared work folder or runs a task
 * directly against the same configured project. The static work folder and project are set only in
 * the class setup, so every test depends on that build finishing without error. The direct task
 * tests read the repository URL from the project property repo.url rather than building their own
 * repository.
 */
package com.garlavo.savanna.support.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Runs example/ant/build.xml (all targets) once on a fresh file:// repository and checks what each task left.
 */
public class AntTasksTest
{
    /**
     * A class rule gives one folder for the whole class, removed after the last test; the work
     * folder and the folder made in the copy test both live under it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File work;

    private static Project project;

    @BeforeClass
    public static void runExampleBuild() throws Exception
    {
        work = tmp.newFolder("work");
        // The relative path resolves against the process working directory, which under surefire
        // is the module folder; the canonical form makes ant.file and basedir absolute.
        File build = new File("../example/ant/build.xml").getCanonicalFile();
        project = new Project();
        // User properties cannot be overridden by property definitions inside build.xml, so the
        // build writes everything under this test's work folder.
        project.setUserProperty("work.dir", work.getPath());
        project.setUserProperty("ant.file", build.getPath());
        project.setUserProperty("basedir", build.getParent()); // surefire's basedir is the module's
        // Project.init loads Ant's default task and type definitions, so it must run before the
        // build file is parsed.
        project.init();
        ProjectHelper.configureProject(project, build);
        // A BuildException here fails the class setup, so every test reports an error.
        project.executeTarget("all");
    }

    /**
     * Reads a file under the work folder as UTF-8 text and throws if it is missing.
     */
    private static String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(work, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void svnDiffSummarizeAppendsChangesSinceLastPatch() throws Exception
    {
        // two blocks: r1..r2 (no revision.properties yet: BASE fails on a URL, defaultRevision 1 is used), then r2..r3
        String repo = new File(work, "repo/shop").toURI().toString().replace("file:/", "file:///").replaceAll("/$", "");
        // The first block is eight lines: two headers, four changes and two blank lines. So the
        // second block's "Old URL" header is expected at index 8.
        List<String> expected = Arrays.asList("Old URL:" + repo + " OldTargetRevision:1", "New URL:" + repo + " NewTargetRevision:2",
                "M src/shop/Cart.java", "A WebContent/help page.html", "M WebContent/index.jsp", "A sql/002_alter.sql", "", "",
                "Old URL:" + repo + " OldTargetRevision:2", "New URL:" + repo + " NewTargetRevision:3",
                "N src/shop/Cart.java", "M WebContent/index.jsp", "A sql/003_index.sql", "", "");
        List<String> lines = Files.readAllLines(new File(work, "patch/changes.txt").toPath());
        // Checked before sorting, because sorting loses positions; this pins where the second
        // block starts.
        assertEquals(expected.get(8), lines.get(8));
        // After sorting, the lists are compared as multisets, so the order of changes inside a
        // block does not matter.
        Collections.sort(expected);
        Collections.sort(lines);
        assertEquals(expected, lines);
    }

    @Test
    public void svnDiffSummarizeLogsWhenOutFileCannotBeOpened() throws Exception
    {
        final StringBuilder log = new StringBuilder();
        // The listener stores each message followed by a newline, so the check below can match
        // whole lines. It is never removed, so later tests' messages also reach it.
        project.addBuildListener(new DefaultLogger()
        {
            public void messageLogged(BuildEvent event)
            {
                log.append(event.getMessage()).append('\n');
            }
        });
        SvnDiffSummarize task = new SvnDiffSummarize();
        task.setProject(project);
        task.setOldUrl(new org.tigris.subversion.svnclientadapter.SVNUrl(project.getProperty("repo.url") + "/shop"));
        // Old and new URLs are the same, so only the revisions differ: 2 against 3.
        task.setNewUrl(task.getOldUrl());
        task.setOldTargetRevision("2");
        task.setHeadRevision("3");
        // The folder "missing" is never created, so the output file cannot be opened. The test
        // expects the summary to reach the build log instead.
        task.setOutFile(new File(work, "missing/changes.txt"));
        task.execute();
        assertTrue(log.toString(), log.toString().contains("\nA sql/003_index.sql\n"));
    }

    @Test
    public void svnDiffSummarizeFailsWhenNoRevisionGivesASummary() throws Exception
    {
        SvnDiffSummarize task = new SvnDiffSummarize();
        task.setProject(project);
        task.setOldUrl(new org.tigris.subversion.svnclientadapter.SVNUrl(project.getProperty("repo.url") + "/shop"));
        task.setNewUrl(task.getOldUrl());
        // Revisions 99 and 98 are both past head revision 3, so neither yields a summary and
        // execute must throw a BuildException.
        task.setOldTargetRevision("99");
        task.setDefaultRevision("98");
        task.setHeadRevision("3");
        try
        {
            task.execute();
            fail("no revision 99 nor 98");
        }
        catch (BuildException ex)
        {
        }
    }

    @Test
    public void svnLogStartsAtLastPatchedRevision() throws Exception
    {
        String log = read("log.txt");
        // The log must begin at r2 and leave out r1, and it must end with the "next" line followed
        // by a blank line.
        assertTrue(log, log.startsWith("r2 | "));
        assertTrue(log, log.contains("   A /shop/WebContent/help page.html\n"));
        assertTrue(log, log.contains("   A /shop/sql/003_index.sql\n") && log.endsWith("\nnext\n\n"));
        assertTrue(log, !log.contains("r1 | "));
    }

    @Test
    public void generatePatchCopiesChangedFilesAndRecordsRevision() throws Exception
    {
        // The sql scripts are expected under DB_Script/sql rather than sql. The file name with a
        // space must survive the copy.
        for (String f : Arrays.asList("WebContent/help page.html", "WebContent/index.jsp", "WebContent/WEB-INF/lib/shop.jar",
                "DB_Script/sql/002_alter.sql", "DB_Script/sql/003_index.sql"))
            assertTrue(f, new File(work, "patch/" + f).isFile());
        // The copied JSP must hold the text of revision 3, the last one patched.
        assertEquals("<h1>Shop 3</h1>", read("patch/WebContent/index.jsp"));
        Properties revisions = new Properties();
        revisions.load(new FileInputStream(new File(work, "patch/revision.properties")));
        // After the second block, the key shop records head revision 3.
        assertEquals("3", revisions.getProperty("shop"));
    }

    @Test
    public void generatePatchFailsWhenAFileCannotBeCopied() throws Exception
    {
        GeneratePatchTask task = new GeneratePatchTask();
        task.setProject(project);
        try
        {
            // The destination is an existing folder, so the copy is expected to fail with a
            // BuildException.
            task.copy(new File(work, "shop/sql/002_alter.sql"), tmp.newFolder("copied"), true);
            fail("a folder in the place of the copy");
        }
        catch (BuildException ex)
        {
        }
    }

    @Test
    public void fileDumpWritesSortedFilteredLinesAndCopies() throws Exception
    {
        String dir = new File(work, "shop/sql").getPath();
        List<String> lines = Files.readAllLines(new File(work, "scripts/install.sql").toPath());
        // Each line is "@" followed by an absolute path, and 002 sorts before 003.
        assertEquals(Arrays.asList("@" + dir + "/002_alter.sql", "@" + dir + "/003_index.sql"), lines);
        // The copy keeps the full source path below scripts, so an absolute path is appended to
        // it.
        assertTrue(new File(work, "scripts/" + dir + "/003_index.sql").isFile());
    }

    @Test
    public void javadocTaskWritesXmlJavadoc() throws Exception
    {
        File xml = new File(work, "javadoc/META-INF/savanna/javadoc/savanna.xml");
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        // Only the first package element is checked.
        Element pkg = (Element) root.getElementsByTagName("package").item(0);
        assertEquals("com.garlavo.savanna.common.javadoc", pkg.getAttribute("name"));
        String text = read("javadoc/META-INF/savanna/javadoc/savanna.xml");
        // The match includes the newline and eight-space indent, so any change to the output's
        // layout breaks it.
        assertTrue(text, text.contains("<method name=\"getClassDoc\">\n        <description><![CDATA[Get the javadoc associated with a class.]]>"));
        assertTrue(text, text.contains("<parameter name=\"clazz\" type=\"java.lang.String\"><description><![CDATA[clazz Full class name.]]>"));
        assertTrue(text, text.contains("<return type=\"com.garlavo.savanna.common.javadoc.ClassJavadoc\">"));
    }
}
