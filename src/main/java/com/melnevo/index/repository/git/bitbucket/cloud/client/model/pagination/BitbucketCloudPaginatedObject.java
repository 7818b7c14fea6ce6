/*
 * Generic holder for one page of results: the counts, the next and previous page references, and
 * the page's items. The items' element type comes from the type argument supplied when the JSON is
 * read.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Raw wrapper object for any API call to the Bitbucket REST APIs that has a paginated result.
 */
public class BitbucketCloudPaginatedObject<BaseObject> {

	/**
	 * Primitive ints stay 0 when the JSON omits them.
	 */
	@JsonProperty
	private int size;

	@JsonProperty
	private int page;

	@JsonProperty
	private int pagelen;

	@JsonProperty
	private String next;

	@JsonProperty
	private String previous;

	@JsonProperty
	private List<BaseObject> values;

	public int getSize() {
		return size;
	}

	public int getPage() {
		return page;
	}

	public int getPagelen() {
		return pagelen;
	}

	/**
	 * Null when the JSON has no next value or holds null for it.
	 */
	@Nullable
	public String getNext() {
		return next;
	}

	@Nullable
	public String getPrevious() {
		return previous;
	}

	public List<BaseObject> getValues() {
		return values;
	}

	public void setValues(List<BaseObject> values) {
		this.values = values;
	}
}
