package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLPreDispatchFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String URL_SEP = "/";
    private static final String ROUTE = "_route_";
    private static final int LEN = 3;
    private static final String LOCALE = "locale";

    private ArrayList<Pattern> handlerPatterns;
    /**
     * Name of the mlt handler that the filter catches
     */
    private String mltHandler;
    /**
     * Mlt Pattern used to verify whether is shard mlt
     */
    private Pattern shardMLTPattern = Pattern.compile(".*_shard_.*");
    /**
     * Used to verify whether it is replica shortcut
     */
    private Pattern replicaPattern = Pattern.compile(".*_replica_.*");
    /**
     * These param needs to be rewritten to range query
     */
    private Set<String> rewriteStarParams;

    class RewriteRequestWrapper extends HttpServletRequestWrapper {
        private Map<String, String[]> parameterMap;// wrapper parameters
        private String newURL;

        @Override
        public String getServletPath() {
            return newURL;
        }

        public RewriteRequestWrapper(HttpServletRequest request, boolean isMLT, boolean isCPRequest) {
            super(request);
            maybeStartOrUpdateCache(request);
            init(request, isMLT, isCPRequest);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            Vector<String> vector = new Vector<>(parameterMap.keySet());
            return vector.elements();
        }

        @Override
        public String getParameter(String name) {
            String[] results = parameterMap.get(name);
            if (results == null || results.length == 0)
                return null;
            return results[0];
        }

        @Override
        public String[] getParameterValues(String name) {
            return parameterMap.get(name);
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            return parameterMap;
        }

        @Override
        public String getQueryString() {
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            try {
                for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
                    String key = entry.getKey();
                    for (String param : entry.getValue()) {
                        if (!first)
                            sb.append("&");
                        String encodedParam = URLEncoder.encode(param, "UTF-8");
                        sb.append(key + "=" + encodedParam);
                        if (first)
                            first = !first;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                log.error("URL encoding failed", e);
            }
            return sb.toString();
        }

        public void setParameterMap(Map<String, String[]> parameterMap) {
            this.parameterMap = parameterMap;
        }

        private void maybeStartOrUpdateCache(HttpServletRequest req) {
            ConfigSyncJob synJob = ConfigSyncJob.getInstance();
            if (!synJob.isStarted()) {
                synJob.start(req);
            } else {
                synJob.updatePrefixWithRequests(req);
            }
        }

        @SuppressWarnings("unchecked")
        private void init(ServletRequest request, boolean isMLT, boolean isCPRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            newURL = req.getServletPath();
            parameterMap = request.getParameterMap();
            HashMap<String, String[]> modifiedMap = new HashMap<>(parameterMap);
            ConfigSyncJob syncJob = ConfigSyncJob.getInstance();
            //for all _route_ query, get the tenant component of the url and insert it to parameterMap
            if (isCPRequest) {
                String[] parts = newURL.split(URL_SEP);
                int last = parts.length - 1;
                // the part before the handler is the tenant
                String tenant = parts[last - 1].trim();
                // route is not needed for mlt
                if (!isMLT) {
                    modifiedMap.put(ROUTE, new String[] {tenant});
                }
                // remove the shard part
                parts[last - 1] = parts[last];

                if (isMLT) {
                    //replace the collection to core
                    parts[last - 2] = syncJob.getCore(parts[1], tenant);
                }
                String[] newParts = new String[LEN];
                for (int i = 0; i < newParts.length; i++) {
                    newParts[i] = parts[i];
                }
                newURL = String.join(URL_SEP, newParts);
            }

            // handle localization for MLT if needed
            if (isMLT && syncJob.getLocalizationOpen(req))
                rewriteMLTLocale(modifiedMap, req);
            // rewrite the star parameters
            if (rewriteStarParams != null)
                RewriteTool.rewrite(modifiedMap, rewriteStarParams);
            parameterMap = Collections.unmodifiableMap(modifiedMap);
        }

        private void rewriteMLTLocale(Map<String, String[]> paramMap, HttpServletRequest req) {
            // params whose values need localized rewriting
            Set<String> params = ConfigSyncJob.getInstance().getLocaleParam(req);
            // fields that need to rewrite via addition locale suffix
            Set<String> fields = ConfigSyncJob.getInstance().getLocaleFields(req);
            // if fallback is on, add the localized field to fl param instead of replacing it
            boolean fallback = Boolean.valueOf(ConfigSyncJob.getInstance().getFallback(req));

            Set<String> paramNames = parameterMap.keySet();
            // if any of the config is empty or does not contains "locale" param
            if (params == null || fields == null || !paramNames.contains(LOCALE)) {
                return;
            }
            String locale = parameterMap.get(LOCALE)[0];
            for (String paramName : paramNames) {
                if (params.contains(paramName)) {
                    String[] paramValues = parameterMap.get(paramName);
                    List<String> paramValList = new ArrayList<>();

                    for (String paramVal : paramValues) {
                        if (paramVal.endsWith("_" + locale))
                            continue;
                        for (String field : fields) {
                            String fieldLocalized = field + "_" + locale;
                            // here we deal with a special case fl=xxx, where xxx is the field that we want to handle
                            // if fallback is on and fl lists the field,
                            // then add fieldLocalized to the fl
                            if (fallback && "fl".equals(paramName) && contains(paramVal, field)) {
                                if (!paramVal.endsWith(","))
                                    paramVal += ",";
                                paramVal += fieldLocalized;
                            } else {
                                // Rewrite the param value
                                paramVal = paramVal.replaceAll(field, fieldLocalized);
                            }
                        }
                        paramValList.add(paramVal);
                    }
                    paramMap.put(paramName, paramValList.toArray(new String[paramValList.size()]));
                }
            }
        }

        private boolean contains(String fl, String field) {
            if (TextUtil.isEmpty(fl))
                return false;
            // fl=xxx1,xxx2
            String[] fls = fl.split(",");
            if (fls.length <= 0)
                return false;
            for (String flField : fls) {
                if (TextUtil.isSame(flField.trim(), field))
                    return true;
            }
            return false;
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // Get the patterns from config file
        String patternStr = config.getInitParameter("handlerPatterns");
        if (patternStr != null) {
            String[] patternArray = patternStr.split(",");
            handlerPatterns = new ArrayList<>();
            for (String pattern : patternArray) {
                handlerPatterns.add(Pattern.compile(pattern));
            }
        }
        // get mlt handler name from config
        mltHandler = config.getInitParameter("mltHandler");
        // read comma-separated parameters name and convert to hashSet
        String rewriteStarParamStr = config.getInitParameter("rewriteStarParams");
        if (rewriteStarParamStr != null)
            rewriteStarParams = new HashSet<>(Arrays.asList(rewriteStarParamStr.split(",")));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // check whether we have to strip off the collection name
        String path = req.getServletPath();

        String[] parts = path.split(URL_SEP);
        int last = parts.length - 1;
        //  only deal with the request with path is more than 1 component; otherwise it will be not a correct request
        if (last > 0) {
            boolean isMLT;
            String handler = parts[last];
            isMLT = mltHandler.equals(handler);
            // verify whether it is shortcut request with tenant specified: /collection/shard/handler
            if (parts.length == LEN + 1) {

                Matcher shardMatcher = shardMLTPattern.matcher(parts[last - 2]);
                for (Pattern pattern : handlerPatterns) {
                    Matcher matcher = pattern.matcher(handler);
                    // only filter mlt not addressed to a shard core or the handler found in config
                    // (ie. semantic, graph, etc)
                    if (matcher.matches() || isMLT && !shardMatcher.matches()) {
                        // wrap the request and rewrite its path and parameters
                        HttpServletRequest wrappedReq = new RewriteRequestWrapper((HttpServletRequest) request, isMLT, true);

                        if (log.isDebugEnabled())
                            log.debug("Request URL has been rewritten to: " + wrappedReq.getServletPath() + "?" + wrappedReq.getQueryString());

                        chain.doFilter(wrappedReq, response);
                        return;
                    }
                }
                // verify whether it is shortcut request without replica specified: /collection/handler
            } else if (parts.length == LEN && !replicaPattern.matcher(parts[last - 1]).matches()) {
                for (Pattern pattern : handlerPatterns) {
                    Matcher matcher = pattern.matcher(handler);
                    // only filter mlt or the handler found in config (ie. semantic, localized, etc)
                    if (matcher.matches() || isMLT) {
                        HttpServletRequest wrappedReq = new RewriteRequestWrapper((HttpServletRequest) request, isMLT, false);
                        if (log.isDebugEnabled())
                            log.debug("Request URL has been rewritten to: " + wrappedReq.getServletPath() + "?" + wrappedReq.getQueryString());

                        chain.doFilter(wrappedReq, response);
                        return;
                    }
                }
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        if (handlerPatterns != null)
            handlerPatterns.clear();
    }

}
