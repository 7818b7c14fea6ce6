package com.melnevo.index.repository.git.cross_repo_merge_requests;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Tracks the source branches in foreign repositories of the merge requests of one connector's repository. Active
 * branches (of open merge requests) are fetched and analyzed; inactive ones are kept until they are removed.
 */
@Index(name = CrossRepositoryMergeRequestSourceBranchesIndex.PLACEHOLDER,
		options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK },
		valueClasses = CrossRepositoryMergeRequestSourceBranch.class)
public class CrossRepositoryMergeRequestSourceBranchesIndex implements IProjectIndexWithDynamicName {

	/** The index name to be replaced with the actual index name. */
	public static final String PLACEHOLDER = "cross-repo-merge-request-source-branches-placeholder";

	private final IStore store;

	private final SerializationBasedValueIndex<CrossRepositoryMergeRequestSourceBranch> activeBranches;

	private final SerializationBasedValueIndex<CrossRepositoryMergeRequestSourceBranch> inactiveBranches;

	/** Constructor. */
	public CrossRepositoryMergeRequestSourceBranchesIndex(IStore store) {
		this.store = store;
		activeBranches = new SerializationBasedValueIndex<>(new DelegatingPartitionStore(store, "active"));
		inactiveBranches = new SerializationBasedValueIndex<>(new DelegatingPartitionStore(store, "inactive"));
	}

	/** @see IProjectIndexWithDynamicName#createIndexName(String, String) */
	public static String createIndexName(String connectorIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectorIdentifier, PLACEHOLDER);
	}

	/** Computes a result from the index while holding its lock. */
	public <R, E extends Exception> R computeWithLock(FunctionWithException<LockedIndexAccess, R, E> computation)
			throws E {
		Lock lock = store.obtainLock("cross-repository-source-branches");
		lock.lock();
		try {
			return computation.apply(new LockedIndexAccess());
		} finally {
			lock.unlock();
		}
	}

	/** Stores the branch as active. Returns whether this changed the index. */
	public boolean updateActive(CrossRepositoryMergeRequestSourceBranch branch) throws StorageException {
		return computeWithLock(access -> access.updateBranch(branch));
	}

	/** Stores the branch as inactive, e.g. because its merge request was closed. */
	public void storeInactive(CrossRepositoryMergeRequestSourceBranch branch) throws StorageException {
		computeWithLock(access -> {
			String key = branch.localBranchName();
			activeBranches.removeValue(key);
			inactiveBranches.setValue(key, branch);
			return null;
		});
	}

	/** Access to the index while its lock is held. */
	public final class LockedIndexAccess {

		private LockedIndexAccess() {
			// created by computeWithLock
		}

		/** Returns all active branches. */
		public List<CrossRepositoryMergeRequestSourceBranch> readAllBranches() throws StorageException {
			return activeBranches.getAllEntries().extractSecondList();
		}

		/** Stores the branch as active. Returns whether this changed the index. */
		public boolean updateBranch(CrossRepositoryMergeRequestSourceBranch branch) throws StorageException {
			String key = branch.localBranchName();
			boolean changed = !Objects.equals(activeBranches.getValue(key), branch);
			inactiveBranches.removeValue(key);
			activeBranches.setValue(key, branch);
			return changed;
		}
	}
}
