package com.melnevo.core.index;

import org.solmerio.engine.index.IndexLayer;

import org.solmerio.engine.index.run.scheduling.SchedulingConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An index of all commits analyzed for a project.
 *
 * Keys in that index consist of a branch name and the timestamp of the commit, so that commits on the same branch are
 * stored next to each other.
 *
 * Values in the index contain a {@link ParentedCommitDescriptor}.
 */
@Index(name = CommitDescriptorIndex.NAME, options = {
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { ParentedCommitDescriptor.class })
public class CommitDescriptorIndex extends IndexBase implements ICommitRollbackableIndex, IProjectIndex {

	/**
	 * The name of this index.
	 */
	public final static String NAME = "commit-descriptors";

	/**
	 * Serializer for values.
	 */
	private final static CompactParentedCommitDescriptorSerializer VALUE_SERIALIZER = new CompactParentedCommitDescriptorSerializer();

	/** Serializer for keys. */
	private final static ICommitDescriptorSerializer KEY_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.COMPACT;

	/**
	 * The key under which the name of the project's default branch is stored. It is no commit key, so scans over
	 * all keys skip it.
	 */
	private static final byte[] DEFAULT_BRANCH_NAME_KEY = StringUtils.stringToBytes("##default-branch##");

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Open the index for the given project. */
	public static CommitDescriptorIndex open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			// Maintenance uses an in-memory store.
			return new CommitDescriptorIndex(new InMemoryStore());
		}
		return indexLayer.openNonHistorizedProjectIndex(CommitDescriptorIndex.class, projectId);
	}

	/** Serializes the given commit descriptor to a key. */
	@VisibleForTesting
	static byte @NonNull [] serializeKey(CommitDescriptor commit) {
		return KEY_SERIALIZER.serialize(commit);
	}

	/** Serializes multiple commit descriptors to keys. */
	private static @NonNull List<byte[]> serializeKeys(Collection<CommitDescriptor> keys) throws StorageException {
		return KEY_SERIALIZER.serializeAll(keys);
	}

	/** Converts the given serialized key to a {@link CommitDescriptor}. */
	private static @NonNull CommitDescriptor deserializeKey(byte[] key) {
		return KEY_SERIALIZER.deserialize(key);
	}

	/**
	 * Insert the given commit into the index.
	 */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {
		// Parents must already be stored, so commits have to be inserted in topological order.
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isNotNull(getCommit(parent),
					"Encountered non-existing parent " + parent + " of commit " + commit);
		}
		store.put(serializeKey(commit.getCommit()), VALUE_SERIALIZER.serialize(commit));
	}

	/**
	 * Returns the commit at the provided {@link CommitDescriptor}, or null if there is no commit stored in the index
	 * at that position.
	 */
	public @Nullable ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(serializeKey(commit));
		if (value == null) {
			return null;
		}
		return VALUE_SERIALIZER.deserialize(value);
	}

	/**
	 * Returns the commits stored at the provided {@link CommitDescriptor}s. If there is no commit stored at a
	 * provided {@link CommitDescriptor}, null will be returned at the appropriate position in the returned list.
	 * List order is equal to the provided keys.
	 */
	public List<@Nullable ParentedCommitDescriptor> getCommits(Collection<CommitDescriptor> commits)
			throws StorageException {
		return getCommitsForKeys(serializeKeys(commits));
	}

	/** Returns the deserialized values for keys. */
	private List<@Nullable ParentedCommitDescriptor> getCommitsForKeys(List<byte[]> keys) throws StorageException {
		List<byte @Nullable[]> values = store.get(keys);
		List<ParentedCommitDescriptor> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			if (value == null) {
				result.add(null);
				continue;
			}
			result.add(VALUE_SERIALIZER.deserialize(value));
		}
		return result;
	}

	/** Returns all commits currently in the index. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		ArrayList<ParentedCommitDescriptor> result = new ArrayList<>();
		var callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				if (!Arrays.equals(key, DEFAULT_BRANCH_NAME_KEY)) {
					var deserialized = VALUE_SERIALIZER.deserialize(value);
					synchronized (result) {
						result.add(deserialized);
					}
				}
			}
		};
		// An empty prefix matches every key, so the whole index is scanned. Errors thrown inside
		// the callback are collected and rethrown after the scan.
		store.scan(new byte[0], callback);
		callback.throwCaughtException();
		return result;
	}

	/** Returns all commits on the given branch. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(@NonNull String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		var callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
					var deserialized = VALUE_SERIALIZER.deserialize(value);
					synchronized (commits) {
						commits.add(deserialized);
					}
				}
			}
		};
		// The branch name bytes form the key prefix. Keys of longer branch names that share this
		// prefix are filtered out by the length check.
		store.scan(StringUtils.stringToBytes(branchName), callback);
		callback.throwCaughtException();
		// The scan callback may run out of key order, so the result is sorted afterwards.
		Collections.sort(commits);
		return commits;
	}

	/** Scanner for the commit history. */
	public class CommitHistoryScanner {
		/**
		 * Holds commits that were seen but not yet passed on, newest first, so the history is
		 * emitted in descending timestamp order across merges.
		 */
		private final PriorityQueue<CommitDescriptor> unresolvedCommits = new PriorityQueue<>(
				Comparator.reverseOrder());
		/**
		 * Every commit ever queued, so a commit reachable along several parent paths is emitted
		 * only once.
		 */
		private final HashSet<CommitDescriptor> encounteredCommits = new HashSet<>();
		/**
		 * Raw values loaded branch by branch and kept across calls, so later scans on the same
		 * branch do not read the store again.
		 */
		private final HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();
		private final CommitDescriptor latestCommitToConsider;
		private long lowerTimestampBoundary;
		private boolean foundFirstCommit = false;

		private CommitHistoryScanner(CommitDescriptor latestCommitToConsider) {
			this.latestCommitToConsider = latestCommitToConsider;
			lowerTimestampBoundary = latestCommitToConsider.getTimestamp();
		}

		/**
		 * Scans the history starting from the latest commit given in
		 * {@link #getCommitHistoryCollector(CommitDescriptor)} and passes each commit to the provided callback.
		 *
		 * @param timeRange
		 *            the range until which the commits are collected. Starting from the current lower timestamp
		 *            boundary of this scanner, all commits up to {@code getLowerTimestampBoundary() - timeRange} are
		 *            passed to the provided commit consumer.
		 */
		public void scanTimeRange(long timeRange, Consumer<? super ParentedCommitDescriptor> commitDescriptorConsumer)
				throws StorageException {
			CCSMAssert.isTrue(timeRange >= 0, "Can't scan negative time range.");
			// The result is clamped at zero, so a time range larger than the current boundary
			// cannot produce a negative start timestamp.
			scanStartTimestamp(Math.max(0L, lowerTimestampBoundary - timeRange), commitDescriptorConsumer);
		}

		/**
		 * Scans the history starting from the latest commit given in
		 * {@link #getCommitHistoryCollector(CommitDescriptor)} and passes each commit to the provided callback.
		 *
		 * @param lowerTimestampBoundary
		 *            the boundary until which the commits are collected. All commits more recent than this boundary
		 *            up to the {@link #latestCommitToConsider} given where the {@link CommitHistoryScanner} is
		 *            constructed are passed to the provided commit consumer.
		 */
		public void scanStartTimestamp(long lowerTimestampBoundary,
				Consumer<? super ParentedCommitDescriptor> commitDescriptorConsumer) throws StorageException {
			// The boundary may only move backwards in time. Each call continues the scan from
			// where the previous one ended.
			CCSMAssert.isTrue(this.lowerTimestampBoundary >= lowerTimestampBoundary, "Can't scan into the future");
			this.lowerTimestampBoundary = lowerTimestampBoundary;
			loadFirstCommitIfNeeded();

			// Processing stops at the first commit not newer than the boundary. That commit stays
			// queued, so a later call with a lower boundary resumes exactly where this one
			// stopped.
			CommitDescriptor unresolvedCommit = unresolvedCommits.peek();
			while (unresolvedCommit != null && unresolvedCommit.getTimestamp() > this.lowerTimestampBoundary) {
				ParentedCommitDescriptor resolvedCommit = getParentedCommit(unresolvedCommit);
				CCSMAssert.isNotNull(resolvedCommit,
						"Inconsistent commit cache or commit index encountered while collecting commit history.");

				commitDescriptorConsumer.accept(resolvedCommit);
				Set<CommitDescriptor> newCommits = CollectionUtils.differenceSet(resolvedCommit.getParentCommits(),
						encounteredCommits);
				unresolvedCommits.addAll(newCommits);
				encounteredCommits.addAll(newCommits);
				// Polling after adding the parents still removes the commit that was just
				// resolved. Its parents are strictly older, so they cannot move ahead of it in the
				// newest-first queue.
				unresolvedCommits.poll();
				unresolvedCommit = unresolvedCommits.peek();
			}
		}

		/**
		 * If we haven't found the first commit in the history already, load it from the index.
		 */
		private void loadFirstCommitIfNeeded() throws StorageException {
			if (foundFirstCommit) {
				return;
			}
			Optional<CommitDescriptor> firstCommitInHistory = getFirstActualCommitBeforeOrAt(latestCommitToConsider,
					lowerTimestampBoundary);
			// If no commit exists yet within the boundary, the flag stays false and a later call
			// with a lower boundary tries again.
			foundFirstCommit = firstCommitInHistory.isPresent();
			firstCommitInHistory.ifPresent(unresolvedCommits::add);
			firstCommitInHistory.ifPresent(encounteredCommits::add);
		}

		/**
		 * Returns the lowest timestamp boundary up to which this scanner has provided commits to its consumer.
		 */
		public long getLowerTimestampBoundary() {
			return lowerTimestampBoundary;
		}

		/**
		 * Resolve a commit from a unresolved commit descriptor. A full commit descriptor (with parent commits) is
		 * fetched from the index if it hasn't been loaded already and provided by the commit cache.
		 */
		private ParentedCommitDescriptor getParentedCommit(CommitDescriptor commitWithoutParents)
				throws StorageException {
			if (!commitCache.containsKey(commitWithoutParents)) {
				// Only commits from the current lower boundary up to the requested commit are
				// cached, so the range loaded depends on how far the scan has advanced.
				loadAllCommitsOnBranchIntoCache(commitWithoutParents, lowerTimestampBoundary, commitCache);
			}
			return VALUE_SERIALIZER.deserialize(commitCache.get(commitWithoutParents));
		}
	}

	/**
	 * Get a collector to collect the commit history backwards from the given latest commit to include. This method
	 * does no reads of the datastore. Each {@link CommitHistoryScanner#scanTimeRange(long, Consumer)} call
	 * incrementally loads commit descriptors.
	 *
	 * @param lastCommitToConsider
	 *            the latest commit to include
	 */
	public CommitHistoryScanner getCommitHistoryCollector(CommitDescriptor lastCommitToConsider) {
		return new CommitHistoryScanner(lastCommitToConsider);
	}

	/**
	 * Returns the commit history back from the given last commit until the given minimum timestamp. The minimum
	 * timestamp marks the lower boundary for the commit log.
	 *
	 * Returns all commits reachable via resolved parent commits which are stored in the index.
	 *
	 * @param lastCommitToConsider
	 *            the most recent commit to be considered for the history.
	 * @param lowerTimestampBoundary
	 *            all commits in the history are expected to be more recent than this timestamp.
	 */
	public List<CommitDescriptor> getCommitHistory(CommitDescriptor lastCommitToConsider, long lowerTimestampBoundary)
			throws StorageException {
		CommitHistoryScanner commitHistoryScanner = getCommitHistoryCollector(lastCommitToConsider);
		List<CommitDescriptor> result = new ArrayList<>();
		// Clamped at zero so that a lower boundary newer than the last commit yields an empty scan
		// instead of failing the non-negative assertion.
		long timeRange = Math.max(0, lastCommitToConsider.getTimestamp() - lowerTimestampBoundary);
		commitHistoryScanner.scanTimeRange(timeRange, parentedCommit -> result.add(parentedCommit.getCommit()));
		return CollectionUtils.sort(result);
	}

	/**
	 * Given the set of candidates, return the candidates which may be reached traversing the commit parent relation
	 * backwards from lastCommitToConsider.
	 */
	public Set<CommitDescriptor> reachableCommitsBackwardsFrom(CommitDescriptor lastCommitToConsider,
			Set<CommitDescriptor> candidates) throws StorageException {
		Set<CommitDescriptor> candidatesBeforeOrAtLastCommit = candidates.stream()
				.filter(candidate -> candidate.getTimestamp() <= lastCommitToConsider.getTimestamp())
				.collect(Collectors.toSet());
		// Only candidates on the same branch and not newer than lastCommitToConsider count as
		// reachable when they are stored, without any walk over the history.
		Set<CommitDescriptor> candidatesOnTheBranch = candidatesBeforeOrAtLastCommit.stream()
				.filter(lastCommitToConsider::isOnSameBranchAs).collect(Collectors.toSet());
		Set<CommitDescriptor> candidatesOffTheBranch = CollectionUtils.differenceSet(candidatesBeforeOrAtLastCommit,
				candidatesOnTheBranch);

		// Candidates on the same branch are looked up directly in the store, candidates on other branches are
		// found by traversing the history.
		return CollectionUtils.unionSet(storedCommitsAmong(candidatesOnTheBranch),
				reachableCommitsByScanningTheHistory(lastCommitToConsider, candidatesOffTheBranch));
	}

	private Set<CommitDescriptor> storedCommitsAmong(Set<CommitDescriptor> commits) throws StorageException {
		if (commits.isEmpty()) {
			return Set.of();
		}
		return getCommits(commits).stream().filter(Objects::nonNull).map(ParentedCommitDescriptor::getCommit)
				.collect(Collectors.toSet());
	}

	private Set<CommitDescriptor> reachableCommitsByScanningTheHistory(CommitDescriptor lastCommitToConsider,
			Set<CommitDescriptor> candidates) throws StorageException {
		if (candidates.isEmpty()) {
			return Set.of();
		}
		long oldestCandidateTimestamp = candidates.stream().mapToLong(CommitDescriptor::getTimestamp).min()
				.getAsLong();
		// Subtracting one places the oldest candidate strictly above the boundary, so the history
		// still includes it.
		List<CommitDescriptor> history = getCommitHistory(lastCommitToConsider, oldestCandidateTimestamp - 1);
		return history.stream().filter(candidates::contains).collect(Collectors.toSet());
	}

	/**
	 * Returns the most recent commit in the index for the given branch.
	 */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		// The list is sorted, so its last element is the most recent commit. An empty branch gives
		// an empty Optional.
		return Optional.ofNullable(CollectionUtils.getLast(getCommitsForBranch(branchName)));
	}

	/**
	 * Returns a history of all parent commits of the given commit by always traversing first-parent relations (ignoring
	 * possible merge providing parents). These will be loaded and returned.
	 */
	public List<ParentedCommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor child,
			long lowerTimestampBoundary) throws StorageException {
		ArrayList<ParentedCommitDescriptor> parents = new ArrayList<>();
		ParentedCommitDescriptor current = getCommit(child);
		if (current != null) {
			parents.add(current);
		}
		HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();
		while (current != null) {
			CommitDescriptor currentParentCommit = current.getFirstParentCommit();
			if (currentParentCommit == null) {
				break;
			}
			// A single branch scan fills the cache for all later first parents on the same branch.
			// Loading again is needed only when the walk crosses to another branch.
			if (!commitCache.containsKey(currentParentCommit)) {
				loadAllCommitsOnBranchIntoCache(currentParentCommit, lowerTimestampBoundary, commitCache);
			}
			// The parent is still missing after loading, either because it is not stored or
			// because it lies at or below the lower boundary.
			if (!commitCache.containsKey(currentParentCommit)) {
				// Immediate parent doesn't exist in index.
				break;
			}
			current = VALUE_SERIALIZER.deserialize(commitCache.get(currentParentCommit));
			// The walk stops at the first parent at or below the boundary, and that parent is not
			// added. The starting commit itself is added without any timestamp check.
			if (current.getTimestamp() <= lowerTimestampBoundary) {
				break;
			}
			parents.add(current);
		}
		return parents;
	}

	/** Loads all commits on the given branch into the cache to optimize future queries. */
	private void loadAllCommitsOnBranchIntoCache(CommitDescriptor child, long lowerTimestampBoundary,
			HashMap<CommitDescriptor, byte[]> cache) throws StorageException {
		String branchName = child.getBranchName();
		store.scan(serializeKey(new CommitDescriptor(branchName, lowerTimestampBoundary)),
				serializeKey(child.cloneWithIncrementedTimestamp()), (key, value) -> {
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						var deserialized = deserializeKey(key);
						synchronized (cache) {
							cache.put(deserialized, value);
						}
					}
				});
	}

	/**
	 * Returns the first commit before the provided commit, so this is equivalent to the
	 * {@link #getFirstActualCommitBeforeOrAt(CommitDescriptor, long)} called on the previous timestamp of the
	 * commit.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBefore(CommitDescriptor commit, long lowerTimestampBoundary)
			throws StorageException {
		return getFirstActualCommitBeforeOrAt(commit.cloneWithDecrementedTimestamp(), lowerTimestampBoundary);
	}

	/**
	 * For a commit C, check if it's present in the store. If yes, return C. If no, return C' with the <i>highest
	 * timestamp</i> such that C'.branchName = C.branchName and C'.timestamp < C.timestamp.
	 * <p>
	 * If the timestamp of C is {@value Long#MAX_VALUE}, the direct retrieval is skipped. Otherwise the upper boundary
	 * of the scan is incremented by one.
	 *
	 * @param lowerTimestampBoundary
	 *            The timestamp from which on should be scanned to find a commit
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit,
			long lowerTimestampBoundary) throws StorageException {
		long upperTimestampBoundary = commit.getTimestamp();
		// At Long.MAX_VALUE the direct lookup is skipped and the boundary is not incremented,
		// because adding one would overflow to a negative value and make the scan range empty. The
		// exclusive end bound then leaves out a commit stored at exactly Long.MAX_VALUE.
		if (upperTimestampBoundary < Long.MAX_VALUE) {
			byte[] directHit = store.get(serializeKey(commit));
			if (directHit != null) {
				return Optional.of(commit);
			}
			// The scan end is exclusive, so adding one makes the commit's own timestamp part of
			// the range. For example, a timestamp of 100 becomes an end key of 101.
			upperTimestampBoundary += 1;
		}
		AtomicReference<CommitDescriptor> max = new AtomicReference<>();
		String branchName = commit.getBranchName();
		store.scanKeys(serializeKey(new CommitDescriptor(branchName, lowerTimestampBoundary)),
				serializeKey(new CommitDescriptor(branchName, upperTimestampBoundary)), (key, value) -> {
					// The scan prefix also matches branches whose names extend this one, such as
					// "main" and "main2", so only keys of exactly this branch's length take part.
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						var deserialized = deserializeKey(key);
						// Keeps the greatest descriptor seen so far in a way that is safe when
						// callbacks run concurrently. The null-first comparator treats the
						// initially empty reference as smaller than any commit.
						max.accumulateAndGet(deserialized,
								ComparableUtils.maxBy(Comparator.nullsFirst(Comparator.naturalOrder())));
					}
				});
		return Optional.ofNullable(max.get());
	}

	/**
	 * Returns whether the given key has exactly the length of a key of the given branch, so keys of other branches
	 * whose names start with the given branch name are excluded.
	 */
	static boolean keyLengthMatchesBranchNameLengthExactly(byte[] key, String branchName) {
		// Every key of a branch has the same length as its branch-root key, because the timestamp
		// part has a fixed length in the compact key serializer.
		byte[] branchTimestampKeyFromBranchName = serializeKey(CommitDescriptor.branchRoot(branchName));
		return key.length == branchTimestampKeyFromBranchName.length;
	}

	/**
	 * Returns all commits on the same branch between the given commits (including them).
	 */
	public List<CommitDescriptor> getAllCommitsOnBranchBetweenInclusive(CommitDescriptor startCommit,
			CommitDescriptor endCommit) throws StorageException {
		CCSMAssert.isTrue(startCommit.getTimestamp() <= endCommit.getTimestamp(),
				"Start commit must be before end commit");
		CCSMAssert.isTrue(startCommit.getBranchName().equals(endCommit.getBranchName()),
				"Can only get commit range for one specific branch, however two different branches were given: "
						+ startCommit.getBranchName() + ", " + endCommit.getBranchName());

		// The end key of the scan is exclusive, so it is raised by one to include endCommit
		// itself. At Long.MAX_VALUE it is left as is to avoid overflow, which excludes a commit at
		// exactly that timestamp.
		if (endCommit.getTimestamp() < Long.MAX_VALUE) {
			endCommit = endCommit.cloneWithIncrementedTimestamp();
		}

		String branchName = startCommit.getBranchName();
		List<CommitDescriptor> commitDescriptors = new ArrayList<>();
		store.scanKeys(serializeKey(startCommit), serializeKey(endCommit), (key, value) -> {
			if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
				var deserialized = deserializeKey(key);
				synchronized (commitDescriptors) {
					commitDescriptors.add(deserialized);
				}
			}
		});
		return commitDescriptors;
	}

	/** Stores the name of the project's default branch. */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {
		store.put(DEFAULT_BRANCH_NAME_KEY, StringUtils.stringToBytes(defaultBranchName));
	}

	/**
	 * Returns the name of the project's default branch.
	 *
	 * @throws StorageException if it has not been set yet
	 */
	public String getDefaultBranchName() throws StorageException {
		byte[] value = store.get(DEFAULT_BRANCH_NAME_KEY);
		if (value == null) {
			throw new StorageException("Default branch not yet set");
		}
		return StringUtils.bytesToString(value);
	}

	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException {
		// Removes only the given commits. Commits that reference them as parents are left
		// untouched.
		store.remove(serializeKeys(commits));
	}
}
