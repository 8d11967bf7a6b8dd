/*
 * Runs XslUtil.main on the example books XML and stylesheet, writes the HTML to a temporary file,
 * and checks the order of two list items and the total line.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XslUtilTest
{
    @Test
    public void mainTransformsTheExampleFile() throws Exception
    {
        File out = File.createTempFile("books", ".html");
        out.deleteOnExit();
        // The arguments go in this order: input XML, output path, stylesheet. The relative paths
        // resolve against the working directory, so the test must run from the module directory.
        XslUtil.main(new String[] {"../example/xsl/books.xml", out.getPath(), "../example/xsl/books.xsl"});
        String html = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        int old = html.indexOf("<li>Old Grass (1999): 12.50</li>");
        // If the second item is missing, indexOf gives -1 and old < -1 fails, so this checks both
        // that the items are present and their order.
        assertTrue(html, old >= 0 && old < html.indexOf("<li>Savanna in Action (2004): 29.90</li>"));
        assertTrue(html, html.contains("Total: 42.4"));
    }
}
