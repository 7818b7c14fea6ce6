package com.melnevo.index.repository.git.cross_repo_merge_requests;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Tracks source branches in foreign repositories in merge requests for the target repository that are not yet closed.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = { CrossRepoMergeRequestSourceBranch.class })
public class CrossRepoMergeRequestSourceBranchesIndex implements IProjectIndexWithDynamicName {

	/** The base of the name of this index */
	public static final String BASE_NAME = "cross-repo-merge-request-source-branches";

	/**
	 * We separate active (open merge requests and not garbage collected) and inactive branches, so each set can be
	 * read on its own.
	 */
	private static final String ACTIVE_BRANCHES_KEY_PREFIX = "active";

	/** Key prefix of the partition holding the inactive branches. */
	private static final String INACTIVE_BRANCHES_KEY_PREFIX = "inactive";

	// Backed by the "active" partition of the store, separate from the inactive one.
	private final SerializationBasedValueIndex<CrossRepoMergeRequestSourceBranch> activeBranchesDelegateIndex;

	// Backed by the "inactive" partition, so both sets can be listed on their own.
	private final SerializationBasedValueIndex<CrossRepoMergeRequestSourceBranch> inactiveBranchesDelegateIndex;

	/** Cache for the (immutable) active source branches. <code>null</code> if no cache is built. */
	private UnmodifiableList<CrossRepoMergeRequestSourceBranch> activeSourceBranches;

	/** Cache for the (immutable) inactive source branches. <code>null</code> if no cache is built. */
	private UnmodifiableList<CrossRepoMergeRequestSourceBranch> inactiveSourceBranches;

	// Set through setName after construction; null until then.
	private String indexName;

	/**
	 * Create a new cross repository merge request source branch index.
	 *
	 * @see IProjectIndexWithDynamicName
	 */
	public CrossRepoMergeRequestSourceBranchesIndex(IStore store) {
		// Both delegates share one store, and the key prefixes keep their entries apart.
		activeBranchesDelegateIndex = new SerializationBasedValueIndex<>(
				new DelegatingPartitionStore(store, ACTIVE_BRANCHES_KEY_PREFIX));
		inactiveBranchesDelegateIndex = new SerializationBasedValueIndex<>(
				new DelegatingPartitionStore(store, INACTIVE_BRANCHES_KEY_PREFIX));
	}

	/**
	 * Creates the name of the index for a given repository name.
	 *
	 * @param connectorIdentifier first part of the full repository (as well as commit message replacement) name before
	 *                            the first /
	 */
	public static String createIndexName(String connectorIdentifier) {
		return connectorIdentifier + "-" + BASE_NAME;
	}

	@Override
	public void setName(String indexName) {
		this.indexName = indexName;
	}

	@Override
	public String getName() {
		return indexName;
	}

	/** Read all active branches from this index */
	public UnmodifiableList<CrossRepoMergeRequestSourceBranch> readAllActiveBranches() throws StorageException {
		if (activeSourceBranches == null) {
			// Loaded once and reused until a write clears the field; writes through this class
			// clear it, while other writers of the same store leave it stale.
			activeSourceBranches = new UnmodifiableList<>(activeBranchesDelegateIndex.getAllEntries().extractSecondList());
		}
		return activeSourceBranches;
	}

	/**
	 * Store a branch as active. This invalidates all caches.
	 */
	public void updateActive(CrossRepoMergeRequestSourceBranch branch) throws StorageException {
		// Both caches are cleared before the store writes, so a failing write still leaves the
		// next read to reload from storage.
		inactiveSourceBranches = null;
		activeSourceBranches = null;
		String key = getKey(branch);
		// The branch is removed from the inactive set first so that a key lives in only one
		// partition at a time.
		inactiveBranchesDelegateIndex.removeValue(key);
		activeBranchesDelegateIndex.setValue(key, branch);
	}

	/**
	 * Store a branch as inactive. This invalidates all caches.
	 */
	public void storeInactive(CrossRepoMergeRequestSourceBranch branch) throws StorageException {
		// Both caches are dropped because the branch moves from the active set into the inactive
		// one.
		activeSourceBranches = null;
		inactiveSourceBranches = null;
		String key = getKey(branch);
		// The branch leaves the active set before it is stored as inactive, keeping the partitions
		// disjoint.
		activeBranchesDelegateIndex.removeValue(key);
		inactiveBranchesDelegateIndex.setValue(key, branch);
	}

	/** Read all inactive branches from this index */
	public UnmodifiableList<CrossRepoMergeRequestSourceBranch> readAllInactiveBranches() throws StorageException {
		if (inactiveSourceBranches == null) {
			inactiveSourceBranches = new UnmodifiableList<>(
					inactiveBranchesDelegateIndex.getAllEntries().extractSecondList());
		}
		return inactiveSourceBranches;
	}

	/** Remove an inactive branch from this index */
	public void removeBranch(CrossRepoMergeRequestSourceBranch sourceBranch) throws StorageException {
		// Only the inactive set is touched, so an active branch with the same key stays.
		inactiveSourceBranches = null;
		inactiveBranchesDelegateIndex.removeValue(getKey(sourceBranch));
	}

	// The key is the normalized local branch name, so two branches that normalize to the same name
	// overwrite each other.
	private static String getKey(CrossRepoMergeRequestSourceBranch branch) {
		return branch.localBranchName();
	}
}
