/*
 * Wraps one page of a paged Bitbucket Server response as Jackson reads it. Callers take the items
 * from getValues and, while hasNextPage is true, request the next page starting at
 * getNextPageStart.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

/** REST API model for pagination result. */
public class BitbucketServerPagination<T> {

	@JsonProperty
	private long nextPageStart;

	@JsonProperty
	private boolean isLastPage;

	@JsonProperty
	private T[] values;

	protected BitbucketServerPagination(long nextPageStart, boolean isLastPage, T[] values) {
		this.nextPageStart = nextPageStart;
		this.isLastPage = isLastPage;
		this.values = values;
	}

	public List<T> getValues() {
		return Arrays.asList(values);
	}

	public void setValues(List<T> values) {
		// The new array takes the current array's component type, so values must already be set.
		this.values = values.toArray((T[]) Array.newInstance(
				this.values.getClass().getComponentType(), values.size()));
	}

	public boolean hasNextPage() {
		return !isLastPage;
	}

	public long getNextPageStart() {
		return nextPageStart;
	}
	
}
