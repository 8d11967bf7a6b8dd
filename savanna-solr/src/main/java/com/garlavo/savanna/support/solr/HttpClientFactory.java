/*
 * Builds one pooled HTTP client and one request configuration when the class loads, and every
 * caller shares them through the static getters.
 */
package com.garlavo.savanna.support.solr;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.solr.client.solrj.impl.SolrHttpRequestRetryHandler;

public class HttpClientFactory {

    private static PoolingHttpClientConnectionManager cm;
    private static CloseableHttpClient httpClient;
    private static RequestConfig defaultRequestConfig;

    private final static int MAX_TOTAL = 2000;
    private final static int DEFAULT_MAX_PER_ROUTE = 200;

    static {
        // The pool allows up to 2000 open connections, with at most 200 on any one route.
        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(MAX_TOTAL);
        cm.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);

        httpClient = HttpClients.custom()
                .setRetryHandler(new SolrHttpRequestRetryHandler())
                .setConnectionManager(cm)
                .build();

        // 120000 ms is two minutes, used for getting a pooled connection, for connecting and for
        // socket reads. This config is not set on the client, so callers must attach it to each
        // request.
        defaultRequestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(120000)
                .setConnectTimeout(120000)
                .setSocketTimeout(120000)
                .build();
    }


    public static CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public static RequestConfig getDefaultRequestConfig() {
        return defaultRequestConfig;
    }



}
