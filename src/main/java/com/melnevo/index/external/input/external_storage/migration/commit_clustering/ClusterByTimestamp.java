package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import com.google.common.collect.Iterables;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Partitions external analysis uploads into clusters of commits, such that all commits in a cluster are compatible with
 * the same code commit (i.e. the chronologically previous commit on the branch for which code revisions are known
 * that is at most {@value MOVE_TO_CODE_COMMIT_TOLERANCE_INTERVAL_MILLIS} milliseconds earlier).
 */
public class ClusterByTimestamp {

	/** Commits are migrated using non-native timestamps up to 500ms away */
	private static final int MOVE_TO_CODE_COMMIT_TOLERANCE_INTERVAL_MILLIS = 500;

	private final Logger logger;
	private final Map<String, ListMap<Long, String>> knownRevisionsByTimestampByBranch;

	@VisibleForTesting
	ClusterByTimestamp(
			Map<String, ListMap<Long, String>> knownRevisionsByTimestampByBranch,
			Logger logger
	) {
		this.knownRevisionsByTimestampByBranch = knownRevisionsByTimestampByBranch;
		this.logger = logger;
	}

	/**
	 * @return a list of clusters of commits based on the timestamp information.
	 * <p>
	 * All {@link CommitDescriptor}s in the result are supposed to belong to the same project, but can come from
	 * different branches. They are collected per branch. For each branch, the method iterates over the sorted commits
	 * until it finds a gap in the commit timestamp range and creates a new cluster. The timestamp of each cluster is
	 * then set to the previous known commit on that branch if it lies within the tolerance interval, otherwise to the
	 * timestamp of the cluster's first commit.
	 */
	public static List<CommitCluster> clusterCommits(
			ListMap<String, CommitAndPartition> uploadCommits,
			RepositoryRevisionIndex repositoryRevisionIndex,
			Logger logger
	) throws StorageException {
		logger.info("All uploads will be migrated to a cluster of close commits " +
				"if there are some, otherwise they will be migrated using their current branch and timestamp.");
		return new ClusterByTimestamp(
				getKnownRevisionsByTimestampByBranch(repositoryRevisionIndex, logger),
				logger
		).clusterCommits(uploadCommits);
	}

	private static Map<String, ListMap<Long, String>> getKnownRevisionsByTimestampByBranch(
			RepositoryRevisionIndex repositoryRevisionIndex,
			Logger logger
	) throws StorageException {
		logger.traceEntry("Looking up known revisions.");
		PairList<CommitDescriptor, RevisionAndRepository> allKnownRepositoryRevisions =
				repositoryRevisionIndex.getAllKnownRepositoryRevisions();
		Map<String, ListMap<Long, String>> knownRevisionsByTimestampByBranch = new HashMap<>();
		for (Pair<CommitDescriptor, RevisionAndRepository> knownRevision : allKnownRepositoryRevisions) {
			// Groups revisions first by branch, then by commit timestamp; several revisions may
			// share one timestamp.
			if (!knownRevisionsByTimestampByBranch.containsKey(knownRevision.getFirst().getBranchName())) {
				knownRevisionsByTimestampByBranch.put(knownRevision.getFirst().getBranchName(), new ListMap<>());
			}
			ListMap<Long, String> revisionsByTimestamp =
					knownRevisionsByTimestampByBranch.get(knownRevision.getFirst().getBranchName());

			revisionsByTimestamp.add(knownRevision.getFirst().getTimestamp(), knownRevision.getSecond().revision());
		}
		return logger.traceExit("Found known revisions in branches {}", knownRevisionsByTimestampByBranch);
	}

