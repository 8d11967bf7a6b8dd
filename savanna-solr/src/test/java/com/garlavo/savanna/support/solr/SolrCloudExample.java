package com.garlavo.savanna.support.solr;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The example SolrCloud of the savanna Solr 8 plug-ins: two Solr nodes and their ZooKeeper on free local
 * ports, NLPreDispatchFilter in front of Solr's own filter (init-params from example/solr8/web.xml), the
 * collection "savanna" made of the config set example/solr8/configsets/savanna, one shard per tenant
 * (acme, globex), and the documents of example/solr8/docs.json.
 * <p>
 * Usage: SolrCloudExample [example/solr8]; it runs until it is stopped (Ctrl-C).
 */
public class SolrCloudExample {
    public static final String COLLECTION = "savanna";
    public static final String TENANTS = "acme,globex";

    /**
     * Set by start before Jetty creates the filter, since the filter is built from its class
     * alone.
     */
    private static File webXml;

    /**
     * NLPreDispatchFilter with the init-params of web.xml (Solr's Jetty runner adds a filter by its class alone).
     */
    public static class WebXmlFilter extends NLPreDispatchFilter {
        @Override
        public void init(final FilterConfig config) throws ServletException {
            final Properties params = new Properties();
            try {
                // Each init-param takes its first param-name and param-value; a repeated name
                // keeps the last value.
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml).getElementsByTagName("init-param");
                for (int i = 0; i < list.getLength(); i++) {
                    Element param = (Element) list.item(i);
                    params.setProperty(param.getElementsByTagName("param-name").item(0).getTextContent(),
                            param.getElementsByTagName("param-value").item(0).getTextContent());
                }
            } catch (Exception e) {
                throw new ServletException("Cannot read " + webXml, e);
            }
            // Name and context come from the real config; only the init params are replaced.
            super.init(new FilterConfig() {
                public String getFilterName() {
                    return config.getFilterName();
                }

                public ServletContext getServletContext() {
                    return config.getServletContext();
                }

                public String getInitParameter(String name) {
                    return params.getProperty(name);
                }

                @SuppressWarnings("unchecked")
                public Enumeration<String> getInitParameterNames() {
                    return (Enumeration<String>) params.propertyNames();
                }
            });
        }
    }

    /**
     * Starts the cluster of the example in the given folder (example/solr8), its data under a new temporary folder.
     */
    public static MiniSolrCloudCluster start(File example) throws Exception {
        webXml = new File(example, "web.xml");
        JettyConfig jetty = JettyConfig.builder().setContext("/solr").withFilter(WebXmlFilter.class, "/*").build();
        MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(2, Files.createTempDirectory("solr8"), jetty);
        cluster.uploadConfigSet(new File(example, "configsets/savanna/conf").toPath(), COLLECTION);
        // Implicit router: one shard per tenant, named after it, with documents routed by their
        // "tenant" field, one replica each.
        CollectionAdminRequest.createCollectionWithImplicitRouter(COLLECTION, COLLECTION, TENANTS, 1)
                .setRouterField("tenant").process(cluster.getSolrClient());
        // Two shards of one replica give 2 active replicas.
        cluster.waitForActiveCollection(COLLECTION, 2, 2);

        ContentStreamUpdateRequest update = new ContentStreamUpdateRequest("/update");
        update.addFile(new File(example, "docs.json"), "application/json");
        // Waits for flush and a new searcher, so the documents are searchable when start returns.
        update.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
        update.process(cluster.getSolrClient(), COLLECTION);
        return cluster;
    }

    public static void main(String[] args) throws Exception {
        final MiniSolrCloudCluster cluster = start(new File(args.length > 0 ? args[0] : "example/solr8"));
        // On Ctrl-C the cluster stops and its temporary folder is deleted.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    cluster.shutdown();
                    FileUtils.deleteDirectory(cluster.getBaseDir().toFile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        for (JettySolrRunner node : cluster.getJettySolrRunners()) {
            System.out.println("Solr node: " + node.getBaseUrl() + " (collection " + COLLECTION + ", tenants " + TENANTS + ")");
        }
        System.out.println("Stop with Ctrl-C");
        // Joining the current thread blocks until the JVM is stopped.
        Thread.currentThread().join();
    }
}
