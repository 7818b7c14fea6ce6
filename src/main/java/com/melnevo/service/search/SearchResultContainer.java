package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.search.result.SearchResult;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Container for serializing search results. */
public class SearchResultContainer {
	/** Currently displayed page */
	@JsonProperty
	int currentPage;

	/** Number of all pages */
	@JsonProperty
	int maxPage;

	/** The search results, resulting from conducting a code search. */
	@JsonProperty
	List<SearchResult> results;

	/** The number of search results. */
	@JsonProperty
	int numberOfHits;

	/** Treemap for the code results. */
	@JsonProperty
	@Nullable
	FilteredTreeMapWrapper codeResultsTreemapWrapper;

	/**
	 * Jackson builds instances from JSON through this constructor, matching the fields by name.
	 */
	@JsonCreator
	public SearchResultContainer(@JsonProperty List<SearchResult> results,
			@JsonProperty @Nullable FilteredTreeMapWrapper codeResultsTreemapWrapper,
			@JsonProperty int numberOfHits,
			@JsonProperty int currentPage,
			@JsonProperty int maxPage) {
		// The list is stored as given, so later changes by the caller show up in the container.
		this.results = results;
		this.numberOfHits = numberOfHits;
		this.currentPage = currentPage;
		this.maxPage = maxPage;
		// Null is allowed here, meaning no treemap is present.
		this.codeResultsTreemapWrapper = codeResultsTreemapWrapper;
	}

	/**
	 * Flat list of search results (depending on requested
	 * {@link com.melnevo.service.search.SearchQuery.EQueryType}).
	 */
	public List<SearchResult> getResults() {
		return results;
	}

	/** Currently displayed page */
	public int getCurrentPage() {
		return currentPage;
	}

	/** Number of all pages */
	public int getMaxPage() {
		return maxPage;
	}
}
