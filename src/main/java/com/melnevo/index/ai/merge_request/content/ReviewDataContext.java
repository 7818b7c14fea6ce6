/*
 * Gives AI review prompt builders one access point for a single merge request. The constructor
 * opens the project's storage system once, and each public getter reads through a memoized
 * supplier whose loader opens the needed project index and turns missing data or StorageException
 * into ReviewContentException. The loaders build on each other: the merge base comes from the
 * delta, the source head commit from the merge request's sourceHead revision checked against the
 * revision and branch analysis state indexes, the diff from merge base plus source head commit,
 * and the linked issue from the merge base. Any getter runs the loaders it depends on, so callers
 * need no particular call order.
 */
package com.melnevo.index.ai.merge_request.content;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.diff.MergeRequestDiffResult;
import com.melnevo.index.merge_request.diff.MergeRequestDiffer;
import com.melnevo.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Centralized context for accessing data during AI code review prompt generation. This class provides a single point of
 * access for all merge request related data, with lazy caching to avoid redundant computations.
 */
public class ReviewDataContext {

	private static final Logger LOGGER = LogManager.getLogger();

	private final MergeRequestIdentifier mergeRequestIdentifier;
	private final ProjectStorageSystem projectStorageSystem;
	private final IndexLayer indexLayer;
	private final IProjectId projectId;

	/**
	 * Each supplier wraps its loader with memoize, so the loader runs on the first get() and later
	 * getters in this context reuse the result. This is why loaders call other suppliers instead
	 * of reopening indexes themselves.
	 */
	private final SupplierWithException<MergeRequest, ReviewContentException> mergeRequestSupplier =
			SupplierWithException.memoize(this::loadMergeRequest);
	private final SupplierWithException<MergeRequestDeltaIndex.MergeRequestDelta, ReviewContentException> deltaSupplier =
			SupplierWithException.memoize(this::loadDelta);
	private final SupplierWithException<MergeBaseInfo, ReviewContentException> mergeBaseSupplier =
			SupplierWithException.memoize(this::loadMergeBase);

	/**
	 * Holds Optional.empty() when no linked issue resolves, so an absent issue is a normal result
	 * and not an exception.
	 */
	private final SupplierWithException<Optional<MelnevoIssue>, ReviewContentException> mostFrequentlyLinkedIssueSupplier =
			SupplierWithException.memoize(this::loadMostFrequentlyLinkedIssue);

	private final SupplierWithException<CommitDescriptor, ReviewContentException> sourceHeadCommitSupplier =
			SupplierWithException.memoize(this::loadSourceHeadCommit);
	/**
	 * Depends on both mergeBaseSupplier and sourceHeadCommitSupplier, so the diff fails whenever
	 * either of those loads fails.
	 */
	private final SupplierWithException<MergeRequestDiffResult, ReviewContentException> mergeRequestDiffSupplier =
			SupplierWithException.memoize(this::computeMergeRequestDiff);

	/**
	 * Creates a new context for the given merge request.
	 */
	public ReviewDataContext(
			MergeRequestIdentifier mergeRequestIdentifier,
			IndexLayer indexLayer,
			IProjectId projectId
	) throws StorageException {
		this.mergeRequestIdentifier = mergeRequestIdentifier;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		// Opened eagerly, so a StorageException surfaces from the constructor rather than from a
		// later getter. Every loader reads its indexes from this storage system.
		this.projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
	}

	public MergeRequestIdentifier getMergeRequestIdentifier() {
		return mergeRequestIdentifier;
	}

	public ProjectStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	public IProjectId getProjectId() {
		return projectId;
	}

	/**
	 * Gets the merge request, loading it lazily if necessary.
	 *
	 * @throws ReviewContentException if the merge request cannot be loaded
	 */
	public MergeRequest getMergeRequest() throws ReviewContentException {
		return mergeRequestSupplier.get();
	}

	private MergeRequest loadMergeRequest() throws ReviewContentException {
		try {
			MergeRequestIndex index =
					projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
			// An absent merge request and a storage failure both become ReviewContentException,
			// and only the storage failure carries a cause.
			return index.getMergeRequest(mergeRequestIdentifier)
					.orElseThrow(() -> new ReviewContentException(
							"Merge request not found: " + mergeRequestIdentifier));
		} catch (StorageException e) {
			throw new ReviewContentException("Failed to load merge request: " + mergeRequestIdentifier, e);
		}
	}

