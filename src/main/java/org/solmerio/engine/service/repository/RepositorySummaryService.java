/*
 * Computes commit activity summaries from the repository log index up to an end timestamp,
 * defaulting to the current time. A cheap mode returns only the oldest commit timestamp and the
 * newest one clamped to the end. Otherwise buildSummary scans every entry up to the end, recording
 * the first and most recent entry per connector identifier and counting entries. It then counts
 * entries in 24-hour, 7-day and 30-day windows before the end and attaches per-repository revision
 * ranges. With codeCommitsOnly, entries without a code commit type are left out of the scan and
 * the window counts.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * This service provides information on the activity of a repository by returning {@link RepositoryActivitySummary}
 */
@Path("api/projects/{project}/repository-summary")
public class RepositorySummaryService extends ApiBase {

	/**
	 * The name of the query param that can be set to enable returning only the timestamps of the first and last commits.
	 */
	public static final String ONLY_FIRST_AND_LAST_COMMIT_PARAMETER = "only-first-and-last";

	/**
	 * The name of the query param that can be set to specify the final timestamp to consider
	 */
	public static final String END_TIMESTAMP_PARAMETER = "end-timestamp";

	/**
	 * The name of the query parameter to indicate that only commits that include code commit should be considered
	 * for calculating the repository summary.
	 */
	private static final String CODE_COMMITS_ONLY = "code-commits-only";

	/**
	 * Retrieves a {@link RepositoryActivitySummary} for the specified project.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the repository summary",
			description = "Provides summary information about the commit " +
					"activity in a project.", tags = "Repository")
	public RepositorySummary getRepositorySummary(
			@Parameter(
					description =
							"Optional parameter, may be used to specify the last point in time to consider in the given query.")
			@QueryParam(END_TIMESTAMP_PARAMETER) Long endTimestamp,
			@Parameter(description = "Optional parameter, if set a simpler RepositorySummary is returned, which is much faster to calculate.")
			@DefaultValue("false")
			@QueryParam(ONLY_FIRST_AND_LAST_COMMIT_PARAMETER) boolean onlyFirstAndLastCommit,
			@Parameter(description = "Optional parameter, if set only RepositoryLogEntries that include at least one code commit are considered")
			@DefaultValue("false")
			@QueryParam(CODE_COMMITS_ONLY) boolean codeCommitsOnly
	) throws StorageException {
		// Defaulting here means the helpers below receive a non-null end from this endpoint,
		// though buildSummary, being public, still handles null itself.
		if (endTimestamp == null) {
			endTimestamp = System.currentTimeMillis();
		}

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// This path skips the full scan of the log and the window counts; the summary is built
		// from the two timestamps alone.
		if (onlyFirstAndLastCommit) {
			long newestCommitTimestamp = getNewestCommitTimestampBeforeEndTimestamp(repositoryLogIndex, endTimestamp);
			return new RepositorySummary(getFirstCommitTimestamp(repositoryLogIndex), newestCommitTimestamp);
		}
		return buildSummary(repositoryLogIndex, endTimestamp, codeCommitsOnly);
	}

	/**
	 * Clamps the index's newest timestamp to the end, so the result is the end itself when commits
	 * exist after it. An end of 1000 with newest 1500 gives 1000; an end of 2000 with newest 1500
	 * gives 1500. A null end leaves the newest timestamp unchanged.
	 */
	private static long getNewestCommitTimestampBeforeEndTimestamp(RepositoryLogIndex repositoryLogIndex,
			Long endTimestamp) throws StorageException {
		long newestCommitTimestamp = getNewestCommitTimestamp(repositoryLogIndex);
		if (endTimestamp != null) {
			return Math.min(endTimestamp, newestCommitTimestamp);
		}
		return newestCommitTimestamp;
	}

