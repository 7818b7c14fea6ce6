/*
 * Holds a project's commit activity: commit counts for the last 24 hours, 7 days, 30 days and
 * overall, plus the first and most recent commit values kept by RepositorySummary. The counts are
 * fixed when the object is built. Per-repository revision ranges are appended afterwards through
 * addRepositoryRevisionRange, which copies the revision and timestamp of two log entries into a
 * nested value object. Jackson builds instances through the annotated constructor. The constructor
 * and the fields use the same property-name constants, so written and read JSON keys match.
 */
package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Extends RepositorySummary with activity counts; the constructor hands firstCommit and
 * mostRecentCommit to the parent and reuses the parent's protected property-name constants for
 * those two keys.
 */
@ExportToTypeScript
public class RepositoryActivitySummary extends RepositorySummary {

	private static final long serialVersionUID = 1;

	/**
	 * Each constant is used by both a field annotation and a constructor parameter, so changing
	 * one value renames the JSON key for writing and reading at once.
	 */
	private static final String COMMITS_LAST_24_HOURS_PROPERTY = "commitsLast24Hours";
	private static final String COMMITS_LAST_7_DAYS_PROPERTY = "commitsLast7Days";
	private static final String COMMITS_LAST_30_DAYS_PROPERTY = "commitsLast30Days";
	private static final String COMMITS_OVERALL_PROPERTY = "commitsOverall";

	@JsonProperty(COMMITS_LAST_24_HOURS_PROPERTY)
	private final int commitsLast24Hours;
	@JsonProperty(COMMITS_LAST_7_DAYS_PROPERTY)
	private final int commitsLast7Days;
	@JsonProperty(COMMITS_LAST_30_DAYS_PROPERTY)
	private final int commitsLast30Days;
	@JsonProperty(COMMITS_OVERALL_PROPERTY)
	private final int commitsOverall;

	/**
	 * Not a constructor parameter, so a new instance starts with an empty list; entries are
	 * appended only by addRepositoryRevisionRange, in call order, and duplicates are kept.
	 */
	@JsonProperty("repositoriesDetails")
	private final List<RepositoryCommitOverview> repositoriesDetails = new ArrayList<>();

	/**
	 * Values are stored exactly as given; nothing checks that the windows are ordered, e.g. that
	 * the 7-day count is not below the 24-hour count.
	 */
	@JsonCreator
	public RepositoryActivitySummary(
			@JsonProperty(COMMITS_LAST_24_HOURS_PROPERTY) int commitsLast24Hours,
			@JsonProperty(COMMITS_LAST_7_DAYS_PROPERTY) int commitsLast7Days,
			@JsonProperty(COMMITS_LAST_30_DAYS_PROPERTY) int commitsLast30Days,
			@JsonProperty(COMMITS_OVERALL_PROPERTY) int commitsOverall,
			@JsonProperty(FIRST_COMMIT_PROPERTY) long firstCommit,
			@JsonProperty(MOST_RECENT_COMMIT_PROPERTY) long mostRecentCommit) {
		super(firstCommit, mostRecentCommit);
		this.commitsLast24Hours = commitsLast24Hours;
		this.commitsLast7Days = commitsLast7Days;
		this.commitsLast30Days = commitsLast30Days;
		this.commitsOverall = commitsOverall;
	}

	public int getCommitsOverall() {
		return commitsOverall;
	}

	public int getCommitsLast24Hours() {
		return commitsLast24Hours;
	}

	public int getCommitsLast7Days() {
		return commitsLast7Days;
	}

	public int getCommitsLast30Days() {
		return commitsLast30Days;
	}
	
	/**
	 * Uses the first entry for the starting revision and timestamp and the second for the ending
	 * ones, so both entries must be non-null. Calling it twice for the same repository adds two
	 * separate overviews.
	 */
	public void addRepositoryRevisionRange(String repository,
			RepositoryLogEntryAggregate firstRepositoryLogEntry,
			RepositoryLogEntryAggregate mostRecentRepositoryLogEntry) {
		repositoriesDetails.add(new RepositoryCommitOverview(repository,
				firstRepositoryLogEntry.getRevision(),
				mostRecentRepositoryLogEntry.getRevision(),
				firstRepositoryLogEntry.getTimestamp(),
				mostRecentRepositoryLogEntry.getTimestamp()));

	}

	/**
	 * Private, so only the outer class creates instances. The timestamps are boxed Long fields, so
	 * they may hold null, unlike the primitive counts of the outer class.
	 */
	@ExportToTypeScript
	private static class RepositoryCommitOverview implements Serializable {

		private static final long serialVersionUID = 1;

		private static final String REPOSITORY_PROPERTY = "repository";
		private static final String FIRST_REVISION_PROPERTY = "firstRevision";
		private static final String MOST_RECENT_REVISION_PROPERTY = "mostRecentRevision";
		private static final String FIRST_REVISION_TIMESTAMP_PROPERTY = "firstRevisionTimestamp";
		private static final String MOST_RECENT_REVISION_TIMESTAMP_PROPERTY = "mostRecentRevisionTimestamp";

		@JsonProperty(REPOSITORY_PROPERTY)
		private final String repository;
		@JsonProperty(FIRST_REVISION_PROPERTY)
		private final String firstRevision;
		@JsonProperty(MOST_RECENT_REVISION_PROPERTY)
		private final String mostRecentRevision;
		@JsonProperty(FIRST_REVISION_TIMESTAMP_PROPERTY)
		private final Long firstRevisionTimestamp;
		@JsonProperty(MOST_RECENT_REVISION_TIMESTAMP_PROPERTY)
		private final Long mostRecentRevisionTimestamp;

		@JsonCreator
		public RepositoryCommitOverview(
				@JsonProperty(REPOSITORY_PROPERTY) String repository,
				@JsonProperty(FIRST_REVISION_PROPERTY) String firstRevision,
				@JsonProperty(MOST_RECENT_REVISION_PROPERTY) String mostRecentRevision,
				@JsonProperty(FIRST_REVISION_TIMESTAMP_PROPERTY) Long firstRevisionTimestamp,
				@JsonProperty(MOST_RECENT_REVISION_TIMESTAMP_PROPERTY) Long mostRecentRevisionTimestamp) {
			this.repository = repository;
			this.firstRevision = firstRevision;
			this.mostRecentRevision = mostRecentRevision;
			this.firstRevisionTimestamp = firstRevisionTimestamp;
			this.mostRecentRevisionTimestamp = mostRecentRevisionTimestamp;
		}

	}
}
