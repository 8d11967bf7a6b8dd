/*
 * Unchecked exception for a failed search that keeps its cause through NestedRuntimeException, so
 * callers need not declare it.
 */
package com.garlavo.savanna.common.search;

import com.garlavo.savanna.common.util.NestedRuntimeException;

/**
 * A search service failed.
 */
public class SearchServiceException extends NestedRuntimeException {

	private static final long serialVersionUID = -6180934361235297427L;

	public SearchServiceException(Throwable cause) {
		super(cause);
	}

	public SearchServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