	/**
	 * Builds the {@link RepositoryActivitySummary} for the given index up to the given end timestamp.
	 */
	public static RepositoryActivitySummary buildSummary(RepositoryLogIndex index, Long endTimestamp,
			boolean codeCommitsOnly) throws StorageException {
		// collectRevisionMappings fills both maps with the same keys, which addRepositoryDetails
		// relies on when it looks up the most recent entry for each key of the first map.
		Map<String, RepositoryLogEntryAggregate> firstLogEntryByRepositoryIdentifier = new HashMap<>();
		Map<String, RepositoryLogEntryAggregate> mostRecentRepositoryLogEntryMapping = new HashMap<>();

		// entryCount counts aggregate entries up to the end, not the individual entries inside
		// them. When codeCommitsOnly is set, it excludes aggregates without a code commit.
		int entryCount = collectRevisionMappings(index, firstLogEntryByRepositoryIdentifier,
				mostRecentRepositoryLogEntryMapping, endTimestamp, codeCommitsOnly);

		RepositoryActivitySummary summary;
		if (codeCommitsOnly) {
			summary = buildCodeCommitSummary(index, endTimestamp, firstLogEntryByRepositoryIdentifier,
					mostRecentRepositoryLogEntryMapping, entryCount);
		} else {
			summary = buildFullSummary(index, endTimestamp, entryCount);
		}

		addRepositoryDetails(summary, firstLogEntryByRepositoryIdentifier, mostRecentRepositoryLogEntryMapping);
		return summary;
	}

	private static RepositoryActivitySummary buildCodeCommitSummary(RepositoryLogIndex index, Long endTimestamp,
			Map<String, RepositoryLogEntryAggregate> firstLogEntryByRepositoryIdentifier,
			Map<String, RepositoryLogEntryAggregate> mostRecentRepositoryLogEntryMapping, int entryCount)
			throws StorageException {
		// A null end falls back to the current time.
		ZonedDateTime end = Optional.ofNullable(endTimestamp).map(DateTimeUtils::atZone).orElseGet(DateTimeUtils::zonedNow);

		// Days are subtracted on the zoned time, so a window that spans a daylight saving change
		// can differ from a plain multiple of 24 hours.
		long last24Hours = end.minusHours(24).toInstant().toEpochMilli();
		long last7Days = end.minusDays(7).toInstant().toEpochMilli();
		long last30Days = end.minusDays(30).toInstant().toEpochMilli();
		// Only the 30-day range is read from the index. The shorter windows are filtered from it
		// in memory, each keeping entries at or after its lower bound.
		List<RepositoryLogEntryAggregate> entriesLast30Days =
				index.getEntriesInTimeRange(last30Days, end.toInstant().toEpochMilli());
		int commitsLast24Hours =
				(int) entriesLast30Days.stream().filter(entry -> entry.getTimestamp() >= last24Hours)
						.filter(RepositorySummaryService::includesCodeCommit).count();
		int commitsLast7Days =
				(int) entriesLast30Days.stream().filter(entry -> entry.getTimestamp() >= last7Days)
						.filter(RepositorySummaryService::includesCodeCommit).count();
		int commitsLast30Days =
				(int) entriesLast30Days.stream().filter(RepositorySummaryService::includesCodeCommit).count();

		// When no entry with a code commit exists up to the end timestamp the maps are empty, and
		// the timestamps fall back to those the full summary reports.
		long firstCommitTimestamp = firstLogEntryByRepositoryIdentifier.isEmpty() ? getFirstCommitTimestamp(index)
				: firstLogEntryByRepositoryIdentifier.entrySet().stream()
						.min(Comparator.comparing(e -> e.getValue().getTimestamp())).get().getValue().getTimestamp();
		// Otherwise the largest timestamp among the most recent entries per repository is used,
		// which is an actual entry timestamp rather than the clamped value of the fallback.
		long mostRecentCommitTimestamp = mostRecentRepositoryLogEntryMapping.isEmpty()
				? getNewestCommitTimestampBeforeEndTimestamp(index, endTimestamp)
				: mostRecentRepositoryLogEntryMapping.entrySet().stream()
						.max(Comparator.comparing(e -> e.getValue().getTimestamp())).get().getValue().getTimestamp();

		return new RepositoryActivitySummary(commitsLast24Hours, commitsLast7Days, commitsLast30Days,
				entryCount, firstCommitTimestamp, mostRecentCommitTimestamp);

	}

