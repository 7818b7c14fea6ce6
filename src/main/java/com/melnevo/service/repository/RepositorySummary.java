package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** Represents a summary of all repository changes in a project. */
public class RepositorySummary implements Serializable {
	/**
	 * Fixed version so that serialized summaries stay compatible while the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	/** Property name for the {@link RepositorySummary#firstCommit} property. */
	protected static final String FIRST_COMMIT_PROPERTY = "firstCommit";

	/** Property name for the {@link RepositorySummary#mostRecentCommit} property. */
	protected static final String MOST_RECENT_COMMIT_PROPERTY = "mostRecentCommit";

	/** The timestamp of the oldest commit in the repository change index. */
	@JsonProperty
	private final long firstCommit;

	/** The timestamp of the most recent commit in the repository change index. */
	@JsonProperty
	private final long mostRecentCommit;

	/**
	 * Creates a new repository summary with the given values.
	 *
	 * @param firstCommit      timestamp of the oldest commit in the repository change index
	 * @param mostRecentCommit timestamp of the newest commit in the repository change index
	 */
	@JsonCreator
	public RepositorySummary(@JsonProperty long firstCommit,
			@JsonProperty long mostRecentCommit) {
		// Both values are plain longs, so a missing JSON property becomes 0 rather than null.
		this.firstCommit = firstCommit;
		this.mostRecentCommit = mostRecentCommit;
	}

	/** Returns the timestamp of the oldest commit in the repository change index. */
	public long getFirstCommit() {
		return firstCommit;
	}

	/** Returns the timestamp of the newest commit in the repository change index. */
	public long getMostRecentCommit() {
		return mostRecentCommit;
	}
}
