/*
 * Immutable, serializable pair of long values for the first and the most recent commit. Jackson
 * creates it through the annotated constructor. Subclasses pass both values up and reuse the
 * protected key constants.
 */
package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class RepositorySummary implements Serializable {

	private static final long serialVersionUID = 1;

	/**
	 * Protected so that subclass creators, such as the one in RepositoryActivitySummary, annotate
	 * their parameters with exactly these keys and stay in step with the fields here.
	 */
	protected static final String FIRST_COMMIT_PROPERTY = "firstCommit";
	protected static final String MOST_RECENT_COMMIT_PROPERTY = "mostRecentCommit";

	@JsonProperty(FIRST_COMMIT_PROPERTY)
	private final long firstCommit;

	@JsonProperty(MOST_RECENT_COMMIT_PROPERTY)
	private final long mostRecentCommit;

	@JsonCreator
	public RepositorySummary(@JsonProperty(FIRST_COMMIT_PROPERTY) long firstCommit,
			@JsonProperty(MOST_RECENT_COMMIT_PROPERTY) long mostRecentCommit) {
		this.firstCommit = firstCommit;
		this.mostRecentCommit = mostRecentCommit;
	}

	public long getFirstCommit() {
		return firstCommit;
	}

	public long getMostRecentCommit() {
		return mostRecentCommit;
	}
}
