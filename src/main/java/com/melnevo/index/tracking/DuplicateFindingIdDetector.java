package com.melnevo.index.tracking;

import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Detects duplicate finding IDs: a finding ID being assigned while a live finding at a different uniform path
 * still holds it. All checks are skipped unless debug logging is enabled. Duplicates are logged as errors,
 * collisions at the same uniform path only at debug level.
 */
final class DuplicateFindingIdDetector {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of duplicates that are reported with full details in a single call. */
	private static final int MAX_REPORTED_DUPLICATES = 50;

	/**
	 * Read once at construction, so a logger level changed later does not turn recording on or off
	 * for this instance.
	 */
	private final boolean enabled = isEnabled();

	/**
	 * Records the source of every finding ID assignment of the current commit, which is attached to the appropriate
	 * log messages.
	 */
	private final Map<String, EFindingIdSource> sourceByFindingId = new HashMap<>();

	static boolean isEnabled() {
		return LOGGER.isDebugEnabled();
	}

	/**
	 * A later call for the same ID replaces the source recorded before.
	 */
	void recordSource(String findingId, EFindingIdSource source) {
		if (!enabled) {
			return;
		}
		sourceByFindingId.put(findingId, source);
	}

	void recordSources(Collection<String> findingIds, EFindingIdSource source) {
		if (!enabled) {
			return;
		}
		findingIds.forEach(findingId -> sourceByFindingId.put(findingId, source));
	}

	/**
	 * Logs all pairs of findings to persist that share the same ID.
	 */
	static void findAndLogDuplicateFindingIds(SetMap<UniformPath, TrackedFinding> findingsToPersist,
			CommitDescriptor currentCommit) {
		// Static and so not bound to an instance's cached flag; it checks the logger level on
		// every call.
		if (!isEnabled()) {
			return;
		}
		Map<String, Pair<UniformPath, TrackedFinding>> findingById = new HashMap<>();
		for (UniformPath uniformPath : findingsToPersist.getKeys()) {
			for (TrackedFinding finding : findingsToPersist.getCollectionOrEmpty(uniformPath)) {
				// Keyed by ID, so a second finding with the same ID replaces the first and yields
				// the pair to report; with three sharers each is reported against the one before
				// it.
				Pair<UniformPath, TrackedFinding> previousFinding = findingById.put(finding.getId(),
						new Pair<>(uniformPath, finding));
				if (previousFinding == null) {
					continue;
				}
				LOGGER.error(
						"Duplicate finding ID {}: shared by two findings persisted at commit {}, [{}] stored at {} and [{}] stored at {}.",
						finding.getId(),
						currentCommit,
						previousFinding.getSecond().toStringWithId(),
						previousFinding.getFirst(),
						finding.toStringWithId(),
						uniformPath
				);
			}
		}
	}

	/**
	 * Logs errors when finding IDs assigned at the current commit are still held by a live finding at a different
	 * uniform path. Such an assignment is a duplicate finding ID by definition. Existing findings whose ID is
	 * released at the current commit are ignored.
	 * <p>
	 * A colliding live finding at the very same uniform path is only logged at debug level.
	 */
	void reportCollidingAssignments(List<TrackedFinding> findings, Map<String, String> oldToNewFindingIdMap,
									TrackedFindingsByIdIndex trackedFindingsByIdIndex,
									CommitDescriptor currentCommit,
									@Nullable ByteArrayBloomFilter remoteBloomFilter,
									Supplier<Set<String>> findingIdsReleasedByCommit) throws StorageException {
		if (!enabled) {
			return;
		}
		// Only IDs that a finding of this batch actually received through the mapping are checked;
		// with none, the index lookup below is skipped.
		Map<String, TrackedFinding> findingByAssignedId = collectFindingsByAssignedId(findings, oldToNewFindingIdMap,
				sourceByFindingId,
				currentCommit);
		if (findingByAssignedId.isEmpty()) {
			return;
		}

		List<String> assignedIds = new ArrayList<>(findingByAssignedId.keySet());
		// The index result is read by position, so it must hold one entry per assigned ID in the
		// same order, with null where the index knows no finding.
		List<TrackedFinding> existingFindings = trackedFindingsByIdIndex.getFindings(assignedIds);
		int duplicateCount = reportCollisions(assignedIds, existingFindings, findingByAssignedId, currentCommit,
				remoteBloomFilter,
				findingIdsReleasedByCommit.get());
		// With 73 duplicates, 50 are logged singly and this summary reports the count of 73.
		if (duplicateCount > MAX_REPORTED_DUPLICATES) {
			LOGGER.error(
					"Duplicate finding IDs: {} IDs assigned at commit {} are held by a live finding at another uniform path,"
							+ " only the first {} are reported individually.",
					duplicateCount,
					currentCommit,
					MAX_REPORTED_DUPLICATES
			);
		}
	}

