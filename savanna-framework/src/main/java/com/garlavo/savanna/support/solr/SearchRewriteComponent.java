/*
 * Rewrites request parameters before a search runs, using rules listed under "rewriteParams" in
 * the component configuration. init parses each rule into a parameter name and a RewriteRule
 * holding an optional regex, an operator and content. prepare applies each rule to every value of
 * its parameter and, when anything changed, installs a new parameter set on the request. process
 * does nothing, so all effect comes from prepare.
 */
package com.garlavo.savanna.support.solr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.handler.component.SearchComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to rewrite search with configured rules.<br>
 */
public class SearchRewriteComponent extends SearchComponent {

    private static Logger log = LoggerFactory.getLogger(SearchRewriteComponent.class);

    /**
     * A rule reads name:{regex}op content, with op one of +, - or /. It is matched with find, so
     * text before the name is tolerated. For example, "rows:{\d+}/20" gives name "rows", regex
     * "\d+", op '/' and content "20": rows=50 becomes rows=20, while rows=abc is left alone. An
     * empty regex matches every value.
     */
    private static final Pattern PATTERN_PARAM = Pattern.compile("(\\w*):\\{(.*?)\\}([\\+\\-/])(.*)");

    /**
     * One rule per parameter name; a later rule for the same name replaces an earlier one. Stays
     * null when no rules are configured.
     */
    private Map<String, RewriteRule> rewriteParams;

    @SuppressWarnings("unchecked")
    @Override
    public void init(NamedList args) {
        super.init(args);
        List<String> rewriteItems = (List<String>) args.get("rewriteParams");
        if (rewriteItems != null && !rewriteItems.isEmpty()) {
            rewriteParams = new HashMap<String, RewriteRule>();
            for (int i = 0; i < rewriteItems.size(); i++) {
                String item = rewriteItems.get(i);
                Matcher m = PATTERN_PARAM.matcher(item);
                // Items that do not match the pattern are dropped without a log entry.
                if (m.find()) {
                    if (m.groupCount() != 4) {
                        log.warn("Ignore parameter rewrite rule: " + m.group());
                    } else {
                        log.info("Enlist parameter rewrite rule: " + m.group());
                        rewriteParams.put(m.group(1), new RewriteRule(m.group(2), m.group(3).charAt(0), m.group(4)));
                    }
                }
            }
        }
    }

    /**
     * Rewrite request parameters to match rewrite rules.<br>
     * Even with multiple values, we will only call rewrite once per value.<br>
     */
    @Override
    public void prepare(ResponseBuilder rb) throws IOException {
        if (rewriteParams == null || rewriteParams.isEmpty()) {
            log.warn("No rewriteParams defined");
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Prepare begins");
            }
            SolrParams reqParams = rb.req.getParams();
            String[] values;
            Map<String, String[]> modified = new HashMap<String, String[]>();
            Map.Entry<String, RewriteRule> entry;
            Iterator<Map.Entry<String, RewriteRule>> itr = rewriteParams.entrySet().iterator();
            while (itr.hasNext()) {
                entry = itr.next();
                // Parameters absent from the request are skipped, so even a '+' rule never adds a
                // missing parameter.
                String[] original = reqParams.getParams(entry.getKey());
                if (original != null) {
                    // Edits a copy, leaving the array returned by getParams as it was until new
                    // params are set.
                    values = new String[original.length];
                    System.arraycopy(original, 0, values, 0, original.length);
                    String to;
                    RewriteRule rewriteRule = entry.getValue();
                    boolean rewritten = false;
                    for (int i = 0; i < values.length; i++) {
                        to = rewriteRule.rewrite(values[i]);
                        // rewrite returns null both for no match and for removal, and removes
                        // tells the two apart. A null from a matching '-' rule marks the value for
                        // removal; any other null leaves the value unchanged. For example,
                        // "debugQuery:{}-" turns debugQuery=true into null here.
                        if (to != null || rewriteRule.removes(values[i])) {
                            if (log.isDebugEnabled()) {
                                log.debug("Rewrite param " + entry.getKey() + " from [" + values[i] + "] to [" + to + "]");
                            }
                            values[i] = to;
                            rewritten = true;
                        }
                    }
                    if (rewritten) {
                        modified.put(entry.getKey(), values);
                    }
                }
            }
            // Each rewritten parameter is removed outright and its non-null values re-added in
            // their original order, so removing every value drops the parameter. Parameters
            // without changes keep the request's values.
            if (!modified.isEmpty()) {
                ModifiableSolrParams modifiedParams = new ModifiableSolrParams(reqParams);
                Map.Entry<String, String[]> entry1;
                Iterator<Map.Entry<String,String[]>> itr1 = modified.entrySet().iterator();
                while (itr1.hasNext()) {
                    entry1 = itr1.next();
                    modifiedParams.remove(entry1.getKey());
                    for (String value : entry1.getValue()) {
                        if (value != null) {
                            modifiedParams.add(entry1.getKey(), value);
                        }
                    }
                }
                rb.req.setParams(modifiedParams);
            }
            if (log.isDebugEnabled()) {
                log.debug("Prepare ends");
            }
        }
    }

    /**
     * Empty; Solr's search handler calls prepare on every component before any process call, and
     * prepare does all the work here.
     */
    @Override
    public void process(ResponseBuilder rb) throws IOException {
    }

    @Override
    public String getDescription() {
        return "Search Rewrite";
    }

    @Override
    public String getSource() {
        return "svn/ims";
    }

    @Override
    public String getSourceId() {
        return "SearchRewriteComponent.java";
    }

    @Override
    public String getVersion() {
        return "20120219";
    }
}
