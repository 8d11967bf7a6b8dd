/*
 * Sets up an XDoclet task with an XML subtask that renders the class-relative xml-javadoc.xdt
 * template, without XML validation, into files under META-INF/savanna/javadoc/.
 */
package com.garlavo.savanna.support.xdoclet;

import com.garlavo.savanna.common.util.UrlUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import xdoclet.DocletTask;
import xdoclet.XmlSubTask;

public class JavadocTask extends DocletTask {

    private static String TEMPLATE_FILE = "xml-javadoc.xdt";

    private static String DESTINATION = "META-INF/savanna/javadoc/";

    private XmlSubTask m_subTask;

    public JavadocTask() throws MalformedURLException {
        m_subTask = new XmlSubTask();

        URL url = this.getClass().getResource(TEMPLATE_FILE);
        // A template on the local file system has its decoded path rebuilt into a URL, so escapes
        // such as %20 don't break it; other protocols or a null URL pass through unchanged.
        if (url != null && "file".equals(url.getProtocol())) {
            url = new File(UrlUtil.decode(url.getFile())).toURI().toURL(); // fix %20
        }

        m_subTask.setTemplateURL(url);
        m_subTask.setValidateXML(false);
        addXmlTemplate(m_subTask);
    }

    public void setDestinationFile(String file) {
        // Example: "Foo.xml" becomes "META-INF/savanna/javadoc/Foo.xml".
        m_subTask.setDestinationFile(DESTINATION + file);
    }
}
