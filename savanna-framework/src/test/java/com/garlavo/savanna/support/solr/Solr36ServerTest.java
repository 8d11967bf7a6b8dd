/*
 * Starts Jetty on the loopback address with the example Solr webapp and home, keeping the index in
 * a temporary folder. One SolrSearchService pointed at that server is shared by every test, so all
 * of them write into the same index. The tests cover adding beans, maps, documents and files,
 * searching, deleting and optimizing through the service. Other tests poll the data import handler
 * until it finishes, let a scheduled job merge segments, and parse an import status. The last one
 * checks request components through echoed parameters.
 */
package com.garlavo.savanna.support.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.common.search.Criteria;
import com.garlavo.savanna.common.search.SearchOptimizeJob;
import com.garlavo.savanna.common.search.SearchResults;
import com.garlavo.savanna.common.util.HttpClient;
import com.garlavo.savanna.support.java14.TimerScheduler;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.beans.Field;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.request.LukeRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example Solr 3.6 server (example/solr36) in Jetty on a free port, with the savanna client and plug-ins.
 */
public class Solr36ServerTest
{
    /**
     * Holds the Solr data folder and the files written for import.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server server;
    private static String url;
    private static SolrSearchService service;

    public static class Item
    {
        /**
         * id and name are bound by annotated fields, while price has no field annotation and is
         * bound through the annotated setPrice.
         */
        @Field
        private String id;
        @Field
        private String name;
        private float price;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public float getPrice()
        {
            return price;
        }

