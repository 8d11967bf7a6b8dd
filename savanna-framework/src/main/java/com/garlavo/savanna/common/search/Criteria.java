package com.garlavo.savanna.common.search;

import java.io.Serializable;

/**
 * Search criteria: the query statement, the query type (handler), the fields
 * to return and the sort order, e.g. "id asc,createTime desc".
 */
public class Criteria implements Serializable {

	private static final long serialVersionUID = 4937518736421207851L;

	private String criteria;
	private String type;
	/**
	 * Null means the service's default fields.
	 */
	private String[] fields;
	private String sort;

	/**
	 * Only the statement is required. Type, fields and sort stay null until set.
	 */
	public Criteria(String criteria) {
		this.criteria = criteria;
	}

	/**
	 * The query statement
	 */
	public String getCriteria() {
		return criteria;
	}

	/**
	 * The query type, null for the default one
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The fields to return, null for the default ones
	 */
	public String[] getFields() {
		return fields;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	/**
	 * The sort order: fields separated by commas, each followed by asc or desc
	 */
	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}
}
