/*
 * Implements the framework's search service on top of a Solr server. beanInitialize either builds
 * an HTTP SolrJ client from the configured URL or takes an injected server and reads its URL from
 * it. Searches turn a Criteria into query parameters through fromCriteria and wrap the reply in
 * SolrSearchResults. Writes add documents, maps, beans or posted files and can commit afterwards.
 * File posting and data import skip SolrJ and call the URL directly with HttpClient, so they need
 * solrServerUrl rather than solrServer. Queries, writes, commits and optimize go through
 * checkState, which fails unless initialization produced a server.
 */
package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.search.Criteria;
import com.garlavo.savanna.common.search.ResultHandler;
import com.garlavo.savanna.common.search.SearchResults;
import com.garlavo.savanna.common.search.SearchService;
import com.garlavo.savanna.common.search.SearchServiceException;
import com.garlavo.savanna.common.util.BeanUtil;
import com.garlavo.savanna.common.util.HttpClient;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;

public class SolrSearchService implements SearchService, BeanInitializable {

	private static Logger log = Logger.getInstance(SolrSearchService.class);
	
	private String solrServerUrl;
	private SolrServer solrServer;
	/**
	 * Used as the commit flag by the one-argument putItem and deleteItem; true means each of those
	 * writes is followed by a commit.
	 */
	private boolean autoCommit = true;
	/**
	 * Applies both to the SolrJ client built in beanInitialize and to the direct HTTP connections
	 * used for posting and import.
	 */
	private int connectTimeout = 1000;// 1s
	/**
	 * postFile waits five times this value, so the default of 1000 ms becomes 5000 ms there.
	 */
	private int readTimeout = 1000;// 1s
	/**
	 * Merged into the dataimport request after the command is set, so a "command" key in this map
	 * replaces the full-import or delta-import value.
	 */
	private Map<String, String> dataImportProperties;
	
	
	/**
	 * 设置Solr服务URL，例如http://host:port/solr
	 */
	public void setSolrServerUrl(String solrServerUrl) {
		this.solrServerUrl = solrServerUrl;
	}
	
	/**
	 * 设置Solr服务连接超时时间，单位：毫秒
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * 设置Solr服务连接读取超时时间，单位：毫秒
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	/**
	 * 设置Solr服务对象
	 */
	public void setSolrServer(SolrServer solrServer) {
		this.solrServer = solrServer;
	}
	
	/**
	 * 是否自动提交solr服务
	 */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	
	/**
	 * 设置solr数据导入参数
	 */
	public void setDataImportProperties(Map<String, String> dataImportProperties) {
		this.dataImportProperties = dataImportProperties;
	}
	
	/**
	 * 初始化
	 */
	@SuppressWarnings("deprecation")
	public void beanInitialize() throws Throwable {
		// There are three cases. With no server and no URL, nothing is built, and checkState will
		// later throw. With only a URL, a client is built; a failure during construction is only
		// logged and leaves solrServer null. With an injected CommonsHttpSolrServer, its base URL
		// is copied so that file posting and import also work.
		if (solrServer == null) {
			if (TextUtil.isEmpty(solrServerUrl)) {
				log.debug("Neither solrServerUrl nor solrServer exists, not initialized");
				return;
			} else {
				try {
					log.info("Initialize solr server: " + solrServerUrl);
					CommonsHttpSolrServer server = new CommonsHttpSolrServer(solrServerUrl);
					server.setSoTimeout(readTimeout);
					server.setConnectionTimeout(connectTimeout);
					// Allows at most 100 pooled connections per host and in total, one retry, and
					// no followed redirects.
					server.setDefaultMaxConnectionsPerHost(100);
					server.setMaxTotalConnections(100);
					server.setFollowRedirects(false);
					server.setAllowCompression(true);
					server.setMaxRetries(1);
					server.setParser(new XMLResponseParser());
					solrServer = server;
				} catch (Exception e) {
					log.error("Failed to initialize solr: " + e);
				}
			}
			
		} else if (solrServer instanceof CommonsHttpSolrServer) {
			solrServerUrl = ((CommonsHttpSolrServer)solrServer).getBaseURL();
		}
		
		// format solr baser url
		if (solrServerUrl != null && solrServerUrl.endsWith("/")) {
			solrServerUrl = solrServerUrl.substring(0, solrServerUrl.length() - 1); 
		}
	}
	
