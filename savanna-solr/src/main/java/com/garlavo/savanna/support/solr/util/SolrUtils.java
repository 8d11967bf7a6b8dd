/*
 * Static helpers send GET requests to a Solr URL and parse the reply either as JSON or as an XML
 * DOM. They also hold regexes that tell Solr query syntax from plain text, and pick a term from a
 * terms-style XML reply. Both request methods use the shared client and default request config
 * from HttpClientFactory. They close the response in finally, whether parsing succeeds or throws.
 * XML bodies pass through getContent, which strips newlines and inter-tag whitespace before
 * parsing.
 */
package com.garlavo.savanna.support.solr.util;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.JSONUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.XmlUtil;
import com.garlavo.savanna.support.json.JSONException;
import com.garlavo.savanna.support.json.JSONObject;
import com.garlavo.savanna.support.solr.HttpClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.xerces.dom.DeferredElementNSImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolrUtils {
    private static final Logger log = Logger.getInstance(SolrUtils.class);
    //expression pattern to judge is solr grammar or not;
    public static Pattern expressionPattern = Pattern.compile("(^[\\w]*|^[\\*]):|\\(.*\\)|^[-+][\\w]*|\\s[-+][\\w]*");

    /**
     * Unlike expressionPattern, a + or - prefix here covers the rest of the query, and upper-case
     * AND, OR or NOT between spaces, or a leading NOT, also count as syntax.
     */
    public static Pattern mmRewriteExpressionPattern = Pattern.compile("(^[\\w]*|^[\\*]):|\\(.*\\)|^[-+].+|\\s[-+].+|\\sOR\\s|\\sAND\\s|\\sNOT\\s|^NOT\\s");

    public static JSONObject requestToSolr(String solrUrl) throws IOException, JSONException {
        if (log.isDebugEnabled()) {
            log.debug("Solr request: " + solrUrl);
        }
        CloseableHttpResponse response = null;
        try {
            CloseableHttpClient client = HttpClientFactory.getHttpClient();
            HttpGet getReq = new HttpGet(solrUrl);
            getReq.setConfig(HttpClientFactory.getDefaultRequestConfig());
            response = client.execute(getReq);
            // The body is fully consumed by readValue before finally closes the response, since
            // closing first would cut off the stream.
            return JSONUtil.readValue(response.getEntity().getContent());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public static Document requestToSolrReturnXml(String solrUrl) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Solr request: " + solrUrl);
        }
        CloseableHttpResponse response = null;
        try {
            CloseableHttpClient client = HttpClientFactory.getHttpClient();
            HttpGet getReq = new HttpGet(solrUrl);
            getReq.setConfig(HttpClientFactory.getDefaultRequestConfig());
            response = client.execute(getReq);
            // The body is read to a string first so getContent can flatten whitespace before the
            // XML is built.
            return XmlUtil.createDocumentByContent(getContent(response.getEntity().getContent()));
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Reads until read returns 0 or -1, then decodes the bytes as UTF-8. Example: "<a>\n
     * <b/></a>" becomes "<a><b/></a>". Any failure, IOException included, is rethrown as
     * NestedRuntimeException. The given stream is not closed here; the caller's response handles
     * that.
     */
    public static String getContent(InputStream is) throws IOException {
        byte[] buf = new byte[2048];
        int bytes;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((bytes = is.read(buf)) > 0) {
                bos.write(buf, 0, bytes);
            }
            String content = bos.toString("UTF-8");
            return content.replaceAll("\n", "").replaceAll(">[\\s]+<", "><");
        } catch (Exception e) {
            throw new NestedRuntimeException(e);
        } finally {
            bos.close();
        }
    }

    /**
     * Expects the root's last child to be a terms section, whose first child is a field holding
     * term elements with name attributes. With no field or no terms, queryWord comes back
     * unchanged, and with one term, that term is returned. With several, queryWord is returned if
     * any term equals it ignoring case, otherwise the first term is. Example: terms [cars, car]
     * return car for query car, and cars for query cat.
     */
    public static String getTermFromDocumentByOriginWord(Document document, String queryWord) {
        Node termsNode = document.getDocumentElement().getLastChild();
        Node fieldNode = termsNode.getFirstChild();
        if (fieldNode == null) {
            return queryWord;
        }
        NodeList termNodes = fieldNode.getChildNodes();
        if (termNodes.getLength() == 0) {
            return queryWord;
        }
        Node topTerm = fieldNode.getFirstChild();
        // The cast relies on the parser producing Xerces deferred DOM elements; other Node
        // implementations would throw ClassCastException.
        String topFieldName = ((DeferredElementNSImpl) topTerm).getAttribute("name");
        if (termNodes.getLength() == 1) {
            return topFieldName;
        } else if (termNodes.getLength() > 1) {
            for (int index = 0; index < termNodes.getLength(); index++) {
                Node termNode = termNodes.item(index);
                String fieldName = ((DeferredElementNSImpl) termNode).getAttribute("name");

                if (fieldName.equalsIgnoreCase(queryWord)) {
                    return queryWord;

                }
            }
            return topFieldName;
        }
        return queryWord;
    }
}
