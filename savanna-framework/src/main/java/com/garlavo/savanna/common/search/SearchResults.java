package com.garlavo.savanna.common.search;

import com.garlavo.savanna.common.io.RecordCount;
import com.garlavo.savanna.common.io.RecordSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result set from {@link SearchService#search} methods
 * 
 *
 * @param <E> the type of objects in the result list.
 */
public class SearchResults<E> extends RecordSet implements Serializable {

	private static final long serialVersionUID = -3524403977725941196L;

	public SearchResults() {
		super();
	}

	public SearchResults(long start, long max, long total, E[] values) {
		super(start, max, total, values);
	}

	public SearchResults(RecordCount rc, E[] values) {
		super(rc, values);
	}
	
	/**
	 * Return the records cast to the element type.
	 */
	@SuppressWarnings("unchecked")
	public E[] getValues() {
		// The cast is unchecked, so a mismatched element type fails only where callers use the
		// array.
		return (E[]) super.getValues();
	}
	
	/**
	 * Return the list of records.
	 */
	public E[] getValues(E[] e) {
		List<E> retVal = new ArrayList<E>(); 
		Object[] values = super.getValues();
		for(int i=0; i<values.length; i++) {
			retVal.add((E)values[i]);
		}
		// Copies into e when it is large enough, otherwise into a new array of e's runtime type,
		// so callers get a real typed array.
		return retVal.toArray(e);
	}
	
	/**
	 * Inherits from getValues()[0].
	 */
	@SuppressWarnings("unchecked")
	public E getFirstValue() {
		return (E) super.getFirstValue();
	}
	
}
