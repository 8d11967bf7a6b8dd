/*
 * Declares the operations of a search backend. It covers queries by statement or Criteria with
 * start and max paging, where one overload also takes a ResultHandler. It also covers fetching one
 * item by primary key, optionally limited to some fields, and storing or deleting items with an
 * optional commit flag or a separate commit call. Data import takes a group and a start date with
 * extra flags, and optimize returns a count.
 */
package com.garlavo.savanna.common.search;

import java.io.Serializable;
import java.util.Date;

public interface SearchService {

	// Getter and setter
	String getServiceUrl();
	void setServiceUrl(String serviceUrl);

	// Search
	<T> SearchResults<T> search(Class<T> clazz, String statement);

	<T> SearchResults<T> search(Class<T> clazz, String statement, int start, int max);

	<T> SearchResults<T> search(Class<T> clazz, Criteria crit, int start, int max);

	<T> SearchResults<T> search(Class<T> clazz, String statement, ResultHandler<T> handler, int start, int max);

	// Item
	<T> T getItem(Class<T> clazz, Serializable primaryKey);

	<T> T getItem(Class<T> clazz, Serializable primaryKey, String[] fields);

	boolean putItem(Object item);

	boolean putItem(Object item, boolean commit);

	void commit();

	boolean deleteItem(Serializable primaryKey);
	
	boolean deleteItem(Serializable primaryKey, boolean commit);

	// Data import
	int importData(Integer groupId, Date dateFrom);

	int importData(Integer groupId, Date dateFrom, boolean fullImport);

	int importData(Integer groupId, Date dateFrom, boolean fullImport, boolean returnImmediately);

	boolean isFullImported();

	// Optimize
	long optimize();

}
