/*
 * Scheduled job that calls optimize on its search service at each run; setSearchService must be
 * called before run.
 */
package com.garlavo.savanna.common.search;

import com.garlavo.savanna.scheduler.AutoSchedulableJob;

public class SearchOptimizeJob extends AutoSchedulableJob {

	private SearchService searchService;

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	@Override
	public void run() {
		this.searchService.optimize();
	}

}