	/**
	 * Counts every entry regardless of commit type, and the 30-day count is simply the size of the
	 * fetched range. The first and newest timestamps come straight from the index, the newest
	 * clamped to the end, so they do not use the per-repository maps.
	 */
	private static RepositoryActivitySummary buildFullSummary(RepositoryLogIndex index, Long endTimestamp,
			int entryCount) throws StorageException {
		ZonedDateTime end = Optional.ofNullable(endTimestamp).map(DateTimeUtils::atZone).orElseGet(DateTimeUtils::zonedNow);

		long last24Hours = end.minusHours(24).toInstant().toEpochMilli();
		long last7Days = end.minusDays(7).toInstant().toEpochMilli();
		long last30Days = end.minusDays(30).toInstant().toEpochMilli();
		List<RepositoryLogEntryAggregate> entriesLast30Days =
				index.getEntriesInTimeRange(last30Days, end.toInstant().toEpochMilli());
		int commitsLast24Hours =
				(int) entriesLast30Days.stream().filter(entry -> entry.getTimestamp() >= last24Hours).count();
		int commitsLast7Days = (int) entriesLast30Days.stream().filter(entry -> entry.getTimestamp() >= last7Days).count();
		int commitsLast30Days = entriesLast30Days.size();

		return new RepositoryActivitySummary(commitsLast24Hours, commitsLast7Days, commitsLast30Days,
				entryCount, getFirstCommitTimestamp(index), getNewestCommitTimestampBeforeEndTimestamp(index, endTimestamp));
	}

	/**
	 * Iterating over the keys of the first-entry map is enough, because collectRevisionMappings
	 * puts each key into both maps together. The most recent lookup therefore finds a value for
	 * every key.
	 */
	private static void addRepositoryDetails(RepositoryActivitySummary summary,
			Map<String, RepositoryLogEntryAggregate> firstLogEntryByRepositoryIdentifier,
			Map<String, RepositoryLogEntryAggregate> mostRecentRepositoryLogEntryMapping) {
		for (String repositoryIdentifier : firstLogEntryByRepositoryIdentifier.keySet()) {
			summary.addRepositoryRevisionRange(repositoryIdentifier, firstLogEntryByRepositoryIdentifier.get(repositoryIdentifier),
					mostRecentRepositoryLogEntryMapping.get(repositoryIdentifier));
		}
	}

	private static long getFirstCommitTimestamp(RepositoryLogIndex index) throws StorageException {
		return index.getOldestTimestamp();
	}

	private static long getNewestCommitTimestamp(RepositoryLogIndex index) throws StorageException {
		return index.getNewestTimestamp();
	}

	/**
	 * Fills the given maps with the first and the most recent log entry per repository identifier, considering all
	 * entries up to the end timestamp.
	 * @return the number of entries that were considered
	 */
	private static int collectRevisionMappings(RepositoryLogIndex index,
			Map<String, RepositoryLogEntryAggregate> firstLogEntryByRepositoryIdentifiers,
			Map<String, RepositoryLogEntryAggregate> mostRecentRepositoryLogEntryMapping, Long endTimestamp,
			boolean codeCommitsOnly)
			throws StorageException {
		// A null end reads the whole log by using Long.MAX_VALUE as the upper bound.
		List<RepositoryLogEntryAggregate> allEntries =
				index.getEntriesInTimeRange(0, Optional.ofNullable(endTimestamp).orElse(Long.MAX_VALUE));

		int entryCount = 0;
		for (RepositoryLogEntryAggregate aggregateEntry : allEntries) {
			if (codeCommitsOnly && !includesCodeCommit(aggregateEntry)) {
				continue;
			}
			// One aggregate can hold entries of several connectors, so the same aggregate may
			// become the first or most recent entry of more than one repository.
			for (RepositoryLogEntry entry : aggregateEntry.getAllEntries()) {
				// Only the first aggregate seen for a connector is kept, and later ones do not
				// replace it. Given aggregates at 100 and 200 for one connector, the first map
				// keeps 100 while the most recent map ends with 200.
				if (!firstLogEntryByRepositoryIdentifiers.containsKey(entry.getConnectorIdentifier())) {
					firstLogEntryByRepositoryIdentifiers.put(entry.getConnectorIdentifier(), aggregateEntry);
				}

				// We rely on the fact that the repository entries are ordered by timestamp here!
				mostRecentRepositoryLogEntryMapping.put(entry.getConnectorIdentifier(), aggregateEntry);
			}
			// Counted once per aggregate that passed the code commit check, however many inner
			// entries it holds.
			entryCount++;
		}
		return entryCount;
	}

	private static boolean includesCodeCommit(IRepositoryLogEntry entry) {
		// A null set of commit types counts as containing no code commit.
		return entry.getCommitTypes() != null && entry.getCommitTypes().contains(ECommitType.CODE_COMMIT);
	}

}