	/** Returns the number of collisions with live findings at a different uniform path. */
	private int reportCollisions(List<String> assignedIds, List<TrackedFinding> existingFindings,
								 Map<String, TrackedFinding> findingByAssignedId, CommitDescriptor currentCommit,
								 @Nullable ByteArrayBloomFilter remoteBloomFilter,
								 Set<String> findingIdsReleasedByCommit) {
		int duplicateCount = 0;
		for (int i = 0; i < assignedIds.size(); i++) {
			// Relies on the index list being aligned with assignedIds: entry i belongs to the ID
			// at position i.
			TrackedFinding existingFinding = existingFindings.get(i);
			// Dead findings and findings whose ID is released by this commit may hand their ID on,
			// so only still-live holders count as collisions.
			if (existingFinding == null || existingFinding.getDeathCommit() != null
					|| findingIdsReleasedByCommit.contains(existingFinding.getId())) {
				continue;
			}

			String assignedId = assignedIds.get(i);
			TrackedFinding newFinding = findingByAssignedId.get(assignedId);
			EFindingIdSource source = sourceByFindingId.get(assignedId);
			// Same-path collisions are not counted as duplicates and never touch the report limit.
			if (existingFinding.getLocation().getUniformPath().equals(newFinding.getLocation().getUniformPath())) {
				logCollisionAtSameUniformPath(assignedId, newFinding, existingFinding, source, currentCommit,
						remoteBloomFilter);
			} else {
				duplicateCount++;
				// Every duplicate is counted, but only the first 50 are logged in full; the total
				// is reported afterwards by the caller.
				if (duplicateCount <= MAX_REPORTED_DUPLICATES) {
					logDuplicate(assignedId, newFinding, existingFinding, source, currentCommit, remoteBloomFilter);
				}
			}
		}
		return duplicateCount;
	}

	private static Map<String, TrackedFinding> collectFindingsByAssignedId(List<TrackedFinding> findings,
																		   Map<String, String> oldToNewFindingIdMap,
																		   Map<String, EFindingIdSource> sourceByFindingId,
																		   CommitDescriptor currentCommit) {
		Map<String, TrackedFinding> findingByAssignedId = new HashMap<>();
		for (TrackedFinding finding : findings) {
			// Findings without an entry in the mapping got no new ID at this commit and take no
			// part in the check.
			String assignedId = oldToNewFindingIdMap.get(finding.getId());
			if (assignedId == null) {
				continue;
			}
			// Two findings of one commit mapped to the same ID are reported here; only the later
			// one stays in the map for the index comparison.
			TrackedFinding previousFinding = findingByAssignedId.put(assignedId, finding);
			if (previousFinding != null) {
				LOGGER.error(
						"Duplicate finding ID {}: assigned to two findings of commit {} (source: {}). Findings: [{}] and [{}].",
						assignedId,
						currentCommit,
						sourceByFindingId.get(assignedId),
						previousFinding.toStringWithId(),
						finding.toStringWithId()
				);
			}
		}
		return findingByAssignedId;
	}

	private static void logDuplicate(String assignedId, TrackedFinding newFinding, TrackedFinding existingFinding,
									 @Nullable EFindingIdSource source, CommitDescriptor currentCommit,
									 @Nullable ByteArrayBloomFilter remoteBloomFilter) {
		LOGGER.error(
				"Duplicate finding ID {}: assigned at commit {} although a live finding at another uniform path still holds it"
						+ " (source: {}, remote Bloom filter: {}). Assigned to [{}], still held by [{}] born at {}.",
				assignedId,
				currentCommit,
				source,
				describeBloomFilterMembership(assignedId, remoteBloomFilter),
				newFinding.toStringWithId(),
				existingFinding.toStringWithId(),
				existingFinding.getBirthCommit()
		);
	}

	private static void logCollisionAtSameUniformPath(String assignedId, TrackedFinding newFinding,
													  TrackedFinding existingFinding,
													  @Nullable EFindingIdSource source, CommitDescriptor currentCommit,
													  @Nullable ByteArrayBloomFilter remoteBloomFilter) {
		// The debug guard keeps the Bloom filter lookup and the toString work from running when
		// the message would be dropped.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		LOGGER.debug(
				"Finding ID {} was assigned at commit {} although a live finding at the same uniform path still holds it"
						+ " (source: {}, remote Bloom filter: {}). Assigned to [{}], still held by [{}] born at {}.",
				assignedId,
				currentCommit,
				source,
				describeBloomFilterMembership(assignedId, remoteBloomFilter),
				newFinding.toStringWithId(),
				existingFinding.toStringWithId(),
				existingFinding.getBirthCommit()
		);
	}

	private static String describeBloomFilterMembership(String assignedId,
														@Nullable ByteArrayBloomFilter remoteBloomFilter) {
		// Without a remote filter the message says so instead of failing.
		if (remoteBloomFilter == null) {
			return "unavailable";
		}
		// The ID is taken as a hex string and turned into bytes before the lookup; a Bloom filter
		// may report an ID it never held, but never misses one it holds.
		return remoteBloomFilter.contains(StringUtils.decodeFromHex(assignedId)) ? "contains ID" : "does not contain ID";
	}

}
