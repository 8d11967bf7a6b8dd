/*
 * Rewrites multi-tenant Solr paths before Solr's own dispatch runs, then adds a tenant filter when
 * the handler executes. doFilter rebuilds the full path, strips a leading core name when one
 * resolves, and asks MTHelper to resolve the rest. When MTHelper finds a handler under a name
 * other than the path itself, the request is wrapped so its servlet path becomes prefix plus
 * handler name, and the helper is stored in a per-thread slot. When Solr's dispatch calls execute
 * on that thread, execute reads the slot and passes the query request through applyTenantFilter.
 * The slot is cleared after every dispatch.
 */
package com.garlavo.savanna.support.solr;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.solr.core.SolrCore;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.servlet.SolrDispatchFilter;

/**
 * Solr's dispatch filter for multi-tenant paths.<br>
 * A request to [/core]/&lt;tenant&gt;/&lt;handler&gt;, which no handler serves as it is,
 * goes to &lt;handler&gt; with the tenant filter of {@link MTHelper} added.
 */
public class MTDispatchFilter extends SolrDispatchFilter {

    /**
     * Carries the helper from doFilter to execute within one request's thread; a ThreadLocal keeps
     * concurrent requests apart, which a plain static field would not.
     */
    private static final ThreadLocal<MTHelper> helpers = new ThreadLocal<MTHelper>();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        // While cores is null, or for a non-HTTP request, nothing is rewritten and the request
        // passes to Solr unchanged.
        if (cores != null && request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            // Servlet path plus path info gives the full path, e.g. /core1/acme/select.
            String path = req.getServletPath();
            if (req.getPathInfo() != null) {
                path += req.getPathInfo();
            }
            // the core as SolrDispatchFilter finds it: named by the first part of the path, else the default one
            String prefix = "";
            // Searching from index 1 skips the leading slash, and idx > 1 requires a non-empty
            // first segment; for /core1/acme/select idx is 6 and the candidate core name is core1.
            int idx = path.indexOf('/', 1);
            SolrCore core = idx > 1 ? cores.getCore(path.substring(1, idx)) : null;
            if (core != null) {
                // prefix keeps /core1 for rebuilding the servlet path, and path becomes
                // /acme/select.
                prefix = path.substring(0, idx);
                path = path.substring(idx);
            } else {
                // With no named core, the path stays whole and the prefix stays empty.
                core = cores.getCore("");
            }
            if (core != null) {
                try {
                    // A path of only "/" has nothing to resolve, so no helper is made.
                    MTHelper helper = path.length() > 1 ? new MTHelper(core, path) : null;
                    // If the path already names a handler, Solr serves it directly and no tenant
                    // filter is applied.
                    if (helper != null && helper.getRequestHandler() != null && !path.equals(helper.getHandlerName())) {
                        // For example, prefix /core1 and handler /select give /core1/select.
                        final String servletPath = prefix + helper.getHandlerName();
                        request = new HttpServletRequestWrapper(req) {
                            @Override
                            public String getServletPath() {
                                return servletPath;
                            }

                            @Override
                            public String getPathInfo() {
                                // Null path info makes the rewritten servlet path the whole path
                                // Solr sees.
                                return null;
                            }
                        };
                        // The helper is set only on a rewrite, so execute filters only rewritten
                        // requests.
                        helpers.set(helper);
                    }
                } finally {
                    // getCore returns a reference that has to be closed; closing it in finally
                    // releases it even when MTHelper throws.
                    core.close();
                }
            }
        }
        try {
            super.doFilter(request, response, chain);
        } finally {
            // Removing the helper after every request, even a failed one, keeps a pooled thread
            // from applying one tenant's filter to a later request.
            helpers.remove();
        }
    }

    @Override
    protected void execute(HttpServletRequest req, SolrRequestHandler handler, SolrQueryRequest sreq,
        SolrQueryResponse rsp) {
        // helper is null when the request was not rewritten; then the original query request is
        // passed on.
        MTHelper helper = helpers.get();
        super.execute(req, handler, helper == null ? sreq : helper.applyTenantFilter(sreq), rsp);
    }
}
