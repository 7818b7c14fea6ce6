package com.melnevo.index.merge_request;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** An index containing information about merge requests and quick lookups of those. */
@Index(name = MergeRequestIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = {
		MergeRequest.class,
		IncludeExcludeRegexSupport.class
})
@SuppressWarnings("ResultOfMethodCallIgnored")
public class MergeRequestIndex implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the index. */
	public static final String NAME = "merge-requests";

	/**
	 * Prefix for the mapping files of head commit SHA1s to merge request objects.
	 */
	private static final String COMMIT_TO_MERGE_REQUEST_PREFIX = "c2m";

	/**
	 * Prefix for the mapping from merge request identifier (repository path + id) to head commit SHA1s.
	 */
	private static final String MERGE_REQUEST_TO_COMMIT_PREFIX = "m2c";

	/**
	 * Prefix for the mapping from branch names to head commit SHA1s of merge requests that have the corresponding
	 * branch as their source.
	 */
	private static final String BRANCH_TO_MERGE_REQUEST_PREFIX = "b2hc";

	/**
	 * Prefix for the storage of the last merge request poll timestamp per repository.
	 */
	private static final String LAST_MERGE_REQUEST_POLL_PREFIX = "lp";

	/**
	 * Prefix for the storage of the last build job poll timestamp per repository.
	 */
	private static final String LAST_BUILD_JOB_POLL_PREFIX = "lbp";

	/**
	 * Prefix for the storage of the configured CI build patterns per repository.
	 */
	private static final String BUILD_PATTERNS_PREFIX = "rbp";

	/**
	 * The lock suffix used to serialize updates of the index.
	 */
	private static final String LOCK_SUFFIX = "update";

	/**
	 * Maps merge request identifiers to the head commit SHA1.
	 * Format: merge request identifier -> String (head commit SHA1)
	 */
	private final ValueIndex<String> mergeRequestToCommitDelegateIndex;

	/**
	 * Maps the head commit SHA1s to entities of their associated merge requests.
	 * Format: head commit SHA1 -> MergeRequest
	 */
	private final ValueIndex<MergeRequest> commitToMergeRequestDelegateIndex;

	/**
	 * Maps branch names to the head commit SHA1 of merge requests that have the corresponding branch as their source.
	 * Format: branchName -> Set<String> (head commit SHA1)
	 */
	private final ValueIndex<HashSet<String>> branchToHeadCommitDelegateIndex;

	private final ValueIndex<Long> lastMergeRequestPollDelegateIndex;

	private final ValueIndex<Long> lastBuildJobPollDelegateIndex;
	private final ValueIndex<IncludeExcludeRegexSupport> repositoryToBuildPatternsDelegateIndex;

	@SuppressWarnings("unused")
	public MergeRequestIndex(IStore store) {
		mergeRequestToCommitDelegateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, MERGE_REQUEST_TO_COMMIT_PREFIX));

		DelegatingPartitionStore commitToMergeRequestPartitionedStore = new DelegatingPartitionStore(store,
				COMMIT_TO_MERGE_REQUEST_PREFIX);
		commitToMergeRequestDelegateIndex = ValueIndex.forSerializable(commitToMergeRequestPartitionedStore);

		lastMergeRequestPollDelegateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, LAST_MERGE_REQUEST_POLL_PREFIX));
		lastBuildJobPollDelegateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, LAST_BUILD_JOB_POLL_PREFIX));
		repositoryToBuildPatternsDelegateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, BUILD_PATTERNS_PREFIX));
		branchToHeadCommitDelegateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, BRANCH_TO_MERGE_REQUEST_PREFIX));
	}


	// Serializes writers across all mappings of this index; the lock always lives on
	// commitToMergeRequestDelegateIndex with LOCK_SUFFIX, so every locked path must use these
	// helpers to share one lock.
	private <E extends Exception> void runLocked(RunnableWithException<E> operation) throws E {
		commitToMergeRequestDelegateIndex.runLocked(LOCK_SUFFIX, operation);
	}

	private <R, E extends Exception> R computeLocked(SupplierWithException<R, E> operation) throws E {
		return commitToMergeRequestDelegateIndex.computeLocked(LOCK_SUFFIX, operation);
	}


	/**
	 * Retrieves the merge request corresponding to the given {@code headCommit}.
	 */
	public Optional<MergeRequest> getMergeRequest(String headCommit) throws StorageException {
		return Optional.ofNullable(commitToMergeRequestDelegateIndex.getValue(headCommit));
	}

	/**
	 * Retrieves the merge request which has the given {@code identifier}.
	 */
	public Optional<MergeRequest> getMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		Optional<String> commit = getHeadCommitForMergeRequest(identifier);
		if (commit.isPresent()) {
			return getMergeRequest(commit.get());
		}
		return Optional.empty();
	}

	/**
	 * Performs a batch lookup for multiple merge request identifiers.
	 *
	 * @param identifiers the merge request identifiers to look up
	 * @return A map that maps each identifier to its merge request. Identifiers without a known merge request are
	 * not contained.
	 */
	public Map<MergeRequestIdentifier, MergeRequest> getMergeRequests(Collection<MergeRequestIdentifier> identifiers)
			throws StorageException {
		// Duplicates are dropped so each key is fetched once; an empty input returns an immutable
		// empty map without touching the store.
		List<MergeRequestIdentifier> distinctIdentifiers = identifiers.stream().distinct().toList();
		if (distinctIdentifiers.isEmpty()) {
			return Map.of();
		}

		// Batch-fetch the head commits for all requested merge request identifiers
		List<String> headCommits = mergeRequestToCommitDelegateIndex.getValues(
				CollectionUtils.map(distinctIdentifiers, MergeRequestIndex::createMergeRequestKey));

		List<MergeRequestIdentifier> knownIdentifiers = new ArrayList<>();
		List<String> knownHeadCommits = new ArrayList<>();
		// getValues returns results in the order of its keys, with null for missing keys, so index
		// i lines up with distinctIdentifiers; skipping nulls keeps knownIdentifiers and
		// knownHeadCommits parallel.
		for (int i = 0; i < distinctIdentifiers.size(); i++) {
			if (headCommits.get(i) != null) {
				knownIdentifiers.add(distinctIdentifiers.get(i));
				knownHeadCommits.add(headCommits.get(i));
			}
		}

		// Batch-fetch the merge requests for all known head commits
		List<MergeRequest> mergeRequests = commitToMergeRequestDelegateIndex.getValues(knownHeadCommits);

		Map<MergeRequestIdentifier, MergeRequest> result = new HashMap<>();
		for (int i = 0; i < knownIdentifiers.size(); i++) {
			// A null here means an identifier mapping whose commit entry is gone; such identifiers
			// are left out of the result.
			if (mergeRequests.get(i) != null) {
				result.put(knownIdentifiers.get(i), mergeRequests.get(i));
			}
		}
		return result;
	}

	/** Retrieves all merge requests known by the index. */
	public List<MergeRequest> getAllMergeRequests() throws StorageException {
		return new ArrayList<>(commitToMergeRequestDelegateIndex.getAllEntries().getSecondList());
	}

	/**
	 * Retrieves the head commit SHA1 for the merge request with the given {@code identifier}.
	 */
	public Optional<String> getHeadCommitForMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		return Optional.ofNullable(mergeRequestToCommitDelegateIndex.getValue(createMergeRequestKey(identifier)));
	}

	/**
	 * Re-associates a given {@code mergeRequest}.
	 *
	 * @return A {@link MergeRequestProcessor.MergeRequestComparisonResult} indicating whether the {@code mergeRequest} is
	 * different
	 * from any
	 * existing associated merge request, and whether it needs a new vote.
	 */
	public MergeRequestProcessor.MergeRequestComparisonResult reAssociateMergeRequest(MergeRequest mergeRequest)
			throws StorageException {
		// All updates run under one lock on the commit-to-merge-request index, so the three
		// mappings (identifier to commit, commit to merge request, branch to commits) change
		// together and stay consistent with each other.
		return computeLocked(() -> {
			LOGGER.traceEntry("Re-associating merge request {}", mergeRequest);
			// Popping must happen before persisting: it removes the old head commit entry and its
			// branch link, so a moved head commit does not leave a stale commit-to-merge-request
			// entry behind.
			MergeRequest existingMergeRequest = popExistingMergeRequest(mergeRequest);
			LOGGER.trace("Popped existing merge request {}", existingMergeRequest);

			// A merge request counts as updated when nothing was stored for its identifier or the
			// stored copy differs by equals.
			boolean mergeRequestUpdated = existingMergeRequest == null || !existingMergeRequest.equals(mergeRequest);
			// A new vote is needed only when a head commit exists and the change is
			// revote-relevant; a merge request without sourceHead never asks for a vote, since
			// persisting it removes it from the index.
			boolean mergeRequestNeedsNewVote =
					(existingMergeRequest == null || !existingMergeRequest.compareToCheckIfRevoteNeeded(mergeRequest))
							&& mergeRequest.sourceHead != null;
			extendMergeRequestWithChangeTimestamps(mergeRequest, existingMergeRequest, mergeRequestNeedsNewVote);

			persistMergeRequest(mergeRequest);
			LOGGER.trace("Persisted merge request {}", mergeRequest);
			return LOGGER.traceExit(new MergeRequestProcessor.MergeRequestComparisonResult(mergeRequestUpdated,
					mergeRequestNeedsNewVote));
		});
	}

	/**
	 * Returns a list of source branches of all known merge requests.
	 */
	public @NonNull List<String> getAllSourceBranchNames() throws StorageException {
		return branchToHeadCommitDelegateIndex.getAllKeys();
	}

	/**
	 * Returns whether the {@code branchName} is associated with at least one merge request.
	 */
	public boolean isKnownSourceBranch(String branchName) throws StorageException {
		Set<String> headCommitsForBranch = getHeadCommitsForBranch(branchName);
		return !headCommitsForBranch.isEmpty();
	}

	/**
	 * Returns all head commits that belong to a merge request with {@code branch} as its source branch.
	 */
	public @NonNull Set<String> getHeadCommitsForBranch(String branch) throws StorageException {
		return getHeadCommitsForBranchInternally(branch);
	}

	/**
	 * In contrast to {@link MergeRequestIndex#getHeadCommitsForBranch(String)} this returns an internal representation
	 * of the
	 * set, which can be mutated.
	 */
	private HashSet<String> getHeadCommitsForBranchInternally(String branch) throws StorageException {
		return Objects.requireNonNullElseGet(branchToHeadCommitDelegateIndex.getValue(branch), HashSet::new);
	}

	private @Nullable MergeRequest popExistingMergeRequest(MergeRequest mergeRequest) throws StorageException {
		Optional<String> existingCommit = getHeadCommitForMergeRequest(mergeRequest.identifier);
		if (existingCommit.isEmpty()) {
			return null;
		}

		MergeRequest existingMergeRequest = commitToMergeRequestDelegateIndex.getValue(existingCommit.get());
		// If the commit entry is missing, the branch set cannot be cleaned because its branch name
		// is unknown; the dangling identifier mapping is then overwritten or removed by
		// persistMergeRequest.
		if (existingMergeRequest != null) {
			removeMergeRequestHeadCommitFromBranch(existingMergeRequest.sourceBranch, existingCommit.get());
		}
		commitToMergeRequestDelegateIndex.removeValue(existingCommit.get());
		return existingMergeRequest;
	}

	// Carries over earlier voting-relevant timestamps and, if a vote is needed, appends the
	// current discovery time, so the list grows by at most one entry per re-association.
	private void extendMergeRequestWithChangeTimestamps(MergeRequest mergeRequest,
			@Nullable MergeRequest existingMergeRequest, boolean needsVote) {
		if (existingMergeRequest != null) {
			mergeRequest.votingRelevantChangeTimestamps.addAll(existingMergeRequest.votingRelevantChangeTimestamps);
		}
		if (needsVote) {
			mergeRequest.votingRelevantChangeTimestamps.add(getMergeRequestChangeDiscoveryTime());
		}
	}

	/**
	 * Adds a timestamp for a new voting-relevant change to each of the given merge requests and persists them.
	 */
	public void addVotingRelevantChangeTimestamp(List<MergeRequest> mergeRequests) throws StorageException {
		// Each merge request gets its own call to the clock, so timestamps in one batch may differ
		// by a few milliseconds.
		runLocked(() -> {
			for (MergeRequest mergeRequest : mergeRequests) {
				mergeRequest.votingRelevantChangeTimestamps.add(getMergeRequestChangeDiscoveryTime());
				persistMergeRequest(mergeRequest);
			}
		});
	}

	/**
	 * Removes the merge request for the given {@code headCommit}.
	 * Should only be used in tests.
	 */
	@TestOnly
	void removeMergeRequestObjectForTest(String headCommit) throws StorageException {
		commitToMergeRequestDelegateIndex.removeValue(headCommit);
	}

	/** Clears all data in the index, except for the {@link #lastMergeRequestPollDelegateIndex}. */
	@VisibleForTesting
	public void clearIndexExceptLastPollTimestamp() throws StorageException {
		// The build job poll timestamps and build patterns are kept as well, not only the merge
		// request poll timestamps.
		mergeRequestToCommitDelegateIndex.removeAllEntries();
		commitToMergeRequestDelegateIndex.removeAllEntries();
		branchToHeadCommitDelegateIndex.removeAllEntries();
	}

	/** Get the time at which a new MergeRequest change was discovered. */
	@VisibleForTesting
	public long getMergeRequestChangeDiscoveryTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Persists the {@code mergeRequest} for all relevant indexes.
	 */
	private void persistMergeRequest(MergeRequest mergeRequest) throws StorageException {
		LOGGER.traceEntry("Persisting MergeRequest {}", mergeRequest.identifier);
		String headCommit = mergeRequest.sourceHead;
		String mergeRequestKey = createMergeRequestKey(mergeRequest.identifier);
		// A null head commit removes the merge request from all three mappings instead of storing
		// it, so it disappears from lookups until a head commit appears again.
		if (headCommit == null) {
			// Without a head commit, any previously indexed data for the merge request is simply deleted.
			LOGGER.warn(
					"Found a merge request '{}' with no head commit. This indicates that its source branch has been deleted or does not exist. It will not be shown in Melnevo.",
					mergeRequest.identifier);
			String previousAssociatedCommit = mergeRequestToCommitDelegateIndex.getValue(mergeRequestKey);
			mergeRequestToCommitDelegateIndex.removeValue(mergeRequestKey);
			if (previousAssociatedCommit != null) {
				commitToMergeRequestDelegateIndex.removeValue(previousAssociatedCommit);
				// The branch comes from the incoming merge request, so if its source branch
				// differs from the stored one the old branch set keeps the commit.
				removeMergeRequestHeadCommitFromBranch(mergeRequest.sourceBranch, previousAssociatedCommit);
			}
		} else {
			// Must run before the new mappings are written: once setValue replaces the commit
			// entry, the identifier of the evicted merge request could no longer be found.
			evictOtherMergeRequestWithSameHeadCommit(mergeRequest, headCommit);
			mergeRequestToCommitDelegateIndex.setValue(mergeRequestKey, headCommit);
			commitToMergeRequestDelegateIndex.setValue(headCommit, mergeRequest);
			addMergeRequestHeadCommitToBranch(mergeRequest.sourceBranch, headCommit);
		}
		LOGGER.traceExit(null);
	}

	/**
	 * Melnevo only supports one merge request per head commit, so we remove any preexisting mapping to an existing
	 * other
	 * merge request if it is different from {@code mergeRequest}.
	 */
	private void evictOtherMergeRequestWithSameHeadCommit(MergeRequest mergeRequest, String headCommit)
			throws StorageException {
		MergeRequest storedMergeRequest = commitToMergeRequestDelegateIndex.getValue(headCommit);
		// Only a different identifier is evicted; re-persisting the same merge request at an
		// unchanged head commit keeps its mappings.
		if (storedMergeRequest != null && !storedMergeRequest.identifier.equals(mergeRequest.identifier)) {
			LOGGER.info(
					"Merge requests {} and {} share the head commit {}. Removing merge request {} from the index since multiple merge requests with the same head commit are not supported.",
					storedMergeRequest.identifier, mergeRequest.identifier, headCommit, storedMergeRequest.identifier);
			// The evicted merge request's commit entry is not removed here because the next
			// setValue overwrites it with the new merge request.
			mergeRequestToCommitDelegateIndex.removeValue(createMergeRequestKey(storedMergeRequest.identifier));
			removeMergeRequestHeadCommitFromBranch(storedMergeRequest.sourceBranch, headCommit);
		}
	}

	/**
	 * Adds the {@code commit} to the value mapped to by the {@code branch}.
	 */
	private void addMergeRequestHeadCommitToBranch(String branch, String commit) throws StorageException {
		// Read-modify-write of the whole set; callers must hold the update lock or concurrent
		// additions for the same branch can be lost.
		HashSet<String> values = getHeadCommitsForBranchInternally(branch);
		values.add(commit);
		branchToHeadCommitDelegateIndex.setValue(branch, values);
	}

	/**
	 * Removes the {@code commit} from the value mapped to by {@code branch}.
	 * The mapping of the branch is removed entirely once no commits remain.
	 */
	private void removeMergeRequestHeadCommitFromBranch(String branch, String commit) throws StorageException {
		// An empty set is never stored; removing the last commit deletes the branch key, so
		// getAllSourceBranchNames lists only branches with at least one merge request.
		HashSet<String> values = getHeadCommitsForBranchInternally(branch);
		values.remove(commit);
		if (values.isEmpty()) {
			branchToHeadCommitDelegateIndex.removeValue(branch);
		} else {
			branchToHeadCommitDelegateIndex.setValue(branch, values);
		}
	}

	/**
	 * Removes the merge request with the given {@code identifier} from the index.
	 */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		runLocked(() -> {
			Optional<String> existingCommit = getHeadCommitForMergeRequest(identifier);
			if (existingCommit.isEmpty()) {
				return;
			}

			MergeRequest mergeRequest = commitToMergeRequestDelegateIndex.getValue(existingCommit.get());
			// The identifier maps to a commit with no merge request, so only the leftover
			// identifier mapping can be removed; the branch set is left untouched because its
			// branch is unknown.
			if (mergeRequest == null) {
				LOGGER.error(
						"Found no merge request object for id {} and head commit {} during deletion of the merge request. Removing the leftover mapping.",
						identifier, existingCommit.get());
				mergeRequestToCommitDelegateIndex.removeValue(createMergeRequestKey(identifier));
				return;
			}

			removeMergeRequestHeadCommitFromBranch(mergeRequest.sourceBranch, existingCommit.get());

			commitToMergeRequestDelegateIndex.removeValue(existingCommit.get());
			mergeRequestToCommitDelegateIndex.removeValue(createMergeRequestKey(identifier));
		});
	}

	/** Sanitize a repository path by converting it to lowercase. */
	public static String sanitizeRepositoryPath(String repositoryPath) {
		return repositoryPath.toLowerCase();
	}

	/**
	 * Retrieves the last merge request poll timestamp for the given {@code repositoryPath} if set.
	 */
	public Optional<Instant> getLastMergeRequestPollTimestamp(String repositoryPath) throws StorageException {
		return getLastPollTimestamp(lastMergeRequestPollDelegateIndex, repositoryPath);
	}

	/**
	 * Sets the last merge request poll timestamp for the given {@code repositoryPath}.
	 */
	public void setLastMergeRequestPollTimestamp(String repositoryPath, Instant lastPollTimestamp) throws StorageException {
		lastMergeRequestPollDelegateIndex.setValue(repositoryPath, lastPollTimestamp.toEpochMilli());
	}

	/**
	 * Retrieves the last build poll time for the given {@code repositoryPath} if set.
	 */
	public Optional<Instant> getLastBuildJobPollTimestamp(String repositoryPath) throws StorageException {
		return getLastPollTimestamp(lastBuildJobPollDelegateIndex, repositoryPath);
	}

	/**
	 * Sets the build poll time for the given {@code repositoryPath}.
	 */
	public void setLastBuildJobPollTimestamp(String repositoryPath, Instant lastPollTimestamp) throws StorageException {
		lastBuildJobPollDelegateIndex.setValue(repositoryPath, lastPollTimestamp.toEpochMilli());
	}

	// Timestamps are stored as epoch milliseconds, so sub-millisecond precision of the given
	// Instant is lost; for example 1.0000005 seconds is read back as 1000 ms.
	private static Optional<Instant> getLastPollTimestamp(ValueIndex<Long> delegateIndex, String repositoryPath)
			throws StorageException {
		Long value = delegateIndex.getValue(repositoryPath);
		if (value == null) {
			return Optional.empty();
		} else {
			return Optional.of(Instant.ofEpochMilli(value));
		}
	}

	/**
	 * Looks up the configured build patterns for the given {@code repositoryPath}.
	 */
	public @NonNull IncludeExcludeRegexSupport getConfiguredBuildPatterns(String repositoryPath) throws StorageException {
		// A repository without stored patterns gets a new empty pattern set on every call, and
		// that object is not written back.
		IncludeExcludeRegexSupport value = repositoryToBuildPatternsDelegateIndex.getValue(repositoryPath);
		if (value == null) {
			return new IncludeExcludeRegexSupport();
		} else {
			return value;
		}
	}

	/**
	 * Set the {@link #repositoryToBuildPatternsDelegateIndex}.
	 */
	public void setConfiguredBuildPatterns(String repositoryPath, IncludeExcludeRegexSupport buildPatterns) throws StorageException {
		repositoryToBuildPatternsDelegateIndex.setValue(repositoryPath, buildPatterns);
	}


	/**
	 * Creates a repository path and id-based key to identify a merge request between projects.
	 */
	private static String createMergeRequestKey(MergeRequestIdentifier identifier) {
		// The repository path is lowercased, so identifiers differing only in path case share one
		// key; for example "Org/Repo" with id 7 becomes "org/repo#7".
		return sanitizeRepositoryPath(identifier.repositoryPath()) + "#" + identifier.id();
	}

}
