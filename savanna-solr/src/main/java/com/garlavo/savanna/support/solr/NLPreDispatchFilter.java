/*
 * Rewrites incoming Solr requests before they reach the dispatch servlet. doFilter splits the
 * servlet path on "/" and picks a case. A four-segment path (/collection/tenant/handler) whose
 * handler matches a configured pattern, or an already-redirected MLT request, is wrapped so that
 * the tenant segment becomes a _route_ parameter. A bare four-segment MLT request is instead
 * proxied over HTTP to a random replica, and the replica's answer is streamed back. A
 * three-segment path is wrapped only for query rewriting. RewriteRequestWrapper builds one new
 * parameter map: fuzzy "~" removal via a local terms lookup, mm=1 injection, locale field renaming
 * for MLT, and star-parameter rewriting. ConfigSyncJob is the shared singleton that supplies
 * cores, replicas and locale settings.
 */
package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.support.solr.util.SolrUtils;

import java.io.IOException;
import java.io.InputStream;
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
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * <p/>
 * This filter will check if a request need to be redirect
 * CP request has three parts in the url : collection/_route_(vs)/handler
 * e.g. http://localhost:8983/solr/collectionName/_route_/select
 *
 * NonCP request will only have two parts in the url : collection/handler
 * e.g. http://localhost:8082/solr/collectionName/select
 *
 * For non-mlt CP requests, a _route_ parameter holding the tenant is added onto the url query,
 * so the CP request will be routed to a fixed node.
 *
 */
public class NLPreDispatchFilter implements Filter {

  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final String URL_SEP = "/";
  private static final String PARAM_SEP = "&";

  private static final String ROUTE = "_route_";
  /**
   * Number of segments a non-CP path splits into, counting the empty segment before the leading
   * slash: "/coll/select" gives ["", "coll", "select"]. A CP path gives LEN + 1 segments.
   */
  private static final int LEN = 3;
  private static final String LOCALE = "locale";
  private static final String QUERY_STRING_PARA = "q";
  private static final String MM_PARA = "mm";
  private static final String MLT_REDIRECT_PARA = "mlt.from.redirect";
  private static final String FUZZY_QUERY_FLAG = "~";


  /**
   * Compiled from the comma-separated "handlerPatterns" init parameter. A handler name must match
   * one of these patterns in full before its request is rewritten.
   */
  private ArrayList<Pattern> handlerPatterns;
  private String mltHandler;
  /**
   * Tested against the collection segment. A name containing "_shard_" marks a core-level path,
   * such as the target of an MLT redirect, rather than a collection.
   */
  private Pattern shardMLTPattern = Pattern.compile(".*_shard_.*");
  private Pattern replicaPattern = Pattern.compile(".*_replica_.*");

  /**
   * Names from the comma-separated "rewriteStarParams" init parameter. When set, they are handed
   * to RewriteTool on every wrapped request.
   */
  private Set<String> rewriteStarParams;

  /**
   * Request view whose servlet path and parameters are computed once in the constructor. Every
   * parameter getter and getQueryString read the rewritten map instead of the wrapped request.
   */
  class RewriteRequestWrapper extends HttpServletRequestWrapper {

    private Map<String, String[]> parameterMap;
    private String newURL;

    @Override
    public String getServletPath() {
      return newURL;
    }

    public RewriteRequestWrapper(HttpServletRequest request, boolean isMLT,
        boolean isCPRequest) {
      super(request);
      // Runs before init because init queries ConfigSyncJob for core names and locale settings.
      maybeStartOrUpdateCache(request);
      init(request, isMLT, isCPRequest);
    }

    @Override
    public Enumeration<String> getParameterNames() {
      Vector<String> vector = new Vector<String>(parameterMap.keySet());
      return vector.elements();
    }

