package com.melnevo.service.issues;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

/**
 * Options for pagination of the results if there are more results than what
 * should be displayed.
 */
public class PaginationOptions {
	@Parameter(description = "The index of the first entry to return starting at 0")
	@QueryParam("start")
	private int startIndex;

	@Parameter(description = "Maximum number of entries to return. If set to 0 all entries will be omitted and only relevant metadata is returned. "
			+ "If set to a negative value, all relevant entries are returned.")
	@QueryParam("max")
	@DefaultValue("300")
	private int maxResults;

	public int getStartIndex() {
		return startIndex;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public <T> List<T> applyFilter(List<T> results) {
		// subList needs that startIndex is not larger than the list's size otherwise
		// it throws an exception
		if (startIndex >= results.size()) {
			// An empty list is returned for a start index at or past the end, since subList would
			// throw there.
			return Collections.emptyList();
		}
		if (maxResults < 0) {
			// A negative maximum means all entries; this overwrites the field, so later
			// getMaxResults calls return the list size.
			maxResults = results.size();
		}
		int start = Math.max(0, startIndex);
		// Math.min caps the end index at the list size; a maximum of 0 yields an empty page.
		return results.subList(start, start + Math.min(maxResults, results.size() - start));
	}

}
