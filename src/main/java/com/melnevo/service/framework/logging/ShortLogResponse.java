package com.melnevo.service.framework.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.ShortLogEntryBase;

import java.util.List;

/**
 * DTO for logging entries.
 */
public class ShortLogResponse<SHORT_LOG extends ShortLogEntryBase> {

	/**
	 * Number of total matches for a query without paging. This can be {@code null} when the
	 * executed query is so big that counting the matches is not feasible in reasonable time.
	 */
	@JsonProperty
	private final Integer totalMatches;

	/** Whether old log entries were deleted. */
	@JsonProperty
	private final boolean oldLogsDeleted;

	/** List of all logging entries remaining after the filter was applied. */
	@JsonProperty
	private final List<SHORT_LOG> logEntries;

	/** Constructor used for JSON serialization. */
	@JsonCreator
	public ShortLogResponse(
			@JsonProperty Integer totalMatches,
			@JsonProperty List<SHORT_LOG> logEntries,
			@JsonProperty boolean oldLogsDeleted) {
		// A null totalMatches is passed through unchanged and means the count was not computed,
		// not that there were zero matches.
		this.totalMatches = totalMatches;
		this.oldLogsDeleted = oldLogsDeleted;
		this.logEntries = logEntries;
	}

	public Integer getTotalMatches() {
		return totalMatches;
	}

	public List<SHORT_LOG> getLogEntries() {
		return logEntries;
	}

}
