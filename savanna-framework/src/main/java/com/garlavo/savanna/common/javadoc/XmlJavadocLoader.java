package com.garlavo.savanna.common.javadoc;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.UrlUtil;
import com.garlavo.savanna.common.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scan the classpath for javadocs. This searches all resources with path
 * "META-INF/savanna/javadoc" on the classpath, both in JAR files and in directories.
 * <p/>
 * <p/>Javadoc is copied into the <code>ClassJavadoc</code> and <code>MethodJavadoc</code> classes,
 * too.
 */
public class XmlJavadocLoader implements JavadocLoader {
    /**
     * Logger.
     */
    private static Logger m_log = Logger.getInstance(XmlJavadocLoader.class);

    /**
     * Resource path searched for javadoc files.
     */
    private final static String PATH = "META-INF/savanna/javadoc";

    /**
     * Read and parse one file.
     *
     * @param map Javadoc store.
     * @param is  The stream is closed as soon as possible.
     * @throws java.io.IOException If there is any error loading the javadocs.
     */
    private static void loadFile(Map map, InputStream is) throws IOException {
        // Always close the stream.
        try {
            Element root = XmlUtil.load(is, true).getDocumentElement();
            NodeList packages = root.getElementsByTagName("package");
            for (int k = 0; k < packages.getLength(); k++) {
                Element pkg = (Element) packages.item(k);
                String pkgName = pkg.getAttribute("name");
                // Also matches class elements nested at any depth below the package.
                NodeList classes = pkg.getElementsByTagName("class");
                for (int n = 0; n < classes.getLength(); n++) {
                    Element e = (Element) classes.item(n);
                    String clazz = e.getAttribute("name");
                    // Build class name.
                    if (pkgName != null && pkgName.length() > 0) {
                        // An empty or missing package name leaves the bare class name as the key.
                        clazz = pkgName + "." + clazz;
                    }
                    // Within one map the first definition of a class wins, so a later duplicate
                    // inside the same JAR or file is ignored.
                    if (!map.containsKey(clazz)) {
                        map.put(clazz, loadDoc(e));
                    }
                }
            }
        } finally {
            // Closing here covers parse failures too, so the caller never closes the stream.
            is.close();
        }
    }

    /**
     * Load javadoc from an XML element.
     *
     * @param se XML element.
     * @return Javadoc associated with the element.
     */
    private static ClassJavadoc loadDoc(Element se) throws IOException {
        ClassJavadoc cd = new ClassJavadoc();
        cd.setDescription(getInnerText(se, "description"));
        cd.setAuthor(getInnerText(se, "author"));
        cd.setVersion(getInnerText(se, "version"));

        NodeList methods = se.getElementsByTagName("method");
        MethodJavadoc[] method = new MethodJavadoc[methods.getLength()];
        for (int m = 0; m < method.length; m++) {
            Element me = (Element) methods.item(m);
            method[m] = new MethodJavadoc();
            method[m].setName(me.getAttribute("name"));
            method[m].setDescription(getInnerText(me, "description"));
            method[m].setVersion(getInnerText(me, "version"));

            NodeList params = me.getElementsByTagName("parameter");
            ParamJavadoc[] args = new ParamJavadoc[params.getLength()];
            for (int p = 0; p < args.length; p++) {
                Element pe = (Element) params.item(p);
                String pname = pe.getAttribute("name");
                String desc = getInnerText(pe, "description");
                // Drops a leading copy of the parameter name. For example, name "map" with text
                // "map Write javadoc here." becomes "Write javadoc here.".
                if (desc != null && desc.startsWith(pname)) {
                    desc = desc.substring(pname.length()).trim();
                }
                args[p] = new ParamJavadoc();
                args[p].setName(pname);
                args[p].setType(pe.getAttribute("type"));
                args[p].setDescription(desc);
            }
            method[m].setArguments(args);

            // Only the first return element is used. With none, the return type stays unset.
            params = me.getElementsByTagName("return");
            if (params.getLength() > 0) {
                Element re = (Element) params.item(0);
                ParamJavadoc ret = new ParamJavadoc();
                ret.setDescription(getInnerText(re, "description"));
                ret.setType(re.getAttribute("type"));
                method[m].setReturnType(ret);
            }
        }
        cd.setMethods(method);
        return cd;
    }

    /**
     * This method returns the inner text contained in the first occurrence of the
     * requested tag name. If no occurrence of the tag exists in the subtree, then
     * this method returns <code>null</code>; otherwise, returns the text enclosed
     * by the tag.
     *
     * @param e   XML element
     * @param tag Name of child element to search for.
     * @return Text found in the element.
     */
    private static String getInnerText(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        if (list.getLength() > 0 && list.item(0).hasChildNodes()) {
            // getElementsByTagName searches the whole subtree, so this is the first match in
            // document order, not necessarily a direct child. Only the first child node's value is
            // returned, and an empty element yields null.
            return list.item(0).getFirstChild().getNodeValue();
        }
        return null;
    }