	/**
	 * Gets the delta for this merge request, loading it lazily if necessary.
	 */
	public MergeRequestDeltaIndex.MergeRequestDelta getMergeRequestDelta() throws ReviewContentException {
		return deltaSupplier.get();
	}

	private MergeRequestDeltaIndex.MergeRequestDelta loadDelta() throws ReviewContentException {
		try {
			MergeRequestDeltaIndex index =
					projectStorageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null);
			// The delta must exist; getMergeBase, the diff and the linked issue all fail with this
			// exception when it is absent.
			return index.getDelta(mergeRequestIdentifier)
					.orElseThrow(() -> new ReviewContentException(
							"Merge request delta is not available for: " + mergeRequestIdentifier));
		} catch (StorageException e) {
			throw new ReviewContentException("Failed to load merge request delta: " + mergeRequestIdentifier, e);
		}
	}

	/**
	 * Gets the merge base for this merge request, loading it lazily if necessary.
	 */
	public MergeBaseInfo getMergeBase() throws ReviewContentException {
		return mergeBaseSupplier.get();
	}

	private MergeBaseInfo loadMergeBase() throws ReviewContentException {
		// Reuses the memoized delta, so a missing delta fails here with the delta message before
		// the null check is reached. A delta without a merge base fails with the merge base
		// message.
		MergeBaseInfo mergeBaseInfo = deltaSupplier.get().mergeBase();
		if (mergeBaseInfo == null) {
			throw new ReviewContentException("No merge base found for: " + mergeRequestIdentifier);
		}
		return mergeBaseInfo;
	}

	/**
	 * Gets the source head commit for this merge request, loading it lazily if necessary.
	 */
	public CommitDescriptor getSourceHeadCommit() throws ReviewContentException {
		return sourceHeadCommitSupplier.get();
	}

	/**
	 * Reads the revision straight from the cached merge request with no index lookup;
	 * loadSourceHeadCommit resolves it to a commit.
	 */
	public String getSourceHeadRevision() throws ReviewContentException {
		return mergeRequestSupplier.get().sourceHead;
	}

	private CommitDescriptor loadSourceHeadCommit() throws ReviewContentException {
		try {
			String sourceHeadRevision = getSourceHeadRevision();
			RepositoryRevisionIndex revisionIndex =
					projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);

			// Maps the revision to a commit through the revision index. An empty result is
			// reported as the commit not yet being analyzed.
			CommitDescriptor sourceHeadCommit = revisionIndex.getFirstProcessedCommit(sourceHeadRevision)
					.orElseThrow(() -> new ReviewContentException(
							"Source head commit is not available for merge request: "
									+ mergeRequestIdentifier
									+ ". The commit may not have been analyzed yet."));
			// Runs after the lookup, so a commit that the revision index knows but the branch
			// analysis state does not report as processed is rejected instead of being returned
			// and cached.
			verifyCommitIsStillAnalyzed(sourceHeadCommit);
			return sourceHeadCommit;
		} catch (StorageException e) {
			throw new ReviewContentException("Failed to load source head commit: " + mergeRequestIdentifier, e);
		}
	}

	private void verifyCommitIsStillAnalyzed(CommitDescriptor sourceHeadCommit)
			throws ReviewContentException, StorageException {
		BranchAnalysisStateIndex analysisStateIndex =
				projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);

		// The descriptor is wrapped in UnresolvedCommitDescriptor because that is the type
		// isCommitProcessed takes. A false result aborts the whole source head load.
		if (!analysisStateIndex.isCommitProcessed(new UnresolvedCommitDescriptor(sourceHeadCommit))) {
			throw new ReviewContentException(
					"Source head commit " + sourceHeadCommit
							+ " of merge request " + mergeRequestIdentifier
							+ " is not analyzed. The branch may have been rolled back and is typically re-analyzed shortly after.");
		}
	}

	/**
	 * Gets the merge request diff, computing it lazily if necessary.
	 */
	public MergeRequestDiffResult getMergeRequestDiff() throws ReviewContentException {
		return mergeRequestDiffSupplier.get();
	}

	private MergeRequestDiffResult computeMergeRequestDiff() throws ReviewContentException {
		try {
			// A new differ is built on each compute, and the memoized supplier limits this to once
			// per context. getMergeBase and getSourceHeadCommit throw ReviewContentException
			// directly, so only storage failures from the differ are wrapped here.
			return new MergeRequestDiffer(projectStorageSystem)
					.computeMergeRequestDiff(getMergeBase(), getSourceHeadCommit());
		} catch (StorageException e) {
			throw new ReviewContentException("Failed to compute merge request diff", e);
		}
	}

	/**
	 * Gets the most frequently linked issue for this merge request, loading it lazily if necessary.
	 */
	public Optional<MelnevoIssue> getMostFrequentlyLinkedIssue() throws ReviewContentException {
		return mostFrequentlyLinkedIssueSupplier.get();
	}

	private Optional<MelnevoIssue> loadMostFrequentlyLinkedIssue() throws ReviewContentException {
		// Called outside the try, so a missing delta or merge base propagates with its own message
		// instead of the generic linked-issues one.
		MergeBaseInfo mergeBase = getMergeBase();
		try {
			return loadMostFrequentlyLinkedIssueForMergeBase(mergeBase);
		} catch (StorageException e) {
			throw new ReviewContentException("Failed to load linked issues for the merge request.", e);
		}
	}

	private Optional<MelnevoIssue> loadMostFrequentlyLinkedIssueForMergeBase(MergeBaseInfo mergeBase)
			throws StorageException {
		RepositoryLogIndex repositoryLogIndex =
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryCommitIssueMappingIndex issueMappingIndex =
				projectStorageSystem.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		// The list may contain the same issue ID several times, and sortIssueIdsByFrequency uses
		// those repeats as the frequency count.
		List<MelnevoIssueId> linkedIssueIds = MergeRequestUtils.getLinkedIssuesForMergeRequest(
				mergeBase, repositoryLogIndex, issueMappingIndex);

		// Having no links is logged as a warning and returned as empty rather than thrown, so
		// prompt building can go on without an issue.
		if (linkedIssueIds.isEmpty()) {
			LOGGER.warn("No linked issues found for merge request {}.", mergeRequestIdentifier);
			return Optional.empty();
		}

		// Opened only once there is at least one ID to resolve.
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		List<MelnevoIssueId> issueIdsByFrequency = sortIssueIdsByFrequency(linkedIssueIds);

		// We try to return the most frequently linked issue first to ensure we return *some* issue if at least one is
		// valid, even if not the most frequent. If none of the linked issues can be resolved, we return an empty
		// Optional.
		for (MelnevoIssueId issueId : issueIdsByFrequency) {
			// A null result means the ID is not in the issue index, and the loop falls through to
			// the next most frequent ID.
			MelnevoIssue issue = issueIndex.getIssue(issueId);
			if (issue != null) {
				return Optional.of(issue);
			}
			LOGGER.debug("Could not find issue with ID '{}' in the index. Trying next issue if present.", issueId);
		}

		// Reached only when no ID resolved. The count covers distinct IDs, because sorting already
		// merged the duplicates.
		int totalIssues = issueIdsByFrequency.size();
		LOGGER.warn("None of the {} issue(s) linked to merge request {} could be resolved in the issue index.",
				totalIssues, mergeRequestIdentifier);
		return Optional.empty();
	}

	private static List<MelnevoIssueId> sortIssueIdsByFrequency(List<MelnevoIssueId> linkedIssueIds) {
		// Counts the occurrences of each ID; for example, [B, A, B, C, A, B] gives B=3, A=2, C=1.
		Map<MelnevoIssueId, Long> idsWithCounts = linkedIssueIds.stream()
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

		// For determinism, we sort by descending count and by issue ID if the counts are the same
		List<Map.Entry<MelnevoIssueId, Long>> sortedByCount = idsWithCounts.entrySet().stream()
				.sorted(Comparator
						.comparingLong(Map.Entry<MelnevoIssueId, Long>::getValue).reversed()
						.thenComparing(Map.Entry::getKey))
				.toList();
		// The cast to log4j's Supplier selects the lazy overload, so the joined string of external
		// IDs and counts is built only when debug logging is enabled.
		LOGGER.debug("Found the following linked issue IDs, ordered by occurrence count: {}",
				(Supplier<?>) () -> sortedByCount.stream()
						.map(entry -> "%s (count: %d)".formatted(entry.getKey().getExternalId(), entry.getValue()))
						.collect(Collectors.joining(", ")));
		// Drops the counts and keeps the order, so the example above yields [B, A, C]. In a tie
		// such as A=2 and C=2, the ID that compares lower under MelnevoIssueId's natural ordering
		// comes first.
		return sortedByCount.stream().map(Map.Entry::getKey).toList();
	}
}
