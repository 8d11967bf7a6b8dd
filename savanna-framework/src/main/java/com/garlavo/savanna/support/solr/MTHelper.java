package com.garlavo.savanna.support.solr;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-Tenant helper.<br>
 * <p>The tenant is taken from the request path, following below rules:
 * <ul>
 * <li>Tenant ID is a prefix of handler name</li>
 * <li>Add a filter query as "cp:&lt;tenant&gt;" to query request</li>
 * </ul>
 * </p>
 */
public class MTHelper {
    private static final Logger log = LoggerFactory.getLogger(MTHelper.class);

    private String handlerName;
    private String tenant;
    private SolrRequestHandler handler;

    /**
     * The exact path is tried as a handler first. Otherwise the first segment is the tenant and
     * the rest is the handler name. For example, "/t1/select/" gives tenant "t1" and handler
     * "/select". Paths under "/admin" never get a tenant. If the tenant's handler is not found,
     * tenant is still set and handler stays null.
     */
    public MTHelper(final SolrCore core, String path) {
        handler = core.getRequestHandler(path);
        if (handler == null) {
            if (!path.startsWith("/admin")) {
                // path must be non-empty, or charAt fails.
                if (path.charAt(path.length() - 1) == '/') {
                    path = path.substring(0, path.length() - 1);
                }
                int idx = path.indexOf('/', 1);
                // idx < length - 1 requires a non-empty handler part after the tenant.
                if (idx > 0 && idx < path.length() - 1) {
                    handlerName = path.substring(idx, path.length());
                    handler = core.getRequestHandler(handlerName);
                    tenant = path.substring(1, idx);
                    if (log.isDebugEnabled()) {
                        log.debug("Use handler " + handlerName + " for tenant " + tenant);
                    }
                }
            }
        }
        if (handlerName == null) {
            handlerName = path;
        }
    }

    /**
     * Get handler name
     */
    public String getHandlerName() {
        return handlerName;
    }

    /**
     * Get request handler
     */
    public SolrRequestHandler getRequestHandler() {
        return handler;
    }

    /**
     * Add a filter as "cp:&lt;tenant&gt;" to query request
     */
    public SolrQueryRequest applyTenantFilter(final SolrQueryRequest solrReq) {
        // Without a tenant, the request is returned unchanged.
        if (tenant != null) {
            ModifiableSolrParams mparams = null;
            // Escaping keeps query syntax in the tenant literal; for example, tenant "a:b" gives
            // "cp:a\:b".
            String tenantFilter = "cp:" + ClientUtils.escapeQueryChars(tenant);
            SolrParams params = solrReq.getParams();
            String q = params.get(CommonParams.Q);
            // mlt finds the document that others are like by q alone (its filter queries select the others)
            if ("/mlt".equals(handlerName) && q != null && q.trim().length() > 0) {
                mparams = new ModifiableSolrParams(params);
                // The parentheses keep an OR inside q from escaping the filter: "x OR y" becomes
                // "(x OR y) AND cp:t1".
                q = "(" + q + ")" + " AND " + tenantFilter;
                mparams.set(CommonParams.Q, q);
                if (log.isDebugEnabled()) {
                    log.debug("q added tenant filter: " + q);
                }
            }
            // a filter query, whatever q is (or without q)
            if (mparams == null) {
                mparams = new ModifiableSolrParams(params);
            }
            // add, not set, so any filter queries already in the request are kept.
            mparams.add(CommonParams.FQ, tenantFilter);
            if (log.isDebugEnabled()) {
                log.debug(handlerName + " - fq added tenant filter: " + tenantFilter);
            }
            if (mparams != null) {
                solrReq.setParams(mparams);
            }
        }
        return solrReq;
    }
}
