package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.util.JSONUtil;
import com.garlavo.savanna.support.json.JSONArray;
import com.garlavo.savanna.support.json.JSONObject;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSyncJob {

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    //name of the search component: localization
    private static final String LOCALIZATION = "localization";
    private static final String MLT = "/mlt";
    //use to joint param string
    private static final String PARAM_SEP = "&";
    //relative url path for component: admin
    private static final String ADMIN = "admin";
    //Use localhost instead of host from http request
    private static final String LOCALHOST = "localhost";
    //param key for localized parameters
    private static final String LOCALE_PARAMS = "localizedParams";
    //param key for localized fields
    private static final String LOCALE_FIELDS = "localizedFields";
    //param key for fallback for localization
    private static final String FALLBACK = "fallback";

    //Path for get local cores from admin
    private static final String CORES_PATH = "/cores?indexInfo=false&wt=json";
    //Path for get localization configurtaion
    private static final String LOCALIZATION_PATH = "/config/searchComponent?componentName=" + LOCALIZATION;
    //Path for get localization configuration for mlt
    private static final String MLT_PATH = "/config/requestHandler?componentName=" + MLT;
    //Pattern for path from request
    private Pattern prefixPattern = Pattern.compile("(\\S+://)(\\S+)(:\\d+/\\w+/)([^/]+)");

    private ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1);

    private Map<String, Map<String, String>> cores = new HashMap<>();
    private Map<String, Boolean> mltLocalizationOpen = new HashMap<>();
    private Map<String, Map<String, Object>> localizationConfig = new HashMap<>();

    private Set<String> adminPrefixs = new HashSet<>();
    private Set<String> handlerPrefix = new HashSet<>();

    private boolean started = false;
    private int PERIOD = 2;

    public synchronized boolean isStarted() {
        return started;
    }

    public String getCore(String collection, String shardName) {
        if (cores.containsKey(collection)) {
            if (cores.get(collection).containsKey(shardName)) {
                return cores.get(collection).get(shardName);
            } else {
                throw new RuntimeException("None shard found in this node: " + shardName);
            }
        } else {
            throw new RuntimeException("None conllection found in this node: " + collection);
        }
    }

    public boolean getFallback(HttpServletRequest req) {
        String localPrefix = getLocalPrefix(req, false);
        if (localizationConfig.containsKey(localPrefix) && localizationConfig.get(localPrefix).containsKey(FALLBACK)) {
            return (Boolean) localizationConfig.get(localPrefix).get(FALLBACK);
        }
        return false;
    }

    public Set<String> getLocaleParam(HttpServletRequest req) {
        String localPrefix = getLocalPrefix(req, false);
        if (localizationConfig.containsKey(localPrefix) && localizationConfig.get(localPrefix).containsKey(LOCALE_PARAMS)) {
            return (Set<String>) localizationConfig.get(localPrefix).get(LOCALE_PARAMS);
        } else {
            throw new RuntimeException("No locale param found with prefix: " + localPrefix);
        }
    }

    public Set<String> getLocaleFields(HttpServletRequest req) {
        String localPrefix = getLocalPrefix(req, false);
        if (localizationConfig.containsKey(localPrefix) && localizationConfig.get(localPrefix).containsKey(LOCALE_FIELDS)) {
            return (Set<String>) localizationConfig.get(localPrefix).get(LOCALE_FIELDS);
        } else {
            throw new RuntimeException("No locale fields found with prefix: " + localPrefix);
        }
    }

    public Boolean getLocalizationOpen(HttpServletRequest req) {
        String localPrefix = getLocalPrefix(req, false);
        if (mltLocalizationOpen.containsKey(localPrefix)) {
            return mltLocalizationOpen.get(localPrefix);
        } else {
            return false;
        }
    }

    public synchronized void updatePrefixWithRequests(HttpServletRequest request) {
        boolean updated = false;
        String localPrefix = getLocalPrefix(request, false);
        if (handlerPrefix.add(localPrefix)) {
            updated = true;
        }
        if (updated) {
            refreshCache();
        }
    }

    public synchronized void start(HttpServletRequest request) {
        if (!started) {
            adminPrefixs.add(getLocalPrefix(request, true));
            handlerPrefix.add(getLocalPrefix(request, false));
            // first time populate
            refreshCache();

            threadPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    refreshCache();
                }
            }, PERIOD, PERIOD, TimeUnit.MINUTES);
            started = true;
            log.info("Local configuration syn job has been started");
        }
    }

    private void refreshCache() {

        for (String prefix : adminPrefixs) {
            updateCores(prefix);
        }

        for (String prefix : handlerPrefix) {
            updateLocalizationConfig(prefix);
            updateMLTLocalizationOpen(prefix);
        }

    }

    private String getLocalPrefix(HttpServletRequest request, boolean isAdmin) {
        String url = request.getRequestURL().toString();
        Matcher matcher = prefixPattern.matcher(url);

        if (!matcher.find()) {
            return "";
        }
        String handler = matcher.group(4);
        if (isAdmin) {
            handler = ADMIN;
        }

        //xx://localhost:8075/solr/handler
        return matcher.group(1) + LOCALHOST + matcher.group(3) + handler;
    }

    private void updateCores(String prefix) {
        String coreURL = new StringBuffer(prefix).append(CORES_PATH).append(PARAM_SEP).append("_=").append(RandomStringUtils.randomNumeric(13)).toString();
        JSONObject jObj;
        try {
            CloseableHttpClient client = HttpClientBuilder.create().build();
            HttpGet getReq = new HttpGet(coreURL);
            CloseableHttpResponse response = client.execute(getReq);
            jObj = JSONUtil.readValue(response.getEntity().getContent());
            response.close();
            if (jObj.has("status")) {
                JSONObject coreStatus = jObj.getJSONObject("status");
                Iterator<?> keyItr = coreStatus.keys();
                while (keyItr.hasNext()) {
                    String key = keyItr.next().toString();
                    String shardName = coreStatus.getJSONObject(key).getJSONObject("cloud").getString("shard");
                    String collection = coreStatus.getJSONObject(key).getJSONObject("cloud").getString("collection");
                    //refresh cache if the configuration has been change
                    if (!cores.containsKey(collection)) {
                        cores.put(collection, new HashMap<String, String>());
                    }
                    if (!cores.get(collection).containsKey(shardName) || !cores.get(collection).get(shardName).equals(key)) {
                        cores.get(collection).put(shardName, key);
                    }
                }
            }

        } catch (Exception e) {
            log.error("Error in get local cores from " + coreURL, e);
        }
    }

    private void updateMLTLocalizationOpen(String prefix) {
        String mltURL = prefix + MLT_PATH;
        JSONObject jObj;

        try {
            boolean localizationOpen = false;
            CloseableHttpClient client = HttpClientBuilder.create().build();
            HttpGet getReq = new HttpGet(prefix + MLT_PATH);
            CloseableHttpResponse response = client.execute(getReq);
            jObj = JSONUtil.readValue(response.getEntity().getContent());
            response.close();

            JSONObject handlerObj = jObj.getJSONObject("config").getJSONObject("requestHandler").getJSONObject(MLT);
            if (handlerObj != null && handlerObj.has("first-components")) {
                JSONArray firstComponentArr = handlerObj.getJSONArray("first-components");
                for (int i = 0; i < firstComponentArr.length(); i++) {
                    if (LOCALIZATION.equals(firstComponentArr.getString(i))) {
                        localizationOpen = true;
                    }
                }
            }

            if (!mltLocalizationOpen.containsKey(prefix) || !mltLocalizationOpen.get(prefix).equals(localizationOpen)) {
                mltLocalizationOpen.put(prefix, localizationOpen);
                log.info("Localization switch has been refreshed as: " + localizationOpen);
            }
        } catch (Exception e) {
            log.error("Error in checking localization in mlt from " + mltURL, e);
        }
    }

    private void updateLocalizationConfig(String prefix) {
        String localizationURL = prefix + LOCALIZATION_PATH;
        JSONObject jObj;
        try {
            boolean updated = false;
            CloseableHttpClient client = HttpClientBuilder.create().build();
            if (!localizationConfig.containsKey(prefix)) {
                localizationConfig.put(prefix, new HashMap<String, Object>());
                updated = true;
            }
            Map<String, Object> localizationMap = localizationConfig.get(prefix);
            HttpGet getReq = new HttpGet(localizationURL);
            CloseableHttpResponse response = client.execute(getReq);
            jObj = JSONUtil.readValue(response.getEntity().getContent());
            response.close();
            JSONObject componentObj = jObj.getJSONObject("config").getJSONObject("searchComponent").getJSONObject(LOCALIZATION);

            if (componentObj != null && componentObj.has(LOCALE_PARAMS) && componentObj.has(LOCALE_FIELDS)) {
                //reset fallback
                boolean fallback = componentObj.optBoolean(FALLBACK, false);
                if (!localizationMap.containsKey(FALLBACK) || !localizationMap.get(FALLBACK).equals(fallback)) {
                    localizationMap.put(FALLBACK, fallback);
                    updated = true;
                }
                //add new param
                JSONArray params = componentObj.getJSONArray(LOCALE_PARAMS);
                for (int i = 0; i < params.length(); i++) {
                    if (!localizationMap.containsKey(LOCALE_PARAMS)) {
                        localizationMap.put(LOCALE_PARAMS, new HashSet<String>());
                    }
                    updated |= ((Set<String>) localizationMap.get(LOCALE_PARAMS)).add(params.getString(i));
                }
                //add new field
                JSONArray fields = componentObj.getJSONArray(LOCALE_FIELDS);
                for (int i = 0; i < fields.length(); i++) {
                    if (!localizationMap.containsKey(LOCALE_FIELDS)) {
                        localizationMap.put(LOCALE_FIELDS, new HashSet<String>());
                    }
                    updated |= ((Set<String>) localizationMap.get(LOCALE_FIELDS)).add(fields.getString(i));
                }
            }
            if (updated) {
                log.info("Localization configuration has been updated");
            }
        } catch (Exception e) {
            log.error("Error in getting localization configuration from " + localizationURL, e);
        }
    }

    // InnerClass to control Singleton
    private static class ConfigSynJobInstance {
        private static final ConfigSyncJob instance = new ConfigSyncJob();
    }

    public static ConfigSyncJob getInstance() {
        return ConfigSynJobInstance.instance;
    }

}
