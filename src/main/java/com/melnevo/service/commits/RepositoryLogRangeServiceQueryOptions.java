/*
 * Carries the query parameters of a repository log range request: the JAX-RS runtime injects each
 * field from its named query parameter, and callers read them through the getters. An absent start
 * or end becomes -1, and an absent entry count becomes 10.
 */
package com.melnevo.service.commits;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

public class RepositoryLogRangeServiceQueryOptions {

	/**
	 * These names are public so that other code can refer to the same query parameter names that
	 * the annotations below use.
	 */
	public static final String START_PARAMETER_NAME = "start";
	public static final String END_PARAMETER_NAME = "end";
	public static final String INCLUDE_BOUNDS_PARAMETER_NAME = "include-bounds";

	/**
	 * When start is absent, the field holds -1, which cannot be told apart from an explicitly
	 * passed -1.
	 */
	@Parameter(description = "Start timestamp to return repository log entries after.")
	@QueryParam(START_PARAMETER_NAME)
	@DefaultValue("-1")
	private long startTimestampParameter;

	@Parameter(description = "End timestamp to return repository log entries before.")
	@QueryParam(END_PARAMETER_NAME)
	@DefaultValue("-1")
	private long endTimestampParameter;

	/**
	 * No default value is declared, so an absent parameter leaves this primitive false.
	 */
	@Parameter(description = "Whether or not commits for the timestamps from the start and/or end commit are included.")
	@QueryParam(INCLUDE_BOUNDS_PARAMETER_NAME)
	private boolean includeBounds;

	@Parameter(description = "The amount of repository logs returned when at least one of the commit parameters is omitted.")
	@QueryParam("entry-count")
	@DefaultValue("10")
	private int entryCount;

	/**
	 * If t is absent, this stays null.
	 */
	@Parameter(description = "Commit for which the data should be provided. Only log entries from commits merged into the given branch up to the given point will be considered when the start and end timestamps are evaluated.")
	@QueryParam("t")
	private UnresolvedCommitDescriptor commitParameter;

	@Parameter(description = "Controls whether only repository log entries are returned where the current user was the committer.")
	@QueryParam("privacy-aware")
	private boolean isPrivacyAware;

	public long getStartTimestampParameter() {
		return startTimestampParameter;
	}

	public long getEndTimestampParameter() {
		return endTimestampParameter;
	}

	public boolean isIncludeBounds() {
		return includeBounds;
	}

	public int getEntryCount() {
		return entryCount;
	}

	public UnresolvedCommitDescriptor getCommitParameter() {
		return commitParameter;
	}

	public boolean getIsPrivacyAware() {
		return isPrivacyAware;
	}
}