	/**
	 * 检查是否有正常的Solr服务来执行查询
	 */
	protected void checkState() {
		if (solrServer == null) {
			throw new IllegalStateException("Solr service is not initialized with server url");
		}
	}
	

	/**
	 * 设置服务URL
	 */
	public void setServiceUrl(String serviceUrl) {
		// The server is cleared so beanInitialize builds a new one from the new URL instead of
		// keeping the old one.
		setSolrServerUrl(serviceUrl);
		setSolrServer(null);
		try {
			this.beanInitialize();
		} catch (Throwable e) {
			throw new NestedRuntimeException("Failed to refresh solr server", e);
		}
	}
	
	/**
	 * 获取服务URL
	 */
	public String getServiceUrl() {
		return solrServerUrl;
	}
	
	/**
	 * 搜索所有
	 */
	public <T> SearchResults<T> search(Class<T> clazz, String criteria) {
		// Asks for every match by passing start 0 and Integer.MAX_VALUE as the row count.
		return search(clazz, criteria, 0, Integer.MAX_VALUE);
	}
	
	/**
	 * 简单搜索
	 */
	@SuppressWarnings("unchecked")
	public <T> SearchResults<T> search(Class<T> clazz, String criteria, int start, int max) {
		return search(clazz, new Criteria(criteria), start, max);
	}
	
	/**
	 * 完整搜索
	 */
	@SuppressWarnings("unchecked")
	public <T> SearchResults<T> search(Class<T> clazz, Criteria criteria, int start, int max) {
		checkState();
		try {
			// 生成查询参数
			if (criteria.getFields() == null && clazz != null) {
				List<String> fields = SolrUtil.getSearchFields(clazz);
				if (!fields.isEmpty()) {
					criteria.setFields(fields.toArray(new String[]{}));
				}
			}
			SolrParams params = fromCriteria(criteria, start, max);
			QueryResponse resp = solrServer.query(params);
			if (log.isDebugEnabled()) {
				log.debug("Search response: " + resp.getDebugMap());
			}
			// Only SolrServerException is wrapped into SearchServiceException; other runtime
			// exceptions from the query reach the caller unchanged.
			return new SolrSearchResults<T>(start, max, resp, clazz);
		} catch (SolrServerException e) {
			log.error(e);
			throw new SearchServiceException(e);
		}
	}
	
	/**
	 * 完整搜索
	 */
	public <T> SearchResults<T> search(Class<T> clazz, String criteria, ResultHandler<T> handler, int start, int max) {
		SearchResults<T> results = search(clazz, new Criteria(criteria), start, max);
		// With no handler the results are returned unchanged; otherwise whatever the handler
		// returns takes their place.
		if (handler == null) {
			return results;
		} else {
			return handler.handle(results);
		}
	}
	
	/**
	 * 将Criteria转换为Solr查询参数对象
	 */
	protected SolrParams fromCriteria(Criteria criteria, int start, int max) {
		// The criteria string becomes the main query, and a non-null type selects the request
		// handler.
		SolrQuery q = new SolrQuery(criteria.getCriteria());
		String qt = criteria.getType();
		if (qt != null) {
			q.setQueryType(qt);
		}
		if (criteria.getFields() != null) {
			q.setFields(criteria.getFields());
		}
		
		// 处理排序，每个字段以逗号分割，如：id asc，createTime desc
		if (!TextUtil.isEmpty(criteria.getSort())) {
			// For "id asc, createTime desc" this adds id ascending and createTime descending. A
			// lone name such as "id" sorts ascending. A second word sorts ascending only if it is
			// "asc" in any case; any other word means descending, and words after the second are
			// ignored.
			String[] sorts = TextUtil.split(criteria.getSort(), ",");
			for (int i = 0; i < sorts.length; i++) {
				String sort = sorts[i].trim();
				if (!TextUtil.isEmpty(sort)) {
					String[] parts = TextUtil.split(sort, " ");
					if (parts.length == 1) {
						q.addSortField(sort, SolrQuery.ORDER.asc);
					} else {
						q.addSortField(parts[0], "asc".equalsIgnoreCase(parts[1])? SolrQuery.ORDER.asc: SolrQuery.ORDER.desc);
					}
				}
			}
		}
		// Start and row count are passed through without checks.
		q.setStart(new Integer(start));
		q.setRows(new Integer(max));
		if (log.isDebugEnabled()) {
			log.debug("Search params: " + BeanUtil.toString(q));
		}
		return q;
	}
	
