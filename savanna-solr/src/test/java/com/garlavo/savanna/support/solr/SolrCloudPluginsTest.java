/*
 * Integration tests for the savanna Solr plug-ins, run against a single MiniSolrCloudCluster that
 * is started from the example/solr8 directory before the first test and shut down after the last.
 * The static cluster and collectionUrl are shared by all tests, so startCluster must have run
 * before any helper is called. Most tests send a request to the collection URL and check the
 * echoed params, the documents or extra response sections. They send it through SolrJ (query), as
 * raw JSON or XML through SolrUtils, or as a field analysis on the cluster client (tokens). One
 * test instead runs ConfigSyncJob against a local HTTP server to check that a config refresh and a
 * new prefix can overlap.
 */
package com.garlavo.savanna.support.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.support.solr.util.SolrUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.FieldAnalysisRequest;
import org.apache.solr.client.solrj.response.AnalysisResponseBase.AnalysisPhase;
import org.apache.solr.client.solrj.response.AnalysisResponseBase.TokenInfo;
import org.apache.solr.client.solrj.response.FieldAnalysisResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The savanna Solr 8 plug-ins in the example SolrCloud (SolrCloudExample): one cluster for all tests.
 */
public class SolrCloudPluginsTest {
    /**
     * Set in startCluster and released in stopCluster; every test uses this same running cluster.
     */
    private static MiniSolrCloudCluster cluster;
    private static String collectionUrl;

    @BeforeClass
    public static void startCluster() throws Exception {
        cluster = SolrCloudExample.start(new File("../example/solr8"));
        // Every helper appends its path to this URL, so "/acme" becomes the first node's base URL
        // + "/" + COLLECTION + "/acme".
        collectionUrl = cluster.getJettySolrRunner(0).getBaseUrl() + "/" + SolrCloudExample.COLLECTION;
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        cluster.shutdown();
        // This runs after shutdown, so the nodes have stopped before their base directory is
        // removed.
        FileUtils.deleteDirectory(cluster.getBaseDir().toFile());
    }

    /**
     * Params come as name/value pairs in order: ("q", "title:*", "rows", "20") gives q=title:* and
     * rows=20. An odd count throws ArrayIndexOutOfBoundsException on the last name. Each call
     * builds its own client and closes it.
     */
    private static QueryResponse query(String path, String... params) throws Exception {
        ModifiableSolrParams solrParams = new ModifiableSolrParams();
        for (int i = 0; i < params.length; i += 2) {
            solrParams.add(params[i], params[i + 1]);
        }
        try (HttpSolrClient client = new HttpSolrClient.Builder(collectionUrl + path).build()) {
            return client.query(solrParams);
        }
    }

    private static JSONObject json(String path) throws Exception {
        // The body is parsed as JSON, so the path must ask for wt=json.
        return new JSONObject(SolrUtils.requestToSolr(collectionUrl + path).toString());
    }

