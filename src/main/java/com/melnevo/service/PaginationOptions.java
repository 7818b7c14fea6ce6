package com.melnevo.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Options for pagination via start index and maximum number of results to return.
 */
public class PaginationOptions {

	@Parameter(description = "The index of the first entry to return starting at 0")
	@QueryParam("start")
	private int startIndex;

	@Parameter(description = "Maximum number of entries to return. "
			+ "If set to 0 all entries will be omitted and only relevant metadata is returned. "
			+ "If set to a negative value, all relevant entries are returned.")
	@QueryParam("max")
	@DefaultValue("300")
	private int maxResults;

	public PaginationOptions() {
		// Without arguments the options mean "from the start, everything", unlike the query
		// default of 300.
		this(0, -1);
	}

	@JsonCreator
	public PaginationOptions(@JsonProperty("start") int startIndex, @JsonProperty("max") int maxResults) {
		this.startIndex = startIndex;
		this.maxResults = maxResults;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getMaxResults() {
		return maxResults;
	}

	/** Applies the filter specified by start index and max results to the provided list. */
	public <T> List<T> applyFilter(List<T> results) {
		// A start at or past the end gives an empty page, never an out-of-range sublist.
		int start = Math.max(0, startIndex);
		if (start >= results.size()) {
			return Collections.emptyList();
		}
		// A negative maximum is overwritten in the field with the list size, so later getters and
		// paginate report that size instead of the negative value.
		if (maxResults < 0) {
			maxResults = results.size();
		}
		// The end is clamped to the size; start 10, max 5 on 12 entries gives entries 10 and 11. A
		// very large max is clamped before it is added, so the sum cannot overflow.
		return results.subList(start, start + Math.min(maxResults, results.size() - start));
	}

	/**
	 * Applies the filter specified by startIndex and maxResults to the given list and builds a {@link Paginated}
	 * object.
	 */
	public <T> Paginated<T> paginate(List<T> full) {
		List<T> page = applyFilter(full);
		// The page is filtered first so the reported maxResults reflects any replacement made by
		// applyFilter.
		return new Paginated<>(page, full.size(), startIndex, maxResults);
	}

	public <T, P, E> P paginate(List<T> full, Function<Paginated<T>, P> pageFactory) {
		Paginated<T> paginated = paginate(full);
		return pageFactory.apply(paginated);
	}

	@ExportToTypeScript
	public static class Paginated<T> {

		@JsonProperty
		private final List<T> entries;
		@JsonProperty
		private final int totalCount;
		@JsonProperty
		private final int startIndex;
		@JsonProperty
		private final int maxResults;

		public Paginated(List<T> entries, int totalCount, int startIndex, int maxResults) {
			this.entries = entries;
			this.totalCount = totalCount;
			this.startIndex = startIndex;
			this.maxResults = maxResults;
		}

		public List<T> getEntries() {
			return entries;
		}

		public int getTotalCount() {
			return totalCount;
		}

		public int getStartIndex() {
			return startIndex;
		}

		public int getMaxResults() {
			return maxResults;
		}
	}

}