	@VisibleForTesting
	List<CommitCluster> clusterCommits(
			ListMap<String, CommitAndPartition> uploadCommits
	) {
		ListMap<String, CommitCluster> commitClustersByBranch = new ListMap<>();

		for (Iterator<Map.Entry<String, List<CommitAndPartition>>> iteratorByBranch = uploadCommits.iterator(); iteratorByBranch
				.hasNext(); ) {
			Map.Entry<String, List<CommitAndPartition>> entry = iteratorByBranch.next();
			String branch = entry.getKey();
			List<CommitAndPartition> uploadCommitsOnBranch = entry.getValue();

			// A branch without known code revisions gets an empty map, so its clusters fall back
			// to upload timestamps.
			ListMap<Long, String> revisionsByTimestampOnBranch =
					knownRevisionsByTimestampByBranch.getOrDefault(branch, ListMap.emptyMap());

			// Sorting matters: clusterUploads only compares each commit with the one polled before
			// it.
			Queue<CommitAndPartition> sortedUploadCommitsOnBranch =
					uploadCommitsOnBranch.stream().sorted().collect(Collectors.toCollection(ArrayDeque::new));
			List<Long> sortedCodeTimestampsOnBranch =
					revisionsByTimestampOnBranch.getKeys().stream().sorted().toList();

			List<CommitCluster> commitClusters = clusterCommitsOnBranch(
					sortedUploadCommitsOnBranch, sortedCodeTimestampsOnBranch, revisionsByTimestampOnBranch
			);
			commitClustersByBranch.addAll(branch, commitClusters);
			logger.trace("Clustered commits for branch {}: {}", branch, commitClusters);
		}

		// Clusters of each branch stay sorted by target timestamp, but branches are concatenated
		// in map iteration order.
		return commitClustersByBranch.getValues();
	}

	private static List<CommitCluster> clusterCommitsOnBranch(
			Queue<CommitAndPartition> uploadCommits,
			List<Long> codeTimestamps,
			ListMap<Long, String> revisionsByTimestampOnBranch
	) {
		ListMap<ClusterTarget, CommitAndPartition> commitClusters = new ListMap<>();

		List<List<CommitAndPartition>> uploadClusters = clusterUploads(uploadCommits);

		ListMap<ClusterTarget, CommitAndPartition> target =
				useCodeCommitOrUploadCommitAsTarget(codeTimestamps, uploadClusters, revisionsByTimestampOnBranch);

		commitClusters.addAll(target);
		return commitClusters.entrySet().stream().map(
				cluster -> new CommitCluster(
						cluster.getKey().commit(),
						cluster.getKey().revision(),
						cluster.getValue()
				)
		).sorted(
				Comparator.comparingLong(cluster -> cluster.storageTargetCommit().getTimestamp())
		).toList();
	}

	private static ListMap<ClusterTarget, CommitAndPartition> useCodeCommitOrUploadCommitAsTarget(
			List<Long> codeTimestamps,
			List<List<CommitAndPartition>> uploadClusters,
			ListMap<Long, String> revisionsByTimestampOnBranch
	) {
		ListMap<ClusterTarget, CommitAndPartition> commitClusters = new ListMap<>();
		for (List<CommitAndPartition> uploadCluster : uploadClusters) {
			// Clusters are never empty, since clusterUploads starts each one with a polled commit.
			CommitDescriptor firstUploadCommit = uploadCluster.getFirst().commit();
			// The nearest next smallest code timestamp to the first upload commit can either be close (then we use
			// this as the target timestamp) or far away (then we use the upload commit timestamp).
			long targetTimestamp =
					findTargetTimestamp(codeTimestamps, firstUploadCommit.getTimestamp());
			// With several revisions at one timestamp, the first is used; when the target is the
			// upload timestamp with no code revision there, the revision is null.
			String revision = revisionsByTimestampOnBranch
					.getCollectionOrElse(targetTimestamp, Collections.emptyList())
					.stream()
					.findFirst()
					.orElse(null);
			CommitDescriptor targetCommit = new CommitDescriptor(firstUploadCommit.getBranchName(), targetTimestamp);
			// Two upload clusters that resolve to the same target commit and revision are merged
			// into one entry here.
			commitClusters.addAll(new ClusterTarget(targetCommit, revision), uploadCluster);
		}
		return commitClusters;
	}

