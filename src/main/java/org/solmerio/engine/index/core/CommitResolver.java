package org.solmerio.engine.index.core;

import com.melnevo.core.index.CommitDescriptorIndex;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Tool supporting resolving logical, versioned {@link CommitDescriptor}s to the
 * actually available versions.
 */
public class CommitResolver {

	/** Internal cache mapping logical commits to the first actual commit. */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> firstActualCommitCache = new HashMap<>();

	/** Internal cache mapping logical commits to a list of possible commits. */
	private final ListMap<CommitDescriptor, CommitDescriptor> commitParentCache = new ListMap<>();

	/**
	 * Returns an instance of {@link ParentedCommitDescriptor}. If the passed
	 * commit has a timestamp corresponding to an actual commit, this instance
	 * is returned. Otherwise the first available actual commit before that
	 * timestamp on the matching branch is returned along with the logical
	 * commit as parent. That way, it is made explicit that the passed commit is
	 * not actually available as a version.
	 */
	public ParentedCommitDescriptor getParentedCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// Branch names starting with "-ignored-" skip resolution entirely: the commit is returned
		// as its own descriptor with no parents, and neither the index nor the caches are touched.
		if (commit.getBranchName().startsWith("-ignored-")) {
			return new ParentedCommitDescriptor(commit, Collections.emptyList());
		}
		// Goes through the per-instance cache, so repeated calls for the same logical commit query
		// the index only once after a successful lookup.
		Optional<ParentedCommitDescriptor> realCommitBeforeOrEqual = getFirstActualCommitBeforeOrAt(commit,
				schemaAwareStorageSystem);
		// Empty means neither the branch nor its first-parent lineage has a commit at or before
		// the timestamp. This is an assertion failure here, not an empty result.
		CCSMAssert.isPresent(realCommitBeforeOrEqual, "Could not load commit info for commit " + commit);
		return realCommitBeforeOrEqual.get();
	}

	/**
	 * Attempts to resolve the given logical {@link CommitDescriptor} to an
	 * actual version, based on a {@link ListMap} of logical commits and their
	 * potential parent commits. If the given logical commit is already an
	 * actual commit or could immediately be resolved, the resolved commit
	 * descriptor will be returned.
	 * <p>
	 * However, if this is not the case, this method will search the versioned
	 * branching layer for the first previous version contained in the provided
	 * store. This method fails if no commit descriptor in the lineage of the
	 * passed logical commit fits, even if there would be a fitting commit on
	 * another branch.
	 */
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IStore rawStore,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// A store without head keys holds no branch versions, so no commit can match.
		return resolveCommit(commit, existingCommit -> commitExistsOnStore(existingCommit, rawStore),
				() -> BranchCommitInfoBasedBranchingLayerBase.getHeadKeys(rawStore).isEmpty(),
				schemaAwareStorageSystem);
	}

	/** Same as {@link #resolveCommit(CommitDescriptor, IStore, SchemaAwareStorageSystem)} for a branching layer. */
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IBranchingLayer branchingLayer,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		return resolveCommit(commit, branchingLayer::commitExists,
				() -> branchingLayer.getAllBranchNamesAndTimestamps().isEmpty(), schemaAwareStorageSystem);
	}

	/** Tells whether a version of a commit exists in the store that a commit is resolved for. */
	@FunctionalInterface
	private interface IVersionLookup {

		/** Returns whether the given commit exists as a version. */
		boolean exists(CommitDescriptor commit) throws StorageException;
	}

	/** Tells whether the store that a commit is resolved for holds no versions at all. */
	@FunctionalInterface
	private interface IEmptinessCheck {

		/** Returns whether the store holds no versions. */
		boolean isEmpty() throws StorageException;
	}

	/** Resolves the commit with the given lookup of existing versions of the store. */
	private Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IVersionLookup rawStore,
			IEmptinessCheck emptinessCheck, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException {

		// A null commit yields empty, so the overload that falls back with orElse(commit) returns
		// null for it.
		if (commit == null) {
			return Optional.empty();
		}

		// Fast path: the logical commit already exists as a version in this store, so no index
		// lookup is needed.
		if (rawStore.exists(commit)) {
			return Optional.of(commit);
		}

		if (emptinessCheck.isEmpty()) {
			return Optional.empty();
		}

		// Opened up front because both the lineage walk and the known-parent path below need it.
		CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// An actual commit can exist in the commit index yet be absent from this particular store.
		// The checks below test both conditions.
		Optional<ParentedCommitDescriptor> commitDescriptor = getFirstActualCommitBeforeOrAt(commit,
				schemaAwareStorageSystem);
		// Check if non-explicit fallback commit matches
		if (commitDescriptor.isPresent() && rawStore.exists(commitDescriptor.get())) {
			return Optional.of(commitDescriptor.get());
		} else if (!commitDescriptor.isPresent()) {
			// No actual commit exists at or before the timestamp anywhere in the lineage.
			return Optional.empty();
		} else if (!commitParentCache.containsCollection(commit)) {
			// Check if first parent of urgent is fitting, we don't care about
			// multiple parents / merges
			return findParentCommitForStore(commitDescriptor.get(), commitDescriptor.get(), rawStore,
					commitDescriptorIndex);
		}

		// Reached only when earlier walks recorded parents under this commit. These are tried in
		// the order they were recorded before any new walk.
		List<CommitDescriptor> knownParents = commitParentCache.getCollection(commit);
		for (CommitDescriptor parent : knownParents) {
			if (rawStore.exists(parent)) {
				return Optional.of(parent);
			}
		}

		// Search for parent commit starting at the oldest (by timestamp) known
		// parent
		CommitDescriptor oldestParent = knownParents.stream().min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();
		// All known parents were just found missing, so the walk resumes from the oldest of them.
		// The walk appends further parents to the same cache entry.
		return findParentCommitForStore(commit, oldestParent, rawStore, commitDescriptorIndex);
	}

	/**
	 * Iterates over the first-parent lineage until a commit existing on the
	 * store is found.
	 */
	private Optional<CommitDescriptor> findParentCommitForStore(CommitDescriptor originalCommit,
			CommitDescriptor lookupCommit, IVersionLookup rawStore, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		CommitDescriptor currentCommit = lookupCommit;

		// Ends either at a commit present in the store or at a commit with no parents.
		while (!rawStore.exists(currentCommit)) {

			ParentedCommitDescriptor parentedCommitDescriptor = commitDescriptorIndex.getCommit(currentCommit);
			if (parentedCommitDescriptor == null) {
				// Every commit in the lineage must be in the commit index. A gap is a storage
				// failure, not a "not found".
				throw new StorageException("Did not find parented commit descriptor for " + currentCommit);
			}

			List<CommitDescriptor> parents = parentedCommitDescriptor.getParentCommits();
			if (parents.isEmpty()) {
				// A root commit was reached without finding any version in the store.
				return Optional.empty();
			}

			// We add these lookups to the cache
			currentCommit = parents.get(0);
			// Only the first parent is followed, so merged-in branches are never searched. Each
			// visited parent is recorded under originalCommit in visiting order.
			commitParentCache.add(originalCommit, currentCommit);
		}

		return Optional.of(currentCommit);
	}

	/**
	 * Attempts to resolve a possibly fictive, logical commit descriptor to a
	 * real commit in a repository. For this, we search for a first real commit
	 * working from the given timestamp, backwards in versioned branching layer
	 * corresponding with the branch name. If no commit can be resolved on the
	 * branch, the branch history is searched until a branch with a valid
	 * timestamp is found.
	 * <p>
	 * This method iterates over the first-parent-hierarchy of these branches
	 * and finds a branch that includes a commit before or at the same time as
	 * that defined in the passed commit.
	 */
	public Optional<ParentedCommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// Only hits are cached. A commit that cannot be resolved is looked up in the index again
		// on every call.
		if (!firstActualCommitCache.containsKey(commit)) {
			CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
					.openProjectIndex(CommitDescriptorIndex.class, null);
			Optional<CommitDescriptor> commitDescriptor = commitDescriptorIndex
					.getFirstActualCommitBeforeOrAt(commit, 0);

			if (!commitDescriptor.isPresent()) {
				// Fallback when the branch itself has no commit at or before the timestamp: walk
				// the first-parent hierarchy instead.
				commitDescriptor = searchFirstParentHierarchyForCommitBeforeOrAt(commit.getBranchName(),
						commit.getTimestamp(), commitDescriptorIndex);
			}

			if (!commitDescriptor.isPresent()) {
				return Optional.empty();
			}

			// prefer retaining CommitDescriptor with hash, rather than what was
			// passed, because the passed value might be fictive
			firstActualCommitCache.put(commit, commitDescriptorIndex.getCommit(commitDescriptor.get()));
		}
		return Optional.of(firstActualCommitCache.get(commit));
	}

	/**
	 * Searches the tree of branches connected through the first-parent
	 * hierarchy of the branch given by the passed branch name for an actual
	 * commit before or at the given timestamp.
	 * 
	 * @param branch
	 *            branch to search
	 * @param timestamp
	 *            timestamp of the commit to look for
	 * @param commitDescriptorIndex
	 *            index used for obtaining commit
	 * @return commit descriptor of commit that is the newest before or at the
	 *         given timestamp along the branches' linage
	 */
	private static Optional<CommitDescriptor> searchFirstParentHierarchyForCommitBeforeOrAt(String branch,
			long timestamp, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// The walk starts from the first commit the index returns for the branch and follows first
		// parents from there.
		List<ParentedCommitDescriptor> commitsOnBranch = commitDescriptorIndex.getCommitsForBranch(branch);
		if (!commitsOnBranch.isEmpty()) {
			CommitDescriptor parent = commitsOnBranch.get(0);
			// The walk stops at equal timestamps, so a commit exactly at the requested time is
			// returned.
			while (parent != null && parent.getTimestamp() > timestamp) {
				// go one level higher in the first-parent-hierarchy
				parent = commitDescriptorIndex.getCommit(parent).getFirstParentCommit();
			}
			// Null means the lineage ran out of parents before reaching the timestamp.
			if (parent != null) {
				return Optional.of(parent);
			}
		}
		return Optional.empty();
	}

	/**
	 * Checks if a commit exists on a given store. The CommitDescriptor is
	 * expected to be an actual one.
	 */
	private static boolean commitExistsOnStore(CommitDescriptor commit, IStore rawStore) throws StorageException {
		// The store key is built from branch name and timestamp only. Descriptors that differ in
		// any other field map to the same version.
		byte[] commitName = BranchCommitInfoBasedBranchingLayerBase.createCommitName(commit.getBranchName(),
				commit.getTimestamp());
		return BranchCommitInfoBasedBranchingLayerBase.commitExists(commitName, rawStore);
	}

	/**
	 * This method attempts to resolve a passed logical {@link CommitDescriptor}
	 * to an actual version. To achieve this, on each commit the available
	 * versions from the versioned branching layer are considered.
	 * <p>
	 * This method operates on a store defined by this index class and its
	 * global name.
	 * 
	 * @param commit
	 *            The logical commit descriptor.
	 * @return the actual resolved commit.
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		// The index class must carry an Index annotation; otherwise getAnnotation returns null and
		// this line throws a NullPointerException.
		String indexName = indexClass.getAnnotation(Index.class).name();

		return resolveCommit(commit, indexClass, indexName, projectStorageSystem);
	}

	/**
	 * This method attempts to resolve a passed logical {@link CommitDescriptor}
	 * to an actual version. To achieve this, on each commit the available
	 * versions from the versioned branching layer are considered.
	 * <p>
	 * This method operates on a store with the given index class.
	 * 
	 * @param commit
	 *            The logical commit descriptor to resolve.
	 * @return the actual resolved commit.
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
			String indexName, SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		// The store is opened under indexName, but its options come from the Index annotation of
		// indexClass.
		IStore rawStore = storageSystem.getSchema()
				.applyStoreOptions(new SchemaEntry(indexClass, indexClass.getAnnotation(Index.class)),
						storageSystem.openStore(indexName), true, null);
		// If nothing can be resolved, the logical commit is returned unchanged instead of failing.
		return resolveCommit(commit, rawStore, storageSystem).orElse(commit);
	}

	/**
	 * Resolves the given {@link HistoryAccessOption} to a usable (real) commit.
	 * This method operates on a store defined by this index class and its
	 * global name.
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, SchemaAwareStorageSystem storageSystem) throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, storageSystem);
	}

	/**
	 * Resolves the given {@link HistoryAccessOption} to a usable (real) commit.
	 * This method operates on a store defined by this index class and a given
	 * global name.
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, String indexName, SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, indexName, storageSystem);
	}

	/**
	 * Converts a {@link HistoryAccessOption} to a {@link CommitDescriptor}.
	 * 
	 * @param historyAccessOption
	 *            The {@link HistoryAccessOption} to convert.
	 * @return A {@link CommitDescriptor} that either points to the latest
	 *         version of the passed branch if the {@link HistoryAccessOption}
	 *         reads the head or a {@link CommitDescriptor} with the same branch
	 *         and timestamp as the one from the passed
	 *         {@link HistoryAccessOption}
	 */
	private static CommitDescriptor convertToCommit(HistoryAccessOption historyAccessOption) {
		String branchName = historyAccessOption.getBranchName();
		// A head read maps to the branch's latest-version descriptor, and the option's timestamp
		// is ignored.
		if (historyAccessOption.isReadHead()) {
			return CommitDescriptor.latestOnBranch(branchName);
		}
		return new CommitDescriptor(branchName, historyAccessOption.getTimestamp());
	}
}
