/*
 * Takes a set of search results and returns the set to use.
 */
package com.garlavo.savanna.common.search;

public interface ResultHandler<T> {

	SearchResults<T> handle(SearchResults<T> resultSet);

}
