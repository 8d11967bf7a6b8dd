/*
 * Wraps a SolrJ query response as the framework's SearchResults. The constructor copies the
 * requested start and max and the server's hit count. It then fills the values in one of three
 * ways, chosen by the requested class: raw documents when no class is given, one map per document
 * for Map types, or beans bound by SolrJ otherwise. It keeps the response so getResponse can
 * return it.
 */
package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.io.RecordCount;
import com.garlavo.savanna.common.search.SearchResults;
import com.garlavo.savanna.common.util.ArrayUtil;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrSearchResults<E> extends SearchResults<E> {

	private static final long serialVersionUID = -2603073931846976218L;

	private QueryResponse response;
	
	public SolrSearchResults(long start, long max, QueryResponse response, Class<E> clazz) {
		setStartCount(start);
		setMaxCount(max);
		// The total is numFound, which counts every match and not just the returned page: start 0,
		// max 10 and 250 hits give a total of 250 with at most 10 values.
		setTotalCount(response.getResults().getNumFound());
		if (clazz == null) {
			setValues(response.getResults().toArray());
		} else {
			if (Map.class.isAssignableFrom(clazz)) {
				setValues((E[])toMaps(response.getResults()));
			} else {
				setValues(ArrayUtil.toArray(clazz, response.getBeans(clazz)));
			}
		}
		this.response = response;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object>[] toMaps(SolrDocumentList results) {
		Map<String, Object>[] maps = (Map<String, Object>[])Array.newInstance(Map.class, results.size());
		int i = 0;
		for (SolrDocument doc: results) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry: doc) {
				Object value = entry.getValue();
				if (value instanceof Collection<?>) {
					map.put(entry.getKey(), ((Collection<?>)value).toArray());
				} else {
					map.put(entry.getKey(), value);
				}
			}
			maps[i++] = map;
		}
		return maps;
	}

	public SolrSearchResults(long startCount, long maxCount, long totalCount, E[] values) {
		super(startCount, maxCount, totalCount, values);
	}

	public SolrSearchResults(RecordCount recordCount, E[] values) {
		super(recordCount, values);
	}

	/**
	 * 查询响应
	 */
	public QueryResponse getResponse() {
		return response;
	}
}