	/**
	 * 查询数据项
	 */
	@SuppressWarnings("unchecked")
	public <T> T getItem(Class<T> clazz, Serializable id) {
		// The id's toString is placed into an "id:" query and a single row is requested;
		// getFirstValue yields the first match.
		Criteria criteria = new Criteria("id:" + id.toString());
		SearchResults<T> results = search(clazz, criteria, 0, 1);
		return results.getFirstValue();
	}
	
	/**
	 * 查询数据指定字段
	 */
	@SuppressWarnings("unchecked")
	public <T> T getItem(Class<T> clazz, Serializable id, String[] fields) {
		Criteria criteria = new Criteria("id:" + id.toString());
		// Setting the fields here means search skips its automatic field list taken from the bean
		// class.
		criteria.setFields(fields);
		SearchResults<T> results = search(clazz, criteria, 0, 1);
		return results.getFirstValue();
	}
	
	/**
	 * 将数据项保存到搜索服务
	 */
	public boolean putItem(Object item) {
		return putItem(item, autoCommit);
	}
	
	/**
	 * 将数据保存到搜索引擎
	 */
	@SuppressWarnings("unchecked")
	public boolean putItem(Object item, boolean commit) {
		checkState();
		try {
			if (item instanceof File) {
				return postFile((File)item, commit);
			}
			
			UpdateResponse resp;
			if (item instanceof SolrInputDocument) {
				resp = solrServer.add((SolrInputDocument)item);
			} else if (item instanceof Map) {
				resp = solrServer.add(toDoc((Map<String, Object>)item));
			} else {
				resp = solrServer.addBean(item);
			}
			if (log.isDebugEnabled()) {
				log.debug("Update response: " + BeanUtil.toString(resp));
			}
			if (commit) {
				commit();
			}
			return true;
		} catch (SearchServiceException sse) {
			throw sse;
		} catch (Exception e) {
			throw new SearchServiceException("Failed to put item to solr: " + item, e);
		}
	}
	