    @Override
    public String getParameter(String name) {
      String[] results = parameterMap.get(name);
      // A missing name or an empty value array both yield null, matching the servlet contract for
      // absent parameters.
      if (results == null || results.length == 0) {
        return null;
      }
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

    /**
     *
     * @return Construct the query string in the following format: key=value&key=value...
     */
    @Override
    public String getQueryString() {
      // Rebuilt from the rewritten map, so downstream code sees the added _route_ or mm values.
      // Values are UTF-8 URL-encoded; keys are appended as they are. Multi-valued keys repeat,
      // e.g. fq=a&fq=b.
      StringBuffer sb = new StringBuffer();
      boolean first = true;
      try {
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
          final String key = entry.getKey();
          for (String param : entry.getValue()) {
            if (!first) {
              sb.append(PARAM_SEP);
            }
            String encodedParam = URLEncoder.encode(param, "UTF-8");
            sb.append(key + "=" + encodedParam);
            // Only the first appended pair skips the "&" separator.
            if (first) {
              first = !first;
            }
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

    /**
     * The first request through any wrapper starts the sync job. Later requests only refresh its
     * prefixes from the request.
     */
    private void maybeStartOrUpdateCache(HttpServletRequest req) {
      ConfigSyncJob synJob = ConfigSyncJob.getInstance();

      if (!synJob.isStarted()) {
        synJob.start(req);
      } else {
        synJob.updatePrefixWithRequests(req);
      }
    }

    private void init(ServletRequest request, boolean isMLT, boolean isCPRequest) {
      //get uri and query parameters
      HttpServletRequest req = (HttpServletRequest) request;
      newURL = req.getServletPath();
      // Rewrites go into a copy of the request's own map, which is left untouched. The field keeps
      // pointing at that original map until the end of this method, and rewriteMLTLocale reads
      // from it.
      parameterMap = request.getParameterMap();
      //make a copy
      Map<String,String[]> modifiedMap = new HashMap<String, String[]>(parameterMap);
      ConfigSyncJob syncJob = ConfigSyncJob.getInstance();
      if(isCPRequest) {
        if(modifiedMap.containsKey(MLT_REDIRECT_PARA)) {
          // Removes the marker added by getRedirectMltUrl, so the redirected MLT request does not
          // carry it on.
          modifiedMap.remove(MLT_REDIRECT_PARA);
        }
        String[] parts = newURL.split(URL_SEP);
        int last = parts.length - 1;
        // Example "/coll/acme/select" splits to ["", "coll", "acme", "select"]. The tenant is
        // "acme", the handler is moved into index 2, and keeping the first LEN segments yields
        // "/coll/select" with _route_=acme.
        String tenant = parts[last - 1].trim();
        if(!isMLT) {
          modifiedMap.put(ROUTE, new String[]{tenant});
        }
        //remove the tenant part from url
        parts[last - 1] = parts[last];

        if(isMLT) {
          //case: mlt request from up site, don't have _route_ parameter, make it load balance
          String address = req.getServerName() + ':'+req.getServerPort();
          // An MLT request gets no _route_. Instead, the collection segment is swapped for the
          // core of that collection and tenant hosted on this server, identified by host:port.
          parts[last - 2] = syncJob.getCoreNameInThisServer(parts[1],tenant, address);
        }

        String[] newParts = new String[LEN];
        for(int i = 0; i < newParts.length; i++) {
          newParts[i] = parts[i];
        }
        newURL = String.join(URL_SEP, newParts);
      }

      if (modifiedMap.containsKey(QUERY_STRING_PARA)) {
        // only the first value of the q parameter is used
        String[] queryParts = modifiedMap.get(QUERY_STRING_PARA);

        if (queryParts.length > 0) {
          String queryString = queryParts[0];

          // check if it is an AQP express
          Matcher matcher = SolrUtils.expressionPattern.matcher(queryString);
          boolean isExpression = false;

          // A query that matches the expression pattern keeps its "~" untouched.
          if (matcher.find()) {
            isExpression = true;
          }

          // remove tailing ~ and rewrite to terms request in term module instead of expression query
          if (!isExpression && queryString.endsWith(FUZZY_QUERY_FLAG)) {
            // Only the last space-separated word is treated as fuzzy. For "red sho~", the word
            // "sho" is looked up in the terms handler. It is replaced by the returned term, or
            // kept as "sho" if the lookup returns blank. A lone "~" leaves an empty last word, so
            // "red ~" becomes "red ".
            String[] queryWords = queryString.split(" ");
            String lastPart = queryWords[queryWords.length - 1];

            String lastWord = lastPart.substring(0, lastPart.lastIndexOf(FUZZY_QUERY_FLAG));

            if (StringUtils.isAllBlank(lastWord)) {
              queryWords[queryWords.length - 1] = "";
            } else {
              String lastWordByTerm = getWordByTerms(lastWord, request);

              if (StringUtils.isAllBlank(lastWordByTerm)) {
                queryWords[queryWords.length - 1] = lastWord;
              } else {
                queryWords[queryWords.length - 1] = lastWordByTerm;
              }
            }

            String newQueryString = String.join(" ", queryWords);

            modifiedMap.put(QUERY_STRING_PARA, new String[]{newQueryString});
          }
          // The mm check uses the query as received, not the fuzzy-rewritten one.
          mmRewriteWhenSatisfyCondition(modifiedMap, queryString);
        }
      }
      if(isMLT && syncJob.getLocalizationOpen(req)) {
        rewriteMLTLocale(modifiedMap, req);
      }
      if(rewriteStarParams != null) {
        RewriteTool.rewrite(modifiedMap, rewriteStarParams);
      }
      // Published read-only, so later filters and the servlet cannot change the rewritten
      // parameters.
      parameterMap = Collections.unmodifiableMap(modifiedMap);
    }

    /**
     * Adds mm=1 to the query parameters when there is no mm parameter yet and the query
     * matches the mm rewrite expression.
     */
    private void mmRewriteWhenSatisfyCondition(Map<String, String[]> modifiedMap, String queryString) {
      // An explicit mm from the caller always wins; mm=1 is only added when none is present.
      if (!modifiedMap.containsKey(MM_PARA)) {
        Matcher mmMatcher = SolrUtils.mmRewriteExpressionPattern.matcher(queryString);
        boolean ismmExpression = false;

        if (mmMatcher.find()) {
          ismmExpression = true;
        }

        if (ismmExpression) {
          modifiedMap.put(MM_PARA, new String[]{"1"});
        }
      }

    }

    /**
     * fuzzy query will be dealt with local expression query and terms request.
     * This method makes terms request and gets word from solr
     */
    private String getWordByTerms(String word, ServletRequest request) {
      // Queries the terms handler of the same core on this node, sorted by count. A single
      // character asks for just one term. Longer words ask for up to 100 terms seen at least 5
      // times. On any failure the original word is returned, so the query degrades to removing the
      // "~".
      String termsRequestUrl = getTermsUrl(request, "/terms");

      try {
        String encodedPrefix = URLEncoder.encode(word.toLowerCase(), "UTF-8");
        if (word.length() == 1) {
          termsRequestUrl += "?terms.prefix=" + encodedPrefix + "&wt=xml&terms.sort=count&terms.limit=1";
        } else {
          termsRequestUrl += "?terms.prefix=" + encodedPrefix + "&wt=xml&terms.sort=count&terms.limit=100" + "&terms.mincount=5";
        }

        Document document = SolrUtils.requestToSolrReturnXml(termsRequestUrl);

        return SolrUtils.getTermFromDocumentByOriginWord(document, word);
      } catch (Exception ex) {
        log.error("Fail to get terms from" + termsRequestUrl, ex);
        return word;
      }
    }

    /**
     * Builds the url of the given handler on the local node, next to the requested one.
     */
    private String getTermsUrl(ServletRequest request, String handler) {
      String uri = ((HttpServletRequest)request).getRequestURI();
      StringBuilder builder = new StringBuilder();
      builder.append(request.getScheme())
          .append("://localhost:")
          .append(request.getLocalPort())
          .append(uri, 0, uri.lastIndexOf(URL_SEP))
          .append(handler);

      return builder.toString();
    }


  /**
   * Only parameters named in the locale config are rewritten, and only when both config sets exist
   * and the request has a locale. With locale "fr" and field "title", qf="title body" becomes
   * "title_fr body" through a whole-word replacement. Values already ending in "_fr" are kept as
   * they are. With fallback on, an fl that lists title becomes "id,title,title_fr".
   */
  private void rewriteMLTLocale(Map<String, String[]> paramMap, HttpServletRequest req) {
    Set<String> params = ConfigSyncJob.getInstance().getLocaleParam(req);
    Set<String> fields = ConfigSyncJob.getInstance().getLocaleFields(req);
    boolean fallback = Boolean.valueOf(ConfigSyncJob.getInstance().getFallback(req));
    Set<String> paramNames = parameterMap.keySet();
    if(params == null || fields == null || !paramNames.contains(LOCALE)) {
      return;
    }
    String locale = parameterMap.get(LOCALE)[0];
    for(String paramName: paramNames) {
      if(!params.contains(paramName)) {
        continue;
      }
      String[] paramValues = parameterMap.get(paramName);
      List<String> paramValList = new ArrayList<String>();
      for(String paramVal: paramValues) {
        if(paramVal.endsWith("_" +locale)) {
          paramValList.add(paramVal);
          continue;
        }
        for(String field: fields) {
          String fieldLocalized = field + "_" + locale;
          if (fallback && "fl".equals(paramName) && contains(paramVal, field)){
            if(!paramVal.endsWith(",")) {
              paramVal += ",";
            }
            paramVal += fieldLocalized;
            // fl lists the wanted fields, so the localized field is appended instead of replacing the original
          } else {
            paramVal = paramVal.replaceAll("\\b" + Pattern.quote(field) + "\\b", Matcher.quoteReplacement(fieldLocalized));
          }
        }
        paramValList.add(paramVal);
      }
      paramMap.put(paramName, paramValList.toArray(new String[paramValList.size()]));
    }

  }
  /**
   * Matches whole comma-separated entries after trimming, so "id, title" contains "title" but
   * "subtitle" does not.
   */
  private boolean contains(String fl, String field) {
    if(TextUtil.isEmpty(fl)) return false;
    String[] fls = fl.split(",");
    if(fls.length<=0) return false;
    for (String flField : fls){
      if(TextUtil.isSame(flField.trim(), field)) return true;
    }
    return false;
  }
  }


  @Override
  public void init(FilterConfig config) throws ServletException {
    // handlerPatterns and rewriteStarParams stay null when their init parameters are absent.
    String patternStr = config.getInitParameter("handlerPatterns");
    if(patternStr != null) {
      String[] patternArray = patternStr.split(",");
      handlerPatterns = new ArrayList<Pattern>();
      for(String pattern: patternArray) {
        handlerPatterns.add(Pattern.compile(pattern));
      }
    }
    mltHandler = config.getInitParameter("mltHandler");
    String rewriteStarParamStr = config.getInitParameter("rewriteStarParams");
    if(rewriteStarParamStr != null) {
      rewriteStarParams = new HashSet(Arrays.asList(rewriteStarParamStr.split(",")));
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest) request;
    final String path = req.getServletPath();

    //in our case, the servlet url has path separated strings as part
    String[] parts = path.split(URL_SEP);
    int last = parts.length - 1;

    // A path with no "/" separating segments is passed through untouched.
    if (last <= 0) {// wrong url
      chain.doFilter(request, response);
      return;
    }
    String handler = parts[last];

    //check if it is a mlt request
    boolean isMLT = mltHandler.equals(handler);
    // CP path: the collection is at index 1, the tenant at 2 and the handler at 3. The loop body
    // runs for a handler that matches a pattern, or for an MLT request on a non-shard collection.
    // It returns on the first pattern that qualifies.
    if (parts.length == LEN+1) {

      Matcher shardMatcher = shardMLTPattern.matcher(parts[last-2]);
      for(Pattern pattern: handlerPatterns) {
        Matcher matcher = pattern.matcher(handler);
        if (!matcher.matches() && (!isMLT || shardMatcher.matches())) {// not handled by this filter
          continue;
        }
        // a bare mlt request that was not redirected yet is fetched from a replica and its result written back
        if (isMLT && !shardMatcher.matches()) {
          // The redirect marker tells the two passes apart. Without it, the request is sent to a
          // replica. With it, the request is the replica-side copy and falls through to the
          // rewrite below.
          String needRedirect = req.getParameter(MLT_REDIRECT_PARA);
          if (needRedirect == null) {
            try {
              // check if the config sync job is start
              ConfigSyncJob synJob = ConfigSyncJob.getInstance();
              if (!synJob.isStarted()) {
                synJob.start(req);
              }
              // The replica's status, content type and body are sent to the client, and the filter
              // chain is not continued. Any exception becomes a 500 response whose body is the
              // exception message.
              String newMltRequestUrl = getRedirectMltUrl(req, parts, handler);
              log.debug("mlt redirect url is: "+ newMltRequestUrl);
              CloseableHttpResponse mltResponse = null;
              try {
                CloseableHttpClient client = HttpClientFactory.getHttpClient();
                HttpGet getReq = new HttpGet(newMltRequestUrl);
                getReq.setConfig(HttpClientFactory.getDefaultRequestConfig());
                mltResponse = client.execute(getReq);

                writeResponseByStream(response, mltResponse);
              } finally {
                if (mltResponse != null) {
                  mltResponse.close();
                }
              }
            } catch (Exception ex) {
              log.error("exception happened: " + ex.getMessage());
              ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
              response.getWriter().print(ex.getMessage());
            }

            return;
          }
        }

        HttpServletRequest wrappedReq = new RewriteRequestWrapper((HttpServletRequest) request, isMLT, true);
        if (log.isDebugEnabled()) {
          log.debug("Request URL has been rewritten to: " + wrappedReq.getServletPath() + "?" + wrappedReq.getQueryString());
        }
        chain.doFilter(wrappedReq, response);
        return;
      }
    } else if (parts.length == LEN && !replicaPattern.matcher(parts[last-1]).matches()) {

      for(Pattern pattern: handlerPatterns) {
        Matcher matcher = pattern.matcher(handler);
        if (!matcher.matches() && !isMLT) {// not handled by this filter
          continue;
        }
        HttpServletRequest wrappedReq = new RewriteRequestWrapper((HttpServletRequest) request, isMLT, false);
        if (log.isDebugEnabled()) {
          log.debug("Request URL has been rewritten to: " + wrappedReq.getServletPath() + "?" + wrappedReq.getQueryString());
        }
        chain.doFilter(wrappedReq, response);
        return;
      }
    }

    // Requests that fit neither shape, or that no handler pattern accepts, continue unchanged.
    chain.doFilter(request, response);
  }

  /**
   * Copies the replica's Content-Type and status before writing any body, then copies the entity
   * in 1024-byte chunks until end of stream.
   */
  private void writeResponseByStream(ServletResponse response, CloseableHttpResponse mltResponse) throws IOException {
    response.setContentType(mltResponse.getFirstHeader("Content-Type").getValue());
    int statusCode = mltResponse.getStatusLine().getStatusCode();
    ((HttpServletResponse) response).setStatus(statusCode);
    ServletOutputStream outputStream = response.getOutputStream();
    InputStream inputStream = mltResponse.getEntity().getContent();
    byte[] buff = new byte[1024];
    int len;
    while ((len = inputStream.read(buff)) != -1) {
      outputStream.write(buff, 0, len);
    }
  }

  /**
   * Example: base + "/coll/acme/mlt?" + original query + "&mlt.from.redirect=true". The base URL
   * is a replica chosen at random by ConfigSyncJob for that collection and tenant.
   */
  private String getRedirectMltUrl(HttpServletRequest req, String[] parts, String handler) {
    StringBuilder builder = new StringBuilder();
    builder.append(ConfigSyncJob.getInstance().getReplicasBaseUrlByRandom(parts[1],parts[2])).
        append(URL_SEP).append(parts[1]).append(URL_SEP)
        .append(parts[2]).append(URL_SEP)
        .append(handler).append("?").append(req.getQueryString())
        .append(PARAM_SEP).append(MLT_REDIRECT_PARA).append("=true");

    return builder.toString();
  }

  @Override
  public void destroy() {
    if(handlerPatterns != null) {
      handlerPatterns.clear();
    }
  }
}
