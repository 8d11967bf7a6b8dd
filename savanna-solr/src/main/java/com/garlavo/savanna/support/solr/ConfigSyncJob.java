/*
 * Keeps a process-wide cache of Solr cluster layout and localization settings, filled by polling
 * the local Solr node over HTTP. Prefixes come from incoming request URLs with the host rewritten
 * to localhost. The admin prefix feeds the CLUSTERSTATUS query that builds the
 * collection→shard→active-replica map. Each handler prefix feeds queries for the localization
 * search component and the /mlt handler. start must run once to register the first prefixes and
 * schedule a refresh every two minutes, and updatePrefixWithRequests adds more handler prefixes
 * and refreshes at once.
 */
package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.support.json.JSONArray;
import com.garlavo.savanna.support.json.JSONObject;
import com.garlavo.savanna.support.solr.entity.Replicas;
import com.garlavo.savanna.support.solr.util.SolrUtils;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSyncJob {
    private final static Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final static String LOCALIZATION = "localization";
    private final static String MLT = "/mlt";
    private final static String PARAM_SEP = "&";
    private final static String ADMIN = "admin";
    private final static String LOCALHOST = "localhost";
    private final static String LOCALE_PARAMS = "localizedParams";
    private final static String LOCALE_FIELDS = "localizedFields";
    private final static String FALLBACK = "fallback";

    private final static String CORES_PATH="/cores?indexInfo=false&wt=json";
    private final static String COLLECTION_CLUSTER_PATH="/collections?action=CLUSTERSTATUS&wt=json";
    private final static String LOCALIZATION_PATH="/config/searchComponent?componentName=" + LOCALIZATION;
    private final static String MLT_PATH ="/config/requestHandler?componentName=" + MLT;

    private Pattern prefixPattern = Pattern.compile("(\\S+://)(\\S+)(:\\d+/\\w+/)([^/]+)");

    /**
     * A single worker runs the periodic refresh, so scheduled runs never overlap one another.
     */
    private ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1);

    /**
     <code>
     example:
     {
     "cluster":
        {"collections":
            {"AICC":
                {"shards":
                    {"shard1":
                        {"range":"80000000-d554ffff","state":"active",
                        "replicas":
                            {"core_node2":
                                {"core":"AICC_shard1_replica1","base_url":"http://127.0.0.1:8983/solr","node_name":"127.0.0.1:8983_solr","state":"active","leader":"true"},
                             "core_node4":
                                {"core":"AICC_shard1_replica2","base_url":"http://127.0.0.1:8983/solr","node_name":"127.0.0.1:8983_solr","state":"active"}
                            }
                        },
                     "shard3":
                        {"range":"2aa9ffff-7fffffff","state":"active",
                        "replicas":
                            {"core_node3":
                                {"core":"AICC_shard3_replica1","base_url":"http://127.0.0.1:8983/solr","node_name":"127.0.0.1:8983_solr","state":"active","leader":"true"},
                             "core_node6":
                                {"core":"AICC_shard3_replica2","base_url":"http://127.0.0.1:8983/solr","node_name":"127.0.0.1:8983_solr","state":"active"}
                             }
                        }
                    },
     ...
     }
     </code>
     */
    //collection->shard->replicas(which is in the src server)->core name
    private Map<String, Map<String,List<Replicas>>> collectionShardAndReplicas = new HashMap<>();

    /**
     * Maps a handler prefix to whether its /mlt handler lists the localization component in
     * first-components; it is written only when the value changes.
     */
    private Map<String, Boolean> mltLocalizationOpen = new HashMap<>();

    /**
     * Maps a handler prefix to a map holding FALLBACK as a Boolean and LOCALE_PARAMS and
     * LOCALE_FIELDS as Set<String>; the getters cast to these types.
     */
    private Map<String, Map<String,Object>> localizationConfig = new HashMap<>();

    /**
     * Prefixes ending in /admin, used only for the cluster status request.
     */
    private Set<String> adminPrefixs = new HashSet<>();

    private Set<String> handlerPrefix = new HashSet<>();


    private boolean started = false;

    /**
     * Serves both as the initial delay and as the interval of the scheduled refresh.
     */
    private int PERIOD = 2; //min

    public synchronized boolean isStarted() {
        return started;
    }

    public String getCoreNameInThisServer(String collection, String shardName, String serverAddress) {
        if (log.isDebugEnabled()) {
            log.debug("Get core name in server: " + serverAddress + " for " + collection + "/" + shardName);
        }
        if (collectionShardAndReplicas.containsKey(collection)) {
            if (collectionShardAndReplicas.get(collection).containsKey(shardName)) {
                List<Replicas> replicasLst = collectionShardAndReplicas.get(collection).get(shardName);

                List<Replicas> neededReplicasLst = replicasLst.stream().filter(oneReplicas -> oneReplicas.getBaseUrl().contains(serverAddress)).collect(Collectors.toList());
                if (neededReplicasLst.size() > 0) {
                    return neededReplicasLst.get(0).getName();
                } else {
                    throw new RuntimeException("None active replicas found in this node: " + shardName + " " + serverAddress);
                }
            } else {
                throw new RuntimeException("None shard found in this node: " + shardName + " " + serverAddress);
            }
        } else {
            throw new RuntimeException("None collection found in this node: " + collection + " " + serverAddress);
        }
    }

    public String getReplicasBaseUrlByRandom(String collection, String shardName) {
        if (collectionShardAndReplicas.containsKey(collection)) {
            if (collectionShardAndReplicas.get(collection).containsKey(shardName)) {
                List<Replicas> replicasLst = collectionShardAndReplicas.get(collection).get(shardName);
                // An empty list means the last cluster status showed no active replica for this
                // shard.
                if (replicasLst == null || replicasLst.isEmpty()) {
                    throw new RuntimeException("None Replicas found in this shard: " + shardName);
                }
                // Math.random() lies in [0,1). With 2 replicas the product lies in [0,2), so the
                // cast gives index 0 or 1 and never goes out of range.
                int index = (int) (Math.random() * (replicasLst.size()));
                return replicasLst.get(index).getBaseUrl();
            } else {
                throw new RuntimeException("None shard found in this node: " + shardName);
            }
        } else {
            throw new RuntimeException("None collection found in this node: " + collection);
        }
    }

    /**
     * Returns false both when the prefix has not been loaded and when its component gave no
     * fallback value.
     */
    public boolean getFallback(HttpServletRequest req){
		String localPrefix = getLocalPrefix(req, false);
		if ( localizationConfig.containsKey(localPrefix) && localizationConfig.get(localPrefix).containsKey(FALLBACK)){
			return (Boolean) localizationConfig.get(localPrefix).get(FALLBACK);
		}
		return false;
	}

    /**
     * Unlike getFallback, this throws instead of returning a default. The set is created only once
     * the component lists at least one param, so an empty list in the config also ends here. The
     * caller gets the cached set itself, which later refreshes may add to.
     */
    @SuppressWarnings("unchecked")
    public Set<String> getLocaleParam(HttpServletRequest req){
        String localPrefix = getLocalPrefix(req, false);
        if (localizationConfig.containsKey(localPrefix) && localizationConfig.get(localPrefix).containsKey(LOCALE_PARAMS)){
            return (Set<String>) localizationConfig.get(localPrefix).get(LOCALE_PARAMS);
        }
        throw new RuntimeException("No locale param found with prefix: " + localPrefix);
    }

    /**
     * Same lookup as getLocaleParam, for the field set.
     */
    @SuppressWarnings("unchecked")
    public Set<String> getLocaleFields(HttpServletRequest req){
        String localPrefix = getLocalPrefix(req, false);
        if (localizationConfig.containsKey(localPrefix) && localizationConfig.get(localPrefix).containsKey(LOCALE_FIELDS)){
            return (Set<String>) localizationConfig.get(localPrefix).get(LOCALE_FIELDS);
        }
        throw new RuntimeException("No locale fields found with prefix: " + localPrefix);
    }

    /**
     * Returns false until the /mlt state for this prefix has been read.
     */
    public Boolean getLocalizationOpen(HttpServletRequest req) {
        String localPrefix = getLocalPrefix(req, false);
        if (mltLocalizationOpen.containsKey(localPrefix)){
            return mltLocalizationOpen.get(localPrefix);
        }
        return false;
    }

    /**
     * Registers the request's handler prefix. Only when the prefix is new does it refresh every
     * prefix, synchronously on the caller's thread. An unmatched URL adds the empty prefix, which
     * refreshCache skips.
     */
    public synchronized void updatePrefixWithRequests(HttpServletRequest request){
        boolean updated = false;
        String localPrefix = getLocalPrefix(request, false);
        if (handlerPrefix.add(localPrefix)){
            updated = true;
        }
        if (updated) {
            refreshCache();
        }
    }

    /**
     * The body runs once. The first request supplies both the admin prefix and the first handler
     * prefix, the cache is filled before returning, and a refresh is then scheduled every PERIOD
     * minutes. Later calls have no effect.
     */
    public synchronized void start(HttpServletRequest request) {
        if (!started) {
            adminPrefixs.add(getLocalPrefix(request, true));
            handlerPrefix.add(getLocalPrefix(request, false));
            refreshCache();
            threadPool.scheduleAtFixedRate(()->{
                this.refreshCache();
            }, PERIOD, PERIOD, TimeUnit.MINUTES);
            started = true;
            log.info("Local configuration syn job has been started");
        }
    }

    /**
     * Refreshes cluster layout from the admin prefixes first, then localization and /mlt settings
     * for each handler prefix. The shared lock with start and updatePrefixWithRequests keeps the
     * prefix sets unchanged while they are iterated.
     */
    private synchronized void refreshCache(){
        for(String prefix:adminPrefixs){
            if(!TextUtil.isEmpty(prefix)){
                updateCollectionShardAndCores(prefix);
            }
        }
        for(String prefix:handlerPrefix){
            if(!TextUtil.isEmpty(prefix)){
                updateLocalizationConfig(prefix);
                updateMLTLocalizationOpen(prefix);
            }
        }
    }

    private String getLocalPrefix(HttpServletRequest request, boolean isAdmin) {
        String url = request.getRequestURL().toString();
        Matcher matcher = prefixPattern.matcher(url);
        if (!matcher.find()) {
            if (log.isDebugEnabled()) {
                log.debug("Request URL is not local: " + url);
            }
            return "";
        }
        String handler = matcher.group(4);
        if (isAdmin) {
            handler = ADMIN;
        }
        return matcher.group(1) + LOCALHOST + matcher.group(3) + handler;
    }

    /**
     * Merges the CLUSTERSTATUS response into collectionShardAndReplicas. Each listed shard's list
     * is replaced by a fresh list of its active replicas, while collections and shards absent from
     * the response keep their earlier lists. A failure is logged and swallowed, so shards already
     * written during this pass stay updated.
     */
    private void updateCollectionShardAndCores(String prefix){
        String collectionClusterUrl = new StringBuffer(prefix).append(COLLECTION_CLUSTER_PATH).toString();
        try {
            JSONObject jObj = SolrUtils.requestToSolr(collectionClusterUrl);
            
            String clusterLevel = "cluster";
            String collectionsLevel = "collections";
            String shardsLevel = "shards";
            String replicasLevel = "replicas";
            
            String core = "core";
            String baseUrl = "base_url";
            String state = "state";

            if (jObj.has(clusterLevel)) {
                JSONObject cluster = jObj.getJSONObject(clusterLevel);
                JSONObject collections = cluster.getJSONObject(collectionsLevel);
                
                Iterator<?> collectionItr = collections.keys();
                while (collectionItr.hasNext()) {
                    String collectionName = collectionItr.next().toString();
                    JSONObject shards = collections.getJSONObject(collectionName).getJSONObject(shardsLevel);

                    Map<String,List<Replicas>> shardAndReplicas;
                    if(collectionShardAndReplicas.containsKey(collectionName)){
                        shardAndReplicas = collectionShardAndReplicas.get(collectionName);
                    }else {
                        shardAndReplicas = new HashMap<>();
                        collectionShardAndReplicas.put(collectionName, shardAndReplicas);
                    }
                    Iterator<?> shardItr = shards.keys();
                    while (shardItr.hasNext()) {
                        String shardName = shardItr.next().toString();
                        JSONObject replicasObject = shards.getJSONObject(shardName).getJSONObject(replicasLevel);

                        List<Replicas> replicasLst = new ArrayList<>();

                        Iterator<?> replicasItr = replicasObject.keys();
                        while (replicasItr.hasNext()) {
                            String replicasName = replicasItr.next().toString();
                            String coreFullName = replicasObject.getJSONObject(replicasName).getString(core);
                            String coreBaseUrl = replicasObject.getJSONObject(replicasName).getString(baseUrl);
                            String coreState = replicasObject.getJSONObject(replicasName).getString(state);
                            // Only active replicas are kept, so a shard whose replicas are all
                            // down gets an empty list, and lookups on it then throw.
                            if ( "active".equalsIgnoreCase(coreState)) {
                                Replicas replicas = new Replicas();
                                replicas.setName(coreFullName);
                                replicas.setBaseUrl(coreBaseUrl);
                                replicas.setState(coreState);
                                replicasLst.add(replicas);
                            }
                        }
                        shardAndReplicas.put(shardName, replicasLst);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error in get local collections from " + collectionClusterUrl, e);
        }
    }

    /**
     * Sets the prefix's flag to true when the first-components of the /mlt request handler contain
     * localization, and to false otherwise. When /mlt is missing from the config or the request
     * fails, the previous value stays.
     */
    private void updateMLTLocalizationOpen(String prefix) {
        String mltURL = prefix + MLT_PATH;
        try {
            boolean localizationOpen = false;
            // get the /mlt handler and check its first-components for 'localization'
            JSONObject jObj = SolrUtils.requestToSolr(mltURL);
            JSONObject handlerObj = jObj.getJSONObject("config").getJSONObject("requestHandler");
            if (handlerObj.isNull(MLT)) {
                log.warn("/mlt is null in this collection config " + prefix + MLT_PATH);
                return;
            }
            JSONObject mltHandlerObj = handlerObj.getJSONObject(MLT);
            if (mltHandlerObj != null && mltHandlerObj.has("first-components")) {
                JSONArray firstComponentArr = mltHandlerObj.getJSONArray("first-components");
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

    /**
     * Loads the localization search component for a prefix. The prefix's map is created before the
     * request, so a failed or empty response still leaves an entry without params or fields.
     * Values are read only when both localizedParams and localizedFields are present, and fallback
     * defaults to false. Values are only ever added to the sets, so a param later removed from the
     * Solr config stays cached.
     */
    @SuppressWarnings("unchecked")
    private void updateLocalizationConfig(String prefix) {
        String localizationURL = prefix + LOCALIZATION_PATH;
        try {
            // get components and search for 'localization' 
            boolean updated = false;
            if (!localizationConfig.containsKey(prefix)) {
                localizationConfig.put(prefix, new HashMap<>());
                updated = true;
            }
            Map<String,Object> localizationMap = localizationConfig.get(prefix);
            JSONObject jObj = SolrUtils.requestToSolr(localizationURL);
            JSONObject searchComponent = jObj.getJSONObject("config").getJSONObject("searchComponent");
            if (searchComponent.isNull(LOCALIZATION)) {
                log.warn("localization is null in this collection config " + localizationURL);
                return;
            }
            JSONObject componentObj = searchComponent.getJSONObject(LOCALIZATION);
            if (componentObj != null && componentObj.has(LOCALE_PARAMS) && componentObj.has(LOCALE_FIELDS)) {
                boolean fallback = componentObj.optBoolean(FALLBACK, false);
                if (!localizationMap.containsKey(FALLBACK) || !localizationMap.get(FALLBACK).equals(fallback))
                {
                    localizationMap.put(FALLBACK, fallback);
                    updated = true;
                }
                JSONArray params = componentObj.getJSONArray(LOCALE_PARAMS);
                for(int i =0;i <params.length(); i++){
                    if(!localizationMap.containsKey(LOCALE_PARAMS)){
                        localizationMap.put(LOCALE_PARAMS, new HashSet<>());
                    }
                    // Set.add returns false for a value already cached, so updated turns true only
                    // when a new param appears.
                    updated |= ((Set<String>) localizationMap.get(LOCALE_PARAMS)).add(params.getString(i));
                }
                JSONArray fields = componentObj.getJSONArray(LOCALE_FIELDS);
                for(int i = 0; i < fields.length(); i++){
                    if(!localizationMap.containsKey(LOCALE_FIELDS)){
                        localizationMap.put(LOCALE_FIELDS, new HashSet<>());
                    }
                    updated |= ((Set<String>) localizationMap.get(LOCALE_FIELDS)).add(fields.getString(i));
                }
            }
            
            if(updated){
                log.info("Localization configuration has been updated");
            }
            
        } catch (Exception e) {
            log.error("Error in getting localization configuration from " + localizationURL, e);
        }
    }
    
    /**
     * Holder class: the JVM creates the instance the first time getInstance touches this class,
     * and class initialization runs once even with concurrent callers.
     */
    private static class ConfigSynJobInstance {
        private final static ConfigSyncJob instance = new ConfigSyncJob();
    }

    public static ConfigSyncJob getInstance() {
        return ConfigSynJobInstance.instance;
    }
}