    /**
     * Search JAR file with URL form:
     * <pre>
     *   jar:file:///usr/local/savanna/WEB-INF/lib/kernel-1.0.jar!/META-INF/savanna/javadoc
     * </pre>
     *
     * @param map Javadoc store.
     * @param url Location to search.
     */
    private static void searchJar(Map map, URL url) throws IOException {
        // Get resource path.
        String name = UrlUtil.decode(url.getFile());
        // Splits "jar:file:/x/kernel.jar!/META-INF/savanna/javadoc" at the last '!', leaving
        // "file:/x/kernel.jar". With no '!' nothing is loaded.
        int k = name.lastIndexOf('!');
        if (k < 0) {
            return;
        }

        // Get JAR containing the resource.
        url = new URL(name.substring(0, k));
        File f = new File(url.getFile());
        if (!f.exists() || !f.canRead() || !f.isFile()) {
            return;
        }

        // Load into a temporary map.
        ZipFile zip = new ZipFile(f, ZipFile.OPEN_READ);
        // TreeMap keeps keys sorted, so the debug dump lists classes in name order.
        Map tempMap = new TreeMap();
        try {
            for (Enumeration e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                // Matches every file entry whose name begins with PATH, at any depth beneath it.
                if (!entry.isDirectory() && entry.getName().startsWith(PATH)) {
                    try {
                        // All entries share tempMap, so classes read from an entry before its
                        // parse failed are kept. The failing entry is logged and the scan goes on.
                        loadFile(tempMap, zip.getInputStream(entry));
                    } catch (IOException ex) {
                        // Ignore error and continue processing.
                        m_log.error("Error loading " + entry.getName() + " from " + f.getAbsolutePath());
                        m_log.error(ex);
                    }
                }
            }

            m_log.info("Found " + tempMap.size() + " javadocs in " + f.getName());
            if (m_log.isDebugEnabled()) {
                dump(tempMap);
            }
        } finally {
            // Put all these entries into the existing map.
            map.putAll(tempMap);
            zip.close();
        }
    }

    /**
     * Dump the contents of a map. Normally used for debugging.
     *
     * @param map Map to be written to the log system.
     */
    private static void dump(Map map) {
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            m_log.debug("Load: " + i.next());
        }
    }

    /**
     * Search a directory with URL of form:
     * <pre>
     *   file:/usr/local/savanna/WEB-INF/classes/META-INF/savanna/javadoc
     * </pre>
     *
     * @param map Javadoc store.
     * @param url Search location.
     */
    private void searchFile(Map map, URL url) throws IOException {
        // Get resource directory.
        File f = new File(UrlUtil.decode(url.getFile()));
        if (!f.exists() || !f.canRead() || !f.isDirectory()) {
            return;
        }

        // Search all files in the directory.
        File[] files = f.listFiles();
        // Only direct children are read; subdirectories are skipped.
        for (int n = 0; n < files.length; n++) {
            f = files[n];
            if (!f.isFile() || !f.canRead()) {
                continue;
            }
            Map tempMap = new TreeMap();

            // Load into a temporary map.
            try {
                // Each file gets its own tempMap, so a file that fails partway contributes nothing
                // to the map.
                loadFile(tempMap, new FileInputStream(f));

                m_log.info("Found " + tempMap.size() + " javadocs in " + f.getName());
                if (m_log.isDebugEnabled()) {
                    dump(tempMap);
                }

                // Put all these entries into the existing map. Then keep trying to load more.
                map.putAll(tempMap);
            } catch (IOException ex) {
                // Ignore error and continue processing.
                m_log.error("Error loading " + f.getAbsolutePath());
                m_log.error(ex);
            }
        }
    }

    /**
     * Search the classpath for javadocs.
     *
     * @param map Append javadocs to this Map.
     * @return Map populated with javadocs.
     */
    public Map loadJavadocs(Map map) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Returns every PATH resource visible to the context class loader, one URL per JAR or
            // directory.
            Enumeration e = cl.getResources(PATH);
            while (e.hasMoreElements()) {
                URL url = (URL) e.nextElement();
                try {
                    // Only jar and file URLs are searched; any other protocol is skipped silently.
                    if (url.getProtocol().equals("jar")) {
                        searchJar(map, url);
                    } else if (url.getProtocol().equals("file")) {
                        searchFile(map, url);
                    }
                } catch (IOException ex) {
                    // Ignore errors when loading javadocs.
                    m_log.error("Error loading " + url);
                    m_log.error(ex);
                }
            }
        } catch (IOException ex) {
            // Ignore errors when loading javadocs.
            m_log.error(ex);
        }
        // The caller's map is returned after being filled in place.
        return map;
    }
}