	/** Finds the target timestamp for migrating a cluster of uploads. */
	private static Long findTargetTimestamp(List<Long> codeTimestamps, long firstUploadCommitTimestamp) {
		// Take the next smallest code timestamp to our first upload commit timestamp (or the same timestamp if
		// this timestamp exactly matches a code timestamp).
		long potentialTargetTimestamp = findNextSmallestCodeTimestamp(codeTimestamps, firstUploadCommitTimestamp);
		// For example, a code commit at 1000 and a first upload at 1400 are 400ms apart, so 1000
		// is used; an upload at 1600 is 600ms away and keeps 1600.
		if (isOutsideToleranceInterval(potentialTargetTimestamp, firstUploadCommitTimestamp)) {
			// If the potential target timestamp is outside our tolerance interval to migrate to, we will move the
			// data to migrate to the first upload commit timestamp, the one that will automatically get generated
			// when migrating the upload data
			return firstUploadCommitTimestamp;
		}
		return potentialTargetTimestamp;
	}

	/**
	 * Never negative in practice, because the code timestamp is at most the upload timestamp.
	 */
	private static boolean isOutsideToleranceInterval(long codeCommitTimestamp, long uploadCommitTimestamp) {
		return uploadCommitTimestamp - codeCommitTimestamp > MOVE_TO_CODE_COMMIT_TOLERANCE_INTERVAL_MILLIS;
	}

	/**
	 * Finds the next smallest code commit in the {@code codeTimestamps} range compared to the
	 * {@code firstUploadTimestamp} or returns the {@code firstUploadTimestamp} if the {@code codeTimestamps} range is
	 * empty or contains only greater timestamps.
	 *
	 * @param codeTimestamps          A list of timestamps in increasing order, i.e. first smaller then greater.
	 * @param firstUploadTimestamp    the timestamp of the first of an ordered list of upload commits
	 */
	@VisibleForTesting
	static long findNextSmallestCodeTimestamp(List<Long> codeTimestamps, long firstUploadTimestamp) {
		// This early return also keeps the binary search below from yielding index -1.
		if (codeTimestamps.isEmpty() || codeTimestamps.get(0) > firstUploadTimestamp) {
			return firstUploadTimestamp;
		}
		int index = Collections.binarySearch(codeTimestamps, firstUploadTimestamp);
		// A miss returns -(insertionPoint) - 1, so -index - 2 is the element just before the
		// insertion point. For example, searching 25 in [10, 20, 30] gives -3, and resultIndex 1
		// selects 20.
		int resultIndex = index >= 0 ? index : -index - 2;
		return codeTimestamps.get(resultIndex);
	}

	/**
	 * All uploads that are directly after each other (their timestamps are directly after each other) are clustered in
	 * one cluster. With a gap between the uploads on a branch, a new cluster is started.
	 */
	private static List<List<CommitAndPartition>> clusterUploads(
			Queue<CommitAndPartition> uploadCommits
	) {
		ArrayList<List<CommitAndPartition>> clusteredCommits = new ArrayList<>();
		while (!uploadCommits.isEmpty()) {
			CommitAndPartition commitDescriptor = uploadCommits.poll();
			List<CommitAndPartition> cluster = new ArrayList<>();
			cluster.add(commitDescriptor);
			// Only timestamps exactly 1ms apart stay in one cluster; equal timestamps or a gap of
			// 2ms start a new cluster.
			while (!uploadCommits.isEmpty() && isDirectSuccessor(uploadCommits.peek(), Iterables.getLast(cluster))) {
				cluster.add(Objects.requireNonNull(uploadCommits.poll(),
						"Should only be null if the collection was empty."));
			}
			clusteredCommits.add(cluster);
		}
		return clusteredCommits;
	}

	private static boolean isDirectSuccessor(
			CommitAndPartition successorCandidate,
			CommitAndPartition predecessorCandidate
	) {
		// Branches are not compared here, since callers pass commits of one branch only.
		return successorCandidate.commit().getTimestamp() == predecessorCandidate.commit().getTimestamp() + 1L;
	}

	private record ClusterTarget(CommitDescriptor commit, @Nullable String revision) {

	}
}