	/**
	 * Collection and array values become multi-valued fields, with addField called once per
	 * element; other values use setField. For example, {"tags": ["a", "b"], "id": 7} gives tags
	 * two values and id one. An empty collection adds no field at all.
	 */
	private SolrInputDocument toDoc(Map<String, Object> map) {
		SolrInputDocument doc = new SolrInputDocument();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Collection) {
				for (Object val: (Collection<?>)value) {
					doc.addField(key, val);
				}
			} else if (value instanceof Object[]) {
				for (Object val: (Object[])value) {
					doc.addField(key, val);
				}
			} else {
				doc.setField(key, value);
			}
		}
		//TODO All boosts default to 1.0
		doc.setDocumentBoost(1.0f);
		return doc;
	}
	
	/**
	 * 提交
	 */
	public void commit() {
		checkState();
		try {
			UpdateResponse resp = solrServer.commit();
			if (log.isDebugEnabled()) {
				log.debug("Commit response: " + BeanUtil.toString(resp));
			}
		} catch (Exception e) {
			throw new SearchServiceException("Failed to commit", e);
		}
	}
	
	/**
	 * 使用HTTP POST方式发送文件
	 * @param doc
	 * @param commit 是否在文件发送完成后立即执行Solr commit
	 * @return
	 * @throws IOException
	 */
	protected boolean postFile(File doc, boolean commit) throws IOException {
		// Needs the URL and not only the SolrJ server, because the file body is posted directly.
		if (TextUtil.isEmpty(solrServerUrl)) {
			throw new SearchServiceException("Can't find solr server url to post files", null);
		}
		
		HttpClient client = getPostClient(doc);
		Map<String, Object> args = null;
		if (commit) {
			args = new HashMap<String, Object>();
			// Sends commit=true with the upload so the server commits once it has processed the
			// file.
			args.put("commit", "true");
		}
		URLConnection conn = client.openConnection(args);
		try {
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout * 5);// TODO 文件提交时为实际读取超时的5倍
			
			FileInputStream is = new FileInputStream(doc);
			OutputStream os = conn.getOutputStream();
			int read = 0;
			try {
				byte buf[] = new byte[1024];
				// Copies the file in 1 KB chunks into the request body; the finally block closes
				// both streams even when a write fails.
				while ((read = is.read(buf)) >= 0)
					os.write(buf, 0, read);
				os.flush();
			} finally {
				is.close();
				os.close();
			}
			
			// On a bad status the body is logged at debug level and an exception is thrown; the
			// outer finally closes the connection on every path.
			int code = client.getResponseCode(conn);
			if (client.isBadResponse(conn)) {
				if (log.isDebugEnabled()) {
					log.debug("Response body: " + client.getResponseBody(conn));
				}
				throw new SearchServiceException("Failed to put item, response code=" + code, null);
			} else if (log.isDebugEnabled()) {
				log.debug("Succeed to put item, response:" + client.getResponseBody(conn));
			}
			return true;
		} finally {
			client.close(conn);
		}
	}
	
	/**
	 * 创建并初始化Solr文件提交客户端
	 */
	private HttpClient getPostClient(File doc) throws MalformedURLException {
		// The endpoint and content type depend on the file extension, matched only in all-lower or
		// all-upper case, so ".Xml" is rejected. For example, "items.json" posts to
		// "<url>/update/json" as application/json, and CSV files go to /update/csv as text/plain.
		HttpClient client = new HttpClient(new URL(solrServerUrl));
		client.setRequestMethod("POST");
		
		String name = doc.getName();
		String contentType;
		String path;
		if (name.endsWith(".xml") || name.endsWith(".XML")) {
			contentType = "application/xml";
			path = "/update";
		} else if (name.endsWith(".json") || name.endsWith(".JSON")) {
			contentType = "application/json";
			path = "/update/json";
		} else if (name.endsWith(".csv") || name.endsWith(".CSV")) {
			contentType = "text/plain";
			path = "/update/csv";
		} else {
			throw new IllegalArgumentException("Not supported solr doc type: " + name);
		}
		
		client.setContentType(contentType);
		client.setUrl(new URL(solrServerUrl + path));
		
		return client;
	}
	
	/**
	 * 删除数据
	 */
	public boolean deleteItem(Serializable id) {
		return deleteItem(id, autoCommit);
	}
	
	/**
	 * 删除索引数据项
	 * @param commit 删除后执行提交
	 * @return 执行结果
	 */
	public boolean deleteItem(Serializable id, boolean commit) {
		checkState();
		try {
			// Follows the same pattern as putItem: delete by the id's toString, commit if asked,
			// and wrap any failure except SearchServiceException.
			UpdateResponse resp = solrServer.deleteById(id.toString());
			if (log.isDebugEnabled()) {
				log.debug("Delete response: " + BeanUtil.toString(resp));
			}
			if (commit) {
				commit();
			}
			return true;
		} catch (SearchServiceException sse) {
			throw sse;
		} catch (Exception e) {
			throw new SearchServiceException("Failed to delete item by id: " + id, e);
		}
	}
	
	/**
	 * 做增量数据导入，等同于importData(groupId, dateFrom, false)
	 */
	public int importData(Integer groupId, Date dateFrom) {
		return importData(groupId, dateFrom, false);
	}

	/**
	 * 做全量或增量数据导入
	 */
	public int importData(Integer groupId, Date dateFrom, boolean fullImport) {
		return importData(groupId, dateFrom, fullImport, false);
	}
	
	/**
	 * 做全量或增量数据导入，returnImmediately为true时在新线程中执行
	 */
	public int importData(Integer groupId, Date dateFrom, final boolean fullImport,
		boolean returnImmediately) {
		// Needs the URL because the import is started over plain HTTP. Full imports are logged at
		// info level and delta imports at debug level.
		if (TextUtil.isEmpty(solrServerUrl)) {
			throw new SearchServiceException("Can't find solr server url to do import", null);
		}
		
		String traceInfo = "start import data...solr server url:" + solrServerUrl + " fullImport:" + fullImport;
		if (fullImport) {
			log.info(traceInfo);
		} else {
			log.debug(traceInfo);
		}
		// When running in a new thread, errors from doImport are not passed back to the caller.
		if (returnImmediately) {
			new Thread(new Runnable() {
				public void run() {
					doImport(fullImport);					
				}
			}).start();
		} else {
			doImport(fullImport);
		}
		
		// Always returns 0; the number of imported rows is not reported.
		return 0;
	}
	
	protected void doImport(final boolean fullImport) {
		HttpClient client = null;
		URLConnection conn = null, statusConn = null;
		try {
			// Requests "<url>/dataimport" with command=full-import or command=delta-import,
			// followed by any configured properties.
			client = new HttpClient(new URL(solrServerUrl + "/dataimport"));
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("command", fullImport? "full-import": "delta-import");
			if (dataImportProperties != null) {
				args.putAll(dataImportProperties);
			}
			if (log.isDebugEnabled()) {
				log.debug("Doing data import, url:" + client.getUrl() + ", args:" + args);
			}
			conn = client.openConnection(args);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			//TODO send data import command
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);// 只读取导入处理结果
			
			int code = client.getResponseCode(conn);
			// A second request without arguments goes to the same dataimport URL, and its body is
			// parsed as SolrServerStatus. The method throws only when that status parses and
			// reports idle; a busy status, or a failed status check, means it returns normally.
			if (client.isBadResponse(conn)) {
				SolrServerStatus status = null;
				try{
					// check the server status to decide whether the bad response is a failure
					statusConn = client.openConnection();
					status = new SolrServerStatus(client.getResponseBody(statusConn));
					log.info("bad response. code:" + code + " solr server status:" + status);
				}
				catch(Exception e){
					log.error("fail to check solr server status:" + e.getMessage());
				}
				if(status != null && status.isIdle())
					throw new SearchServiceException("Failed to send data import command, response code=" + code, null);
			} else{
				if (log.isDebugEnabled()) {
					log.debug("Succeed to send data import command, response:" + client.getResponseBody(conn));
				}
				
				// The command connection is closed and nulled before the status request so the
				// finally block does not close it a second time.
				client.close(conn);
				conn = null;
				
				// print import status
				statusConn = client.openConnection();
				log.debug("Data import status: " + client.getResponseBody(statusConn));
			}
			
		} catch (SearchServiceException sse) {
			log.error(sse);
			throw sse;
		} catch (Exception e) {
			log.error(e);
			throw new SearchServiceException("Failed to do data import: " + e.getMessage(), e);
		} finally {
			// Closes whichever connections are still open, on success or failure.
			if (conn != null) {
				client.close(conn);
			}
			if (statusConn != null) {
				client.close(statusConn);
			}
		}
		
	}

	@Override
	public long optimize() {
		checkState();
		try {
			log.info("Optimize solr index for " + getServiceUrl());
			// Returns the elapsed time that the optimize response reports.
			UpdateResponse resp = solrServer.optimize();
			log.info("Optimize response: " + BeanUtil.toString(resp));
			return resp.getElapsedTime();
		} catch (Exception e) {
			throw new SearchServiceException("Failed to optimize", e);
		}
	}

	@Override
	public boolean isFullImported() {
		// Always reports true without asking the server.
		return true;
	}
}
