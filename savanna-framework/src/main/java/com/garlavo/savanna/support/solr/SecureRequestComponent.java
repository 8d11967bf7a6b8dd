/*
 * Checks a request's token parameter against settings loaded from the classpath file
 * config.properties and turns the matching settings into request parameters. init loads the file
 * into a static map shared by all instances. prepare looks up the token and keys derived from it,
 * limits the search to the token's group with a filter query, marks requests with no token or no
 * known group as invalid, and copies optional settings. process does nothing.
 */
package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.handler.component.SearchComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureRequestComponent extends SearchComponent {

    private static Logger log = LoggerFactory.getLogger(SecureRequestComponent.class);
    /**
     * Static and never cleared: each init adds or overwrites entries, so every instance sees
     * everything loaded so far.
     */
    private static Map<String, String> configuration = new ConcurrentHashMap<String, String>();

    @Override
    public String getDescription() {
        return "Secure Request Component";
    }

    @Override
    public String getSource() {
        return "svn/ims";
    }

    @Override
    public String getSourceId() {
        return "SecureRequestComponent.java";
    }

    @Override
    public String getVersion() {
        return "20140905";
    }

    @Override
    public void init(@SuppressWarnings("rawtypes") NamedList args) {
        super.init(args);
        // Loading is serialized on the class so concurrent inits do not interleave; an IOException
        // is only logged and leaves the map as it was.
        synchronized (SecureRequestComponent.class) {
            try {
                Properties properties = new Properties();
                properties.load(this.getClass().getClassLoader().getResourceAsStream("config.properties"));
                for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
                    String key = String.valueOf(iterator.next());
                    configuration.put(key, properties.getProperty(key));
                }
            } catch (IOException e) {
                log.error("Fail to load customize configuration..." + e.getMessage());
            }
        }
    }

    /**
     * Does nothing; prepare makes all changes.
     */
    @Override
    public void process(ResponseBuilder rb) throws IOException {
    }

    @Override
    public void prepare(ResponseBuilder rb) throws IOException {
        // With nothing loaded, requests pass through unchanged and are not marked invalid.
        if (configuration.isEmpty()) {
            log.warn("No Customize configuration defined");
            return;
        }
        try {
            SolrParams params = rb.req.getParams();
            ModifiableSolrParams modifiedParams = new ModifiableSolrParams(params);
            // A missing or empty token only sets invalid=true and returns, with no group filter or
            // other settings.
            String secureToken = params.get("token");
            if (TextUtil.isEmpty(secureToken)) {
                log.info("set invalid");
                modifiedParams.set("invalid", "true");
                rb.req.setParams(modifiedParams);
                return;
            }
            // Get groupId from token
            String groupId = configuration.get(secureToken);
            // hide content flag
            String hideContent = configuration.get(secureToken + "_hideContent");
            // Settings are keyed by the token text plus a fixed suffix: for token "abc" the group
            // is under "abc" and the prefix-from value under "abc_replace_prefix_from".
            String prefixFrom = configuration.get(secureToken + "_replace_prefix_from");
            String prefixTo = configuration.get(secureToken + "_replace_prefix_to");
            String surfixFrom = configuration.get(secureToken + "_replace_surfix_from");
            String surfixTo = configuration.get(secureToken + "_replace_surfix_to");
            String imgPrefixFrom = configuration.get(secureToken + "_img_replace_prefix_from");
            String imgPrefixTo = configuration.get(secureToken + "_img_replace_prefix_to");

            if (log.isDebugEnabled()) {
                log.debug("groupId:" + groupId
                    + " hideContent:" + hideContent);
            }
            // A token with no group still has its other settings copied below; only the group
            // filter is withheld, and invalid=true is set.
            if (TextUtil.isEmpty(groupId)) {
                modifiedParams.set("invalid", "true");
            } else {
                // The request's fq values are gathered into a SolrQuery together with
                // "groupId:<group>" and added back, so the group filter joins the client's
                // filters; for group 7 the added filter is groupId:7.
                SolrQuery filterQuery = new SolrQuery();
                String[] fqs = modifiedParams.getParams("fq");
                if (fqs != null) {
                    for (int i = 0; i < fqs.length; i++) {
                        filterQuery.addFilterQuery(fqs[i]);
                    }
                }
                filterQuery.addFilterQuery("groupId:" + groupId);
                modifiedParams.add(filterQuery);
            }
            // Each optional setting is copied only when non-empty, and set replaces any value the
            // request sent under the same name.
            if (!TextUtil.isEmpty(hideContent)) {
                modifiedParams.set("hideContent", hideContent);
            }
            if (!TextUtil.isEmpty(prefixFrom)) {
                modifiedParams.set("prefixFrom", prefixFrom);
            }
            if (!TextUtil.isEmpty(prefixTo)) {
                modifiedParams.set("prefixTo", prefixTo);
            }
            if (!TextUtil.isEmpty(surfixFrom)) {
                modifiedParams.set("surfixFrom", surfixFrom);
            }
            if (!TextUtil.isEmpty(surfixTo)) {
                modifiedParams.set("surfixTo", surfixTo);
            }
            if (!TextUtil.isEmpty(imgPrefixFrom)) {
                modifiedParams.set("imgPrefixFrom", imgPrefixFrom);
            }
            if (!TextUtil.isEmpty(imgPrefixTo)) {
                modifiedParams.set("imgPrefixTo", imgPrefixTo);
            }
            // New params are installed only here or in the no-token branch, so an exception before
            // this point leaves the request unchanged.
            rb.req.setParams(modifiedParams);
        } catch (Exception e) {
            log.warn("fail init groupId..." + e.getMessage());
        }
    }
}
