/*
 * Writes a one-entry properties file into the test classpath root and reads it through BundleUtil
 * after setControl has been given a pattern matching its base name. A file that is newer than the
 * cached bundle must be reloaded. A file with an older timestamp is served from the cache until
 * expire drops that bundle.
 */
package com.garlavo.savanna.support.jstl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;

public class BundleUtilTest
{
    private static File write(String text) throws Exception
    {
        // The classpath root is resolved from "/", so the file at bundleutil/example.properties is
        // the one found under the base name bundleutil.example.
        File file = new File(new File(BundleUtilTest.class.getResource("/").toURI()), "bundleutil/example.properties");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Properties bundles are read as ISO-8859-1, and the single line text=v1 gives the key
        // text.
        out.write(("text=" + text).getBytes("ISO-8859-1"));
        out.close();
        return file;
    }

    private static String text()
    {
        return BundleUtil.getBundle("bundleutil.example", Locale.ROOT).getString("text");
    }

    /** on the JSTL served (standard 1.1.2: no BundleSupport.setBundleControl), the bundles of BundleUtil itself */
    @Test
    public void reloadsChangedAndExpiredBundles() throws Exception
    {
        write("v1");
        BundleUtil.setControl(0, "bundleutil\\..*");
        assertEquals("v1", text());
        long now = System.currentTimeMillis();
        // The modification time is set one second ahead of now, so it lies after the time the v1
        // bundle was loaded.
        write("v2").setLastModified(now + 1000);
        assertEquals("v2", text());
        // not changed since: kept, until expired
        write("v3").setLastModified(now - 60000);
        assertEquals("v2", text());
        // Dropping the cached bundle forces the next lookup to read the file again, whatever its
        // timestamp.
        BundleUtil.expire("bundleutil.example", null);
        assertEquals("v3", text());
    }
}