        @Field
        public void setPrice(float price)
        {
            this.price = price;
        }
    }

    @BeforeClass
    public static void start() throws Throwable
    {
        File example = new File("../example/solr36");
        // solr.solr.home and solr.data.dir are read by Solr when the webapp starts, so they have
        // to be set before server.start().
        System.setProperty("solr.solr.home", example.getCanonicalPath());
        System.setProperty("solr.data.dir", tmp.newFolder("data").getPath());
        server = new Server();
        // No port is set, so Jetty binds a free one; getLocalPort after start gives the real port
        // for the URL.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext(new File(example, "webapp").getPath(), "/solr");
        server.setHandler(webapp);
        server.start();
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/solr";

        service = new SolrSearchService();
        service.setSolrServerUrl(url + "/");
        service.setReadTimeout(60000);
        // clean=false keeps a full import from deleting the index first, so documents added by
        // other tests stay.
        service.setDataImportProperties(Collections.singletonMap("clean", "false"));
        service.beanInitialize();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    @Test
    public void searchService() throws Exception
    {
        Item bean = new Item();
        bean.id = "s1";
        bean.name = "red torch";
        bean.price = 10;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", "s2");
        map.put("name", "blue torch");
        map.put("price", 30f);
        map.put("tags", Arrays.asList("blue", "light"));
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "s3");
        doc.addField("name", "green torch");
        doc.addField("price", 20f);
        // The same index takes three input forms: an annotated bean, a map of field names to
        // values, and a SolrInputDocument.
        assertTrue(service.putItem(bean, false));
        assertTrue(service.putItem(map, false));
        assertTrue(service.putItem(doc));

        SearchResults<Item> items = service.search(Item.class, "name:torch");
        assertEquals(3, items.getTotalCount());
        Item first = service.getItem(Item.class, "s2");
        assertEquals("blue torch", first.getName());
        assertEquals(30f, first.getPrice(), 0);

        Criteria criteria = new Criteria("name:torch");
        criteria.setFields(new String[] {"id", "tags"});
        criteria.setSort("price desc,id asc");
        // Sorted by price descending the order is s2 (30), s3 (20), s1 (10). Offset 1 with two
        // rows gives s3 then s1, and name is absent because only id and tags are requested.
        SearchResults<Map> maps = service.search(Map.class, criteria, 1, 2);
        assertEquals(3, maps.getTotalCount());
        assertEquals(2, maps.getValues().length);
        assertEquals("s3", maps.getValues()[0].get("id"));
        assertNull(maps.getValues()[0].get("name"));
        assertEquals("s1", maps.getValues()[1].get("id"));
        // With no class given, results come back as raw SolrDocuments, and the multi-valued tags
        // keep the order they were added in.
        SearchResults<Object> docs = service.search(null, "id:s2");
        assertEquals(Arrays.asList("blue", "light"), new ArrayList<Object>(((SolrDocument) docs.getFirstValue()).getFieldValues("tags")));

        assertTrue(service.deleteItem("s1"));
        assertNull(service.getItem(Item.class, "s1"));
        // optimize is expected to return a number that is not negative.
        assertTrue(service.optimize() >= 0);

        File xml = write("items.xml", "<add><doc><field name=\"id\">f1</field><field name=\"name\">xml chair</field></doc></add>");
        File json = write("items.json", "{\"add\":{\"doc\":{\"id\":\"f2\",\"name\":\"json chair\"}}}");
        File csv = write("items.csv", "id,name\nf3,csv chair\n");
        // The file type follows from each file's contents and extension. All three chairs must be
        // searchable after the third call.
        assertTrue(service.putItem(xml, false));
        assertTrue(service.putItem(json, false));
        assertTrue(service.putItem(csv, true));
        assertEquals(3, service.search(Item.class, "name:chair").getTotalCount());
    }

    private static File write(String name, String content) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file;
    }

    @Test
    public void importData() throws Exception
    {
        // The import runs in the background on the server, so its end is found by polling the
        // handler's status.
        service.importData(null, null, true);
        HttpClient client = new HttpClient(new URL(url + "/dataimport"));
        SolrServerStatus status;
        int tries = 0;
        do
        {
            Thread.sleep(200);
            // Each poll fetches the /dataimport status page and parses it. The loop stops once the
            // handler is idle and has indexed a document, or after 100 tries of 200 ms, about 20
            // s.
            status = new SolrServerStatus(client.getResponseBody(client.openConnection()));
        }
        while (!(status.isIdle() && status.hasIndexedDoc()) && ++tries < 100);
        assertTrue(status.isIdle());
        assertEquals(3, status.getProcessed());
        // Three documents are processed, but only two of them are expected to match the id, name
        // and price range query.
        assertEquals(2, service.search(Item.class, "id:import-* AND name:imported AND price:[10 TO 50]").getTotalCount());
    }

    @Test
    public void optimizeJob() throws Exception
    {
        SolrServer solr = new CommonsHttpSolrServer(url);
        for (String id : new String[] {"o1", "o2"})
        {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("id", id);
            // Committing after each add writes a separate segment, so the index ends with more
            // than one segment for the job to merge.
            solr.add(doc);
            solr.commit();
        }
        assertTrue(segments(solr) > 1);

        // as example/webapp/WEB-INF/scheduler.xml configures it, every second
        TimerScheduler scheduler = new TimerScheduler();
        SearchOptimizeJob job = new SearchOptimizeJob();
        job.setName("searchOptimize");
        job.setScheduler(scheduler);
        job.setSearchService(service);
        job.setRepeatExpr("*/1");
        job.beanInitialize();
        scheduler.start();
        try
        {
            // Polls up to 100 times 100 ms apart until the scheduled optimize has merged the index
            // into one segment.
            for (int n = 0; n < 100 && segments(solr) > 1; n++)
                Thread.sleep(100);
            assertEquals(1, segments(solr));
        }
        finally
        {
            scheduler.stop();
        }
    }

    private static int segments(SolrServer solr) throws Exception
    {
        LukeRequest luke = new LukeRequest();
        // Asking for no terms keeps the Luke response to index information, which includes
        // segmentCount.
        luke.setNumTerms(0);
        return (Integer) luke.process(solr).getIndexInfo().get("segmentCount");
    }

    @Test
    public void importStatusAtNoon() throws Exception
    {
        // The status is parsed from a fragment with a busy state and a start time whose hour is
        // 12.
        SolrServerStatus status = new SolrServerStatus("<str name=\"status\">busy</str>"
            + "<str name=\"Full Dump Started\">2026-12-10 12:05:30</str>");
        assertFalse(status.isIdle());
        Calendar started = Calendar.getInstance();
        started.setTime(status.getStartTime());
        // A start hour of 12 must come out as 12 in the 24-hour field, not as 0.
        assertEquals(12, started.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void components() throws Exception
    {
        SolrServer solr = new CommonsHttpSolrServer(url);
        for (String[] item : new String[][] {{"c1", "1", "acme"}, {"c2", "2", "globex"}, {"c3", "1", "acme"}})
        {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("id", item[0]);
            doc.addField("groupId", item[1]);
            doc.addField("cp", item[2]);
            doc.addField("name", "component desk");
            solr.add(doc);
        }
        solr.commit();

        // SearchRewriteComponent: an empty q becomes *:*, a fq *:* is removed
        QueryResponse rsp = query(solr, "qt", "/search", "q", " ", "fq", "*:*", "fq", "id:c*");
        assertEquals(3, rsp.getResults().getNumFound());
        assertEquals("*:*", params(rsp).get("q"));
        // Two fq values were sent, so getting id:c* as the first one means *:* was dropped.
        assertEquals("id:c*", params(rsp).get("fq"));

        // SecureRequestComponent: no or an unknown token marks the request invalid, a known one filters its group
        rsp = query(solr, "qt", "/secure", "q", "id:c*");
        assertEquals("true", params(rsp).get("invalid"));
        rsp = query(solr, "qt", "/secure", "q", "id:c*", "token", "other");
        assertEquals("true", params(rsp).get("invalid"));
        rsp = query(solr, "qt", "/secure", "q", "id:c*", "token", "globex-token");
        assertEquals(1, rsp.getResults().getNumFound());
        assertEquals("c2", rsp.getResults().get(0).getFieldValue("id"));
        assertNull(params(rsp).get("invalid"));

        // MTHelper: /<tenant>/<handler> goes to the handler for the tenant's documents only
        SolrServer acme = new CommonsHttpSolrServer(url + "/acme");
        rsp = query(acme, "qt", "/search", "q", "id:c*");
        assertEquals(2, rsp.getResults().getNumFound());
        // The header's first fq is the tenant's cp filter, added by the server and not sent by the
        // client.
        assertEquals("cp:acme", params(rsp).get("fq"));
        // whatever the query: a blank one (all documents), one of the dismax parser; a tenant name of two words
        assertEquals(2, query(acme, "qt", "/search", "q", " ", "fq", "id:c*").getResults().getNumFound());
        assertEquals(2, query(acme, "qt", "/search", "q", "component", "defType", "dismax", "qf", "name", "fq", "id:c*")
            .getResults().getNumFound());
        // The space in the tenant name is sent as %20, and no document has that cp value, so
        // nothing is found.
        assertEquals(0, query(new CommonsHttpSolrServer(url + "/acme%20corp"), "qt", "/search", "q", "id:c*")
            .getResults().getNumFound());
        // The core name can come before the tenant, here routing to the more-like-this handler;
        // its matched document is returned under match.
        rsp = query(new CommonsHttpSolrServer(url + "/collection1/globex"), "qt", "/mlt", "q", "id:c*", "mlt.fl", "name",
            "mlt.mintf", "1", "mlt.mindf", "1");
        assertEquals("cp:globex", params(rsp).get("fq"));
        assertEquals("c2", ((SolrDocumentList) rsp.getResponse().get("match")).get(0).getFieldValue("id"));
    }

    private static QueryResponse query(SolrServer solr, String... params) throws Exception
    {
        ModifiableSolrParams p = new ModifiableSolrParams();
        p.set("echoParams", "all");
        // Arguments are read as name and value pairs, and add keeps repeated names such as two fq
        // values. An odd count runs past the end of the array.
        for (int i = 0; i < params.length; i += 2)
            p.add(params[i], params[i + 1]);
        return solr.query(p);
    }

    private static NamedList<?> params(QueryResponse rsp)
    {
        // With echoParams=all the response header holds the parameters the request ran with.
        return (NamedList<?>) rsp.getHeader().get("params");
    }
}