    /**
     * Keeps the documents' order; getString throws if a document has no "id".
     */
    private static List<String> ids(JSONArray docs) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < docs.length(); i++) {
            ids.add(docs.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void tenantRequestIsRoutedAndRewritten() throws Exception {
        // The header echoes the params after the /acme handler has changed them, so the route, the
        // range form of the wildcard and mm are all visible there.
        QueryResponse rsp = query("/acme", "q", "title:*", "rows", "20");
        NamedList<?> params = (NamedList<?>) rsp.getHeader().get("params");
        assertEquals("acme", params.get("_route_"));
        assertEquals("title:[* TO *]", params.get("q"));
        assertEquals("1", params.get("mm"));
        // rows is 20 and numFound is 7, so the page holds every match and the loop checks the
        // tenant of each one.
        assertEquals(7, rsp.getResults().getNumFound());
        for (SolrDocument doc : rsp.getResults()) {
            assertEquals("acme", doc.getFieldValue("tenant"));
        }
    }

    @Test
    public void fuzzyWordIsTheMostFrequentTerm() throws Exception {
        QueryResponse rsp = query("/acme", "q", "historia guit~");
        String q = (String) ((NamedList<?>) rsp.getHeader().get("params")).get("q");
        // Only the prefix is fixed: "guit~" must have been replaced by a word starting with
        // "guitarr", whatever its ending.
        assertTrue(q, q.startsWith("historia guitarr"));
    }

    @Test
    public void mltIsLocalizedOnAReplicaOfTheTenantShard() throws Exception {
        JSONObject rsp = json("/acme/mlt?q=id:1&mlt.fl=title&fl=id,title&locale=en_US&wt=json");
        assertEquals("Songs for guitar", rsp.getJSONObject("match").getJSONArray("docs").getJSONObject(0).getString("title"));
        List<String> ids = ids(rsp.getJSONObject("response").getJSONArray("docs"));
        assertTrue(ids.contains("2"));
        // Each document id found by mlt must also have an English title.
        assertFalse(ids.contains("7")); // no English title
        // a field already localized stays
        rsp = json("/acme/mlt?q=id:1&mlt.fl=title_en_US&fl=id&locale=en_US&wt=json");
        // Giving mlt.fl as title_en_US directly must find the same documents in the same order.
        assertEquals(ids, ids(rsp.getJSONObject("response").getJSONArray("docs")));
        rsp = json("/acme/mlt?q=id:1&mlt.fl=title&fl=title_en_US,id&locale=en_US&wt=json");
        // Asking for title_en_US in fl still writes the value under the plain name title.
        assertEquals("Songs for guitar", rsp.getJSONObject("match").getJSONArray("docs").getJSONObject(0).getString("title"));
    }

    @Test
    public void localizedFieldsAreWrittenUnderTheirNames() throws Exception {
        // The URL is sent as is, so spaces are encoded by hand. Sorting by id puts doc 3 first and
        // doc 7 second.
        JSONObject rsp = json("/select?q=id:(3 OR 7)&fl=id,title&sort=id+asc&locale=en_US&wt=json".replace(" ", "%20"));
        JSONArray docs = rsp.getJSONObject("response").getJSONArray("docs");
        assertEquals("History of the guitar", docs.getJSONObject(0).getString("title"));
        assertEquals("Afinar la guitarra", docs.getJSONObject(1).getString("title"));
        // Doc 7 has no English title, so it keeps its Spanish title and holds only id and title,
        // with no extra title_en_US key.
        assertEquals(2, docs.getJSONObject(1).length());

        Document xml = SolrUtils.requestToSolrReturnXml(collectionUrl + "/select?q=id:3&fl=id,title&locale=en_US&wt=xml");
        // The XML writer must rename the field the same way as the JSON writer.
        assertEquals("History of the guitar", XPathFactory.newInstance().newXPath().evaluate("//doc/str[@name='title']", xml));
        // the names of a request of another locale stay as they are
        xml = SolrUtils.requestToSolrReturnXml(collectionUrl + "/terms?terms.fl=title_en_US&locale=en&wt=xml");
        // Here the locale is en, not en_US, so the title_en_US term field keeps its own name.
        assertEquals("title_en_US", XPathFactory.newInstance().newXPath().evaluate("//lst[@name='terms']/lst/@name", xml));

        // a field named in a param as part of another name (here an alias)
        rsp = json("/select?q=id:3&fl=id,subtitle:title&locale=en_US&wt=json");
        // The alias subtitle takes the English value of title.
        assertEquals("History of the guitar", rsp.getJSONObject("response").getJSONArray("docs").getJSONObject(0).getString("subtitle"));
    }

    @Test
    public void synonymsAreTheHighlightedWordsThatAreNotQueryWords() throws Exception {
        // json.nl=map turns named lists into JSON objects, so synonyms can be read by key: one per
        // document id ("8") plus "ALL".
        JSONObject rsp = json("/select?q=coche&hl=true&hl.fl=title&wt=json&json.nl=map");
        JSONObject synonyms = rsp.getJSONObject("synonyms");
        assertEquals("[\"auto\"]", synonyms.getJSONArray("8").toString());
        assertEquals("[\"auto\"]", synonyms.getJSONArray("ALL").toString());
        // a query of operators has none
        rsp = json("/select?q=%2Bcoche&hl=true&hl.fl=title&wt=json&json.nl=map");
        // With +coche the synonyms section is still present but empty.
        assertEquals(0, rsp.getJSONObject("synonyms").length());
    }

    private static HttpServletRequest request(final String url) {
        // Every call on the proxy returns the same StringBuffer, so only methods that return a
        // compatible type, such as getRequestURL, work; others fail with ClassCastException.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> new StringBuffer(url)); // getRequestURL
    }

    @Test
    public void configRefreshRunsWhileARequestAddsAPrefix() throws Exception {
        // refreshing opens once the refresh is held inside the server; added opens once a request
        // for /solr/c/ has arrived.
        final CountDownLatch refreshing = new CountDownLatch(1), added = new CountDownLatch(1);
        // compareAndSet lets only the first request after set(true) be held, so the later /solr/c/
        // request is answered at once.
        final AtomicBoolean holdNext = new AtomicBoolean();
        // Port 0 picks a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Without a thread pool the held request would block the server, and the c request it
        // waits for could not be served until the 2 s timeout.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/solr/c/")) {
                added.countDown();
            }
            if (holdNext.compareAndSet(true, false)) { // the refresh waits here until the request of prefix c (2 s at most)
                refreshing.countDown();
                try {
                    // The 2 s bound keeps the test from hanging if the c request never comes. An
                    // interrupt only ends the wait early.
                    added.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            // Every path gets the same config, with empty searchComponent and requestHandler
            // sections.
            byte[] body = "{\"config\":{\"searchComponent\":{},\"requestHandler\":{}}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String solr = "http://127.0.0.1:" + server.getAddress().getPort() + "/solr/";
            final ConfigSyncJob job = new ConfigSyncJob();
            job.updatePrefixWithRequests(request(solr + "a/select"));
            // Prefixes a and b are known to the job before the refresh starts.
            job.updatePrefixWithRequests(request(solr + "b/select"));
            // the scheduled refresh (the executor calls refreshCache), and a request of a new prefix meanwhile
            final Method refreshCache = ConfigSyncJob.class.getDeclaredMethod("refreshCache");
            refreshCache.setAccessible(true);
            holdNext.set(true);
            // refresh.get() rethrows any failure of refreshCache wrapped in an ExecutionException,
            // and that fails the test.
            FutureTask<Object> refresh = new FutureTask<Object>(() -> refreshCache.invoke(job));
            new Thread(refresh).start();
            // Once this returns, the refresh is held inside a server request, so the c request
            // below overlaps it.
            refreshing.await();
            job.updatePrefixWithRequests(request(solr + "c/select"));
            // No assertion follows: the test passes if the refresh ends without throwing.
            refresh.get();
        } finally {
            server.stop(0);
        }
    }

    private static List<String> tokens(String fieldType, String text) throws Exception {
        FieldAnalysisRequest request = new FieldAnalysisRequest();
        request.addFieldType(fieldType);
        request.setFieldValue(text);
        FieldAnalysisResponse rsp = request.process(cluster.getSolrClient(), SolrCloudExample.COLLECTION);
        // Only the last index phase is kept, because it holds the tokens as the whole chain leaves
        // them.
        AnalysisPhase last = null;
        for (AnalysisPhase phase : rsp.getFieldTypeAnalysis(fieldType).getIndexPhases()) {
            last = phase;
        }
        List<String> tokens = new ArrayList<String>();
        for (TokenInfo token : last.getTokens()) {
            // Tokens are written as text@position, e.g. "cancion@1".
            tokens.add(token.getText() + "@" + token.getPosition());
        }
        return tokens;
    }

    @Test
    public void spanishWordsAreStemmedWithOrWithoutTheOriginal() throws Exception {
        // text_es keeps each original word next to its stem at the same position. Madrid stems to
        // itself, so "madrid@2" appears twice.
        assertEquals("[cancion@1, canciones@1, madrid@2, madrid@2]", tokens("text_es", "Canciones Madrid").toString());
        // text_es_stem keeps the stem only, so there is one token per word.
        assertEquals("[cancion@1, madrid@2]", tokens("text_es_stem", "Canciones Madrid").toString());
    }
}
