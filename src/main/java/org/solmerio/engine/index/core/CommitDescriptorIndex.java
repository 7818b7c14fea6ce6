package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores all {@link ParentedCommitDescriptor}s and allows querying in different ways.
 */
@Index(name = CommitDescriptorIndex.NAME, options = EStorageOption.COMMIT_ISOLATED)
public class CommitDescriptorIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "commit-descriptors";

	/** Key used to store the default branch name. */
	private static final String DEFAULT_BRANCH_NAME_KEY = "##default-branch##";

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Insert a new commit. Asserts that the given parent commits already existed when this commit was created. */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			// Parents must already be stored, so commits have to be inserted parents first.
			CCSMAssert.isFalse(parent.equals(commit), "May not be parent of itself!");
			CCSMAssert.isNotNull(getCommit(parent), "Encountered non-existing parent " + parent + " of commit " + commit);
		}

		// We always transform the provided {@link ParentedCommitDescriptor} into an exact instance.
		commit = ParentedCommitDescriptor.cleanCopyOf(commit);
		// The key is branch plus timestamp, so a second commit with the same branch and timestamp
		// overwrites the first.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(commit));
	}

	/** Returns the {@link ParentedCommitDescriptor} for the given {@link CommitDescriptor} or null if not present. */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
	}

	/** Returns the {@link ParentedCommitDescriptor}s for all given {@link CommitDescriptor}s. */
	public List<ParentedCommitDescriptor> getCommits(List<CommitDescriptor> commits) throws StorageException {
		return getCommitsForKeys(CollectionUtils.map(commits, CommitDescriptor::toBranchTimestampKey));
	}

	/** Returns {@link ParentedCommitDescriptor}s for all given keys. */
	private List<ParentedCommitDescriptor> getCommitsForKeys(List<byte[]> keys) throws StorageException {
		return CollectionUtils.mapWithException(store.get(keys), bytes -> StorageUtils.deserialize(bytes));
	}

	/** Returns {@link ParentedCommitDescriptor}s for all known commits. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		// The default branch name is stored in the same key space as commits, so its key must be
		// excluded before deserializing.
		byte[] defaultBranchKeyBytes = StringUtils.stringToBytes(DEFAULT_BRANCH_NAME_KEY);

		// We filter out the key that is used for storing the default branch name, as it is not a valid commit key.
		List<byte[]> keys = CollectionUtils.filter(StorageUtils.listKeys(store), key -> !Arrays.equals(defaultBranchKeyBytes, key));
		return getCommitsForKeys(keys);
	}

	/** Returns all commits for a specific branch name, sorted in chronological order. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				if (!keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
					// We skip this key if the byte length does not match exactly, as this implies that this key is not for
					// the exact branch name we scanned for but one starting with this one.
					// Thanks to this we don't have to deserialize and discard this entry.
					return;
				}
				commits.add(StorageUtils.deserialize(value));
			}
		};
		// This is a prefix scan, so it also returns keys of longer branch names that start with
		// this one; the length check in the callback drops them.
		store.scan(StringUtils.stringToBytes(branchName), callback);
		// Exceptions raised inside the callback are held until the scan ends and are rethrown
		// here.
		callback.throwCaughtException();
		// Sorting by natural order gives the chronological order promised to callers.
		Collections.sort(commits);
		return commits;
	}

	/** Allows scanning the history of the repository. */
	public class CommitHistoryScanner {

		/**
		 * Unresolved commit history that we still want to scan. This is stored as commit without parents and we only load the
		 * parents if actually required.
		 */
		private final PriorityQueue<CommitDescriptor> unresolvedCommits = new PriorityQueue<>(
				(c1, c2) -> {
					// We want the most recent commit to be first.
					return -c1.compareTo(c2);
				});

		/** Set of all encountered commits, to avoid scanning commits twice and reducing what must be put in unresolvedCommits. */
		private final HashSet<CommitDescriptor> encounteredCommits = new HashSet<>();

		/**
		 * Cache of serialized commits. Commits are loaded for a whole branch range at once to avoid doing multiple
		 * store-ops.
		 */
		private final HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();

		/** The latest commit whose history is scanned. */
		private final CommitDescriptor latestCommitToConsider;

		/** Current timestamp until which users of this {@link CommitHistoryScanner} may collect commit history. */
		private long lowerTimestampBoundary;

		/** True if {@link #unresolvedCommits} contains the first commit of {@link #latestCommitToConsider}'s history. */
		private boolean foundFirstCommit = false;

		/** Constructor. */
		private CommitHistoryScanner(CommitDescriptor latestCommitToConsider) {
			this.latestCommitToConsider = latestCommitToConsider;
			// The boundary starts at the latest commit and moves further back with each
			// scanTimeRange call. Repeated calls therefore widen the window instead of rescanning
			// it.
			this.lowerTimestampBoundary = latestCommitToConsider.getTimestamp();
			// Note that we do not load the first commit here and do so when it is actually necessary
		}

		/** Call a consumer for every commit for a single branch in the given timestamp range, consumes commits sorted by decreasing timestamp. */
		public void scanTimeRange(long timeRange, Consumer<ParentedCommitDescriptor> commitDescriptorConsumer) throws StorageException {
			CCSMAssert.isTrue(timeRange >= 0, "Can't scan negative time range.");

			// Clamped at 0. Starting at 1000, scanTimeRange(300) twice moves the boundary to 700
			// and then 400.
			lowerTimestampBoundary = Math.max(0, lowerTimestampBoundary - timeRange);
			// If no commit exists in the current window, this is retried on the next, wider call.
			loadFirstCommitIfNeeded();

			CommitDescriptor nextCommit = unresolvedCommits.peek();
			// The comparison is strict, so a commit exactly at the boundary stays queued for a
			// later call.
			while (nextCommit != null && nextCommit.getTimestamp() > lowerTimestampBoundary) {
				ParentedCommitDescriptor commitWithParents = getParentedCommit(nextCommit);
				CCSMAssert.isNotNull(commitWithParents, "Inconsistent commit cache or commit index encountered while collecting commit history.");
				commitDescriptorConsumer.accept(commitWithParents);

				// Only parents not yet encountered are queued, so a commit reached through several
				// merge paths is consumed once.
				Set<CommitDescriptor> newCommits = CollectionUtils.differenceSet(commitWithParents.getParentCommits(), encounteredCommits);
				unresolvedCommits.addAll(newCommits);
				encounteredCommits.addAll(newCommits);
				// Now remove the commit
				unresolvedCommits.poll();

				nextCommit = unresolvedCommits.peek();
			}
		}

		/** Load {@link #unresolvedCommits} and {@link #encounteredCommits} with the first commit if necessary. */
		private void loadFirstCommitIfNeeded() throws StorageException {
			if (foundFirstCommit) {
				return;
			}

			// Need to find the first commit that we want to support
			Optional<CommitDescriptor> firstCommitInHistory = getFirstActualCommitBeforeOrAt(latestCommitToConsider, lowerTimestampBoundary);
			foundFirstCommit = firstCommitInHistory.isPresent();
			firstCommitInHistory.ifPresent(unresolvedCommits::add);
			firstCommitInHistory.ifPresent(encounteredCommits::add);
		}

		public long getLowerTimestampBoundary() {
			return lowerTimestampBoundary;
		}

		/** Returns the {@link ParentedCommitDescriptor} for the given {@link CommitDescriptor}. */
		private ParentedCommitDescriptor getParentedCommit(CommitDescriptor commitWithoutParents) throws StorageException {
			if (!commitCache.containsKey(commitWithoutParents)) {
				// A cache miss loads the whole branch range from the boundary up to this commit in
				// one store scan. Later lookups on that branch then hit the cache.
				loadAllCommitsOnBranchIntoCache(commitWithoutParents, lowerTimestampBoundary, commitCache);
			}
			// The cache holds raw bytes; only commits that are actually visited get deserialized.
			return StorageUtils.deserialize(commitCache.get(commitWithoutParents));
		}
	}

	/** Creates a stateful {@link CommitHistoryScanner} for the given commit. */
	public CommitHistoryScanner getCommitHistoryCollector(CommitDescriptor lastCommitToConsider) {
		return new CommitHistoryScanner(lastCommitToConsider);
	}

	/**
	 * Returns all commits in the history of the given {@link CommitDescriptor}, including itself, if it is newer than
	 * lowerTimestampBoundary. To reduce store accesses, commits are loaded branch-wise into a cache.
	 */
	public List<ParentedCommitDescriptor> getCommitHistory(CommitDescriptor lastCommitToConsider, long lowerTimestampBoundary) throws StorageException {
		CommitHistoryScanner commitHistoryScanner = getCommitHistoryCollector(lastCommitToConsider);

		List<ParentedCommitDescriptor> result = new ArrayList<>();
		// Chosen so the scanner's boundary becomes exactly lowerTimestampBoundary. A boundary
		// above the commit's timestamp makes the range negative and fails the assertion.
		long timeRange = lastCommitToConsider.getTimestamp() - lowerTimestampBoundary;
		commitHistoryScanner.scanTimeRange(timeRange, result::add);
		// The scanner emits newest first, so the result is re-sorted chronologically.
		return CollectionUtils.sort(result);
	}

	/** Returns the latest commit for the given branch name. */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		// The last element of the chronologically sorted list is the newest commit.
		return Optional.ofNullable(CollectionUtils.getLast(getCommitsForBranch(branchName)));
	}

	/**
	 * Returns all commits in the first parent history of the given {@link CommitDescriptor}, including itself, if newer than
	 * lowerTimestampBoundary.
	 */
	public List<CommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor child, long lowerTimestampBoundary)
			throws StorageException {
		ArrayList<CommitDescriptor> parents = new ArrayList<>();
		parents.add(child);
		ParentedCommitDescriptor current = getCommit(child);

		HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();
		while (current != null) {
			CommitDescriptor parentCommit = current.getFirstParentCommit();
			if (parentCommit == null) {
				return parents;
			}
			// The first parent may be on another branch, so the cache is filled per branch as
			// branches are reached.
			if (!commitCache.containsKey(parentCommit)) {
				loadAllCommitsOnBranchIntoCache(parentCommit, lowerTimestampBoundary, commitCache);
			}

			// Still missing after loading means the parent is older than the boundary or not
			// stored, so the walk ends.
			if (commitCache.containsKey(parentCommit)) {
				current = StorageUtils.deserialize(commitCache.get(parentCommit));
				if (current.getTimestamp() > lowerTimestampBoundary) {
					parents.add(current);
				} else {
					return parents;
				}
			} else {
				return parents;
			}
		}
		return parents;
	}

	/**
	 * Load all commits on the same branch into a cache.
	 *
	 * @param child the child commit
	 * @param lowerTimestampBoundary the timestamp from which to load
	 * @param cache cache that receives the loaded entries
	 */
	private void loadAllCommitsOnBranchIntoCache(CommitDescriptor child, long lowerTimestampBoundary,
			HashMap<CommitDescriptor, byte[]> cache) throws StorageException {
		String branchName = child.getBranchName();
		store.scan(new CommitDescriptor(branchName, lowerTimestampBoundary).toBranchTimestampKey(),
				child.cloneWithIncrementedTimestamp().toBranchTimestampKey(), (key, value) -> {
					if (!keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						// We skip this key if the byte length does not match exactly, as this implies that this key is not for
						// the exact branch name we scanned for but one starting with this one.
						return;
					}
					// The lock keeps the HashMap consistent should the store invoke the callback
					// from several threads.
					synchronized (cache) {
						// We don't deserialize yet, since not all loaded commits may be queried.
						cache.put(CommitDescriptor.fromBranchTimestampKey(key), value);
					}
		});
	}

	/** Check whether the given key is exactly for the given branchName and not for longer branchName starting with this name. */
	static boolean keyLengthMatchesBranchNameLengthExactly(byte[] key, String branchName) {
		// The timestamp value is irrelevant; only the key length matters, and it depends solely on
		// the branch name.
		byte[] branchTimestampKeyFromBranchName = new CommitDescriptor(branchName, 1).toBranchTimestampKey();
		// Keys for the same branch name have the same length, as the timestamp part has a fixed length.
		return key.length == branchTimestampKeyFromBranchName.length;
	}

	/**
	 * Returns the latest commit on the branch of the given commit that is at or before it and not before
	 * lowerTimestampBoundary, if such a commit is actually present in the index.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, long lowerTimestampBoundary)
			throws StorageException {
		List<CommitDescriptor> keys = new ArrayList<>();
		long upperTimestampBoundary = commit.getTimestamp();
		// Adding one makes the bound include the commit itself. The guard keeps Long.MAX_VALUE
		// from wrapping to a negative value.
		if (upperTimestampBoundary < Long.MAX_VALUE) {
			upperTimestampBoundary++;
		}
		String branchName = commit.getBranchName();
		store.scanKeys(new CommitDescriptor(branchName, lowerTimestampBoundary).toBranchTimestampKey(),
				new CommitDescriptor(branchName, upperTimestampBoundary).toBranchTimestampKey(), (key, value) -> {
					if (!keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						// We skip this key if the byte length does not match exactly, as this implies that this key is not for
						// the exact branch name we scanned for but one starting with this one.
						return;
					}
					synchronized (keys) {
						keys.add(CommitDescriptor.fromBranchTimestampKey(key));
					}
				});
		if (keys.isEmpty()) {
			return Optional.empty();
		}
		// The maximum by natural order is the latest matching commit.
		return Optional.of(Collections.max(keys));
	}

	/** Returns all actual commits on the same branch between the given commits, inclusive. */
	public List<CommitDescriptor> getAllCommitsOnBranchBetweenInclusive(CommitDescriptor startCommit, CommitDescriptor endCommit) throws StorageException {
		// Both commits must be on the same branch, with the start no later than the end.
		CCSMAssert.isTrue(startCommit.getTimestamp() <= endCommit.getTimestamp(),"Start commit must be before end commit");
		CCSMAssert.isTrue(startCommit.getBranchName().equals(endCommit.getBranchName()), "Can only get commit range for one specific branch, however two different branches were given: "
				+ startCommit.getBranchName() + ", " + endCommit.getBranchName());
		if (endCommit.getTimestamp() < Long.MAX_VALUE) {
			// Bumped so endCommit itself is included in the range.
			endCommit = endCommit.cloneWithIncrementedTimestamp();
		}
		String branchName = startCommit.getBranchName();
		List<CommitDescriptor> commitDescriptors = new ArrayList<>();
		store.scanKeys(startCommit.toBranchTimestampKey(), endCommit.toBranchTimestampKey(), (key, value) -> {
			if (!keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
				// We skip this key if the byte length does not match exactly, as this implies that this key is not for
				// the exact branch name we scanned for but one starting with this one.
				return;
			}
			synchronized (commitDescriptors) {
				commitDescriptors.add(CommitDescriptor.fromBranchTimestampKey(key));
			}
		});
		return commitDescriptors;
	}

	/** Set the default branch name. */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {
		// Stored under a fixed string key, which getAllCommits filters out.
		store.putWithString(DEFAULT_BRANCH_NAME_KEY, StringUtils.stringToBytes(defaultBranchName));
	}

	/** Get the default branch name, if it has been set. */
	public String getDefaultBranchName() throws StorageException {
		// Throws instead of returning null when no name has been stored.
		return Optional.ofNullable(StringUtils.bytesToString(store.getWithString(DEFAULT_BRANCH_NAME_KEY)))
				.orElseThrow(() -> new StorageException("Default branch not yet set"));
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// An empty map means nothing to roll back.
		if (timestampByBranch.isEmpty()) {
			return;
		}
		String branchName = CollectionUtils.getAny(timestampByBranch.keySet());
		// A rollback of a single precommit branch deletes every commit on it, skipping the parent
		// check below.
		if (timestampByBranch.size() == 1 && PreCommitUtils.isPrecommitBranch(branchName)) {
			rollbackPrecommitBranch(branchName);
			return;
		}

		Set<CommitDescriptor> deleted = new HashSet<>();
		Set<CommitDescriptor> requiredParents = new HashSet<>();
		for (ParentedCommitDescriptor commit : getAllCommits()) {
			Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
			// Commits on branches not in the map, or at or before the cutoff, are kept, and their
			// parents are recorded as required.
			if (cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp) {
				deleted.add(commit);
			} else {
				requiredParents.addAll(commit.getParentCommits());
			}
		}

		// All or nothing: if any kept commit has a parent marked for deletion, nothing is removed.
		// For example, cutting branch b at 100 fails when a kept commit on c has b's commit at 150
		// as parent.
		if (!CollectionUtils.intersectionSet(deleted, requiredParents).isEmpty()) {
			throw new StorageException("Did not perform rollback as this would lead to missing parent commits.");
		}

		List<byte[]> deleteKeys = CollectionUtils.map(deleted, CommitDescriptor::toBranchTimestampKey);
		store.remove(deleteKeys);
	}

	/**
	 * Delete all commits on the given branch, which must be a precommit branch.
	 */
	private void rollbackPrecommitBranch(String branchName) throws StorageException {
		// A commit key of this branch consists of the branch name bytes followed by a long for the timestamp.
		// We will thus collect all keys that match this size.
		List<byte[]> toDelete = new ArrayList<>();
		byte[] branchNameBytes = StringUtils.stringToBytes(branchName);
		// A commit key is the branch name bytes plus 8 timestamp bytes. Longer branch names
		// sharing the prefix produce longer keys and are skipped.
		int expectedLength = branchNameBytes.length + Long.BYTES;
		store.scanKeys(branchNameBytes, (key, value) -> {
			if (key.length == expectedLength) {
				synchronized (toDelete) {
					toDelete.add(key);
				}
			}
		});

		// The remove call is skipped when the branch has no commits.
		if (!toDelete.isEmpty()) {
			store.remove(toDelete);
		}
	}
}
