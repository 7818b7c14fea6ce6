package com.melnevo.index.findings.calculation;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * Pagination of a findings list by start index and maximum number of findings. After
 * {@link #selectFindingsRange(List)} the start index of the next page is known.
 */
public class FindingsPaginationOptions {

	@QueryParam("start")
	@DefaultValue("0")
	@Parameter(description = "The index of the first finding to return, starting at 0.")
	private int startIndex;

	@QueryParam("max")
	@DefaultValue("-1")
	@Parameter(description = "The maximum number of findings to return. If negative, all findings are returned.")
	private int maxResults;

	/** The start index of the next page, known after selecting a range; {@code null} if there is none. */
	private @Nullable Integer nextStartIndex;

	/** Constructor for all findings. */
	public FindingsPaginationOptions() {
		this(0, -1);
	}

	/** Constructor. */
	public FindingsPaginationOptions(int startIndex, int maxResults) {
		this.startIndex = startIndex;
		this.maxResults = maxResults;
	}

	/** Returns options that select all findings. */
	public static FindingsPaginationOptions all() {
		return new FindingsPaginationOptions();
	}

	/** Returns the findings of the page and records whether there is a next page. */
	public <T> List<T> selectFindingsRange(List<T> findings) {
		int start = Math.max(0, startIndex);
		if (start >= findings.size()) {
			nextStartIndex = null;
			return Collections.emptyList();
		}
		int end = findings.size();
		if (maxResults >= 0) {
			end = (int) Math.min(end, (long) start + maxResults);
		}
		nextStartIndex = end < findings.size() ? end : null;
		return findings.subList(start, end);
	}

	/** Returns the start index of the next page, or {@code null} if the last selected page was the last one. */
	public @Nullable Integer getNextStartIndex() {
		return nextStartIndex;
	}

	/** Returns the start index. */
	public int getStartIndex() {
		return startIndex;
	}

	/** Returns the maximum number of findings (negative for all). */
	public int getMaxResults() {
		return maxResults;
	}
}
