/*
 * Holds the filter settings for reading log entries. When used as a request bean, JAX-RS fills
 * each private field from the query parameter of the same name and falls back to its @DefaultValue
 * when the parameter is missing. Jackson can read and write the same fields, and the getters
 * return them unchanged.
 */
package com.melnevo.service.framework.logging;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.core.logging.ELogLevel;

public class LogFilteringParameters {

	/**
	 * A missing parameter yields INFO.
	 */
	@JsonProperty
	@QueryParam("minLogLevel")
	@io.swagger.v3.oas.annotations.Parameter(description = "The minimum log level to retrieve log entries for. This includes all levels that are more severe than the given one.")
	@DefaultValue("INFO")
	private ELogLevel minLogLevel;

	@JsonProperty
	@QueryParam("maxResults")
	@io.swagger.v3.oas.annotations.Parameter(description = "The maximum number of log entries to return, or 0 to return all entries.")
	@DefaultValue("100")
	private int maxResults;
	@JsonProperty
	@QueryParam("startTimestamp")
	@io.swagger.v3.oas.annotations.Parameter(description = "The timestamp of the earliest log entry to include. If greater than endTimestamp, sort order is inverted.")
	private long startTimestamp;
	/**
	 * Annotation values must be compile-time constants, so the bound is written as a string
	 * concatenated with Long.MAX_VALUE. A missing parameter therefore gives the largest possible
	 * long, which leaves no upper bound.
	 */
	@JsonProperty
	@QueryParam("endTimestamp")
	@io.swagger.v3.oas.annotations.Parameter(description = "The timestamp of the latest log entry to include. If smaller than endTimestamp, sort order is inverted.")
	@DefaultValue("" + Long.MAX_VALUE)
	private long endTimestamp;

	/**
	 * Defaults to 0.
	 */
	@JsonProperty
	@QueryParam("oldestTimestamp")
	@io.swagger.v3.oas.annotations.Parameter(description = "The timestamp of the oldest log entry that will be displayed. This is necessary to determine display of collapsed log entries.")
	@DefaultValue("0")
	private long oldestTimestamp;

	/**
	 * Has no default, so it stays null when the query omits it.
	 */
	@JsonProperty
	@QueryParam("filterRegex")
	@io.swagger.v3.oas.annotations.Parameter(description = "Optional regular expression used for filtering log entries.")
	private String filterRegex;

	@JsonProperty
	@QueryParam("includeMatches")
	@io.swagger.v3.oas.annotations.Parameter(description = "Whether to include or exclude matches of the filterRegex.")
	@DefaultValue("true")
	private boolean includeMatches;

	@JsonProperty
	@QueryParam("searchDetailedLogs")
	@io.swagger.v3.oas.annotations.Parameter(description = "Whether to search detailed log messages (may be expensive)")
	@DefaultValue("false")
	private boolean searchDetailedLogs;

	@JsonProperty
	@QueryParam("collapseRepeatedEntries")
	@io.swagger.v3.oas.annotations.Parameter(description = "Whether to collapse repeated entries")
	@DefaultValue("false")
	private boolean collapseRepeatedEntries;

	/**
	 * Lets a framework create the object first and inject the fields afterwards; until then every
	 * field keeps its Java default.
	 */
	public LogFilteringParameters() {
	}

	/**
	 * Takes every setting explicitly; no defaults or validation are applied, and each value is
	 * stored as given.
	 */
	public LogFilteringParameters(ELogLevel minLogLevel, int maxResults, long startTimestamp, long endTimestamp,
							long oldestTimestamp,
							String filterRegex, boolean includeMatches, boolean searchDetailedLogs,
							boolean collapseRepeatedEntries) {
		this.minLogLevel = minLogLevel;
		this.maxResults = maxResults;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.oldestTimestamp = oldestTimestamp;
		this.filterRegex = filterRegex;
		this.includeMatches = includeMatches;
		this.searchDetailedLogs = searchDetailedLogs;
		this.collapseRepeatedEntries = collapseRepeatedEntries;

	}

	public ELogLevel getMinLogLevel() {
		return minLogLevel;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public long getOldestTimestamp() {
		return oldestTimestamp;
	}

	/**
	 * Returns null if the parameter was absent and no constructor value was supplied.
	 */
	public String getFilterRegex() {
		return filterRegex;
	}

	public boolean isIncludeMatches() {
		return includeMatches;
	}

	public boolean isSearchDetailedLogs() {
		return searchDetailedLogs;
	}

	public boolean isCollapseRepeatedEntries() {
		return collapseRepeatedEntries;
	}
}
