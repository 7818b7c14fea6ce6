package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.PreCommitUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Index containing a list of all {@link RepositoryChangeEntry}s for a given project.
 */
@Index(name = ProjectRepositoryChangeIndex.INDEX_NAME, options = {
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { RepositoryChangeEntry.class,
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus.class })
public class ProjectRepositoryChangeIndex extends RepositoryChangeIndexBase
		implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "project-repositorychanges";

	/** Name of the entry that stores the {@link ProjectRepositoryStatus}. */
	private static final String RETRIEVAL_STATUS_KEY = "retrieval-status";

	/** Prefix to store the live branches of each connection. */
	private static final String LIVE_BRANCHES_KEY_PREFIX = "live-branches:";

	/**
	 * Prefix to store all branches that have at least one commit (deleted branches included) for each connection.
	 */
	private static final String BRANCHES_WITH_COMMITS_KEY_PREFIX = "branches-with-commits:";

	/** Constructor. */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the {@link ProjectRepositoryStatus} of this project. */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		// A missing status entry means no commit tree was ever merged; the fallback is built fresh
		// on each call and is not stored.
		ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils.deserialize(
				store.getWithString(RETRIEVAL_STATUS_KEY));
		if (repositoryStatus == null) {
			// The placeholder default branch name here differs from the one mergeCommitTree stores
			// on first merge, so callers must not rely on it.
			return new ProjectRepositoryStatus("unknown"); // we don't know this branch yet
		}

		return repositoryStatus;
	}

	/**
	 * Merges the given new {@link CommitTree} from one connection into this Index. This updates the stored
	 * {@link ProjectRepositoryStatus} while holding a lock.
	 */
	public void mergeCommitTree(CommitTree commitTree, String defaultBranchName, String connectionIdentifier)
			throws StorageException {
		// The read-modify-write of the status entry below must not interleave between connections,
		// or one merge would overwrite another's branch sets.
		Lock indexLock = store.obtainLock("merge-commit-tree");
		indexLock.lock();
		try {
			ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils.deserialize(
					store.getWithString(RETRIEVAL_STATUS_KEY));
			if (repositoryStatus == null) {
				// First time we see any branch or commit
				repositoryStatus = new ProjectRepositoryStatus(defaultBranchName);
			}

			// Branch names only accumulate here; a branch deleted in the tree stays in
			// branchNames, while the live set is recomputed below.
			repositoryStatus.mergeIn(commitTree);
			// Both per-connection entries are written before the status, so the status always
			// reflects the newest data of every connection scanned under the lock.
			repositoryStatus.setLiveBranchNames(updateAndDetermineLiveBranches(commitTree, connectionIdentifier));
			repositoryStatus.setBranchesWithCommits(
					updateAndDetermineBranchesWithCommits(commitTree, connectionIdentifier));

			store.putWithString(RETRIEVAL_STATUS_KEY, StorageUtils.serialize(repositoryStatus));
		} finally {
			indexLock.unlock();
		}
	}

	/**
	 * Updates the DB such that it contains the {@link CommitTree#getLiveBranchNames() live branches} for the given
	 * connection. Also returns a set of all live branches within the whole project (including branches from other
	 * connections).
	 */
	private Set<String> updateAndDetermineLiveBranches(CommitTree commitTree,
													   String connectionIdentifier) throws StorageException {
		return updateBranchesAndGetMergedView(LIVE_BRANCHES_KEY_PREFIX, connectionIdentifier,
				commitTree.getLiveBranchNames());
	}

	/**
	 * Updates the DB such that it contains the {@link CommitTree#getAllKnownBranchNames() branches} for the given
	 * connection. Also returns a set of all branches with commits within the whole project (including branches from
	 * other connections).
	 */
	private Set<String> updateAndDetermineBranchesWithCommits(CommitTree commitTree,
															  String connectionIdentifier) throws StorageException {
		return updateBranchesAndGetMergedView(BRANCHES_WITH_COMMITS_KEY_PREFIX, connectionIdentifier,
				commitTree.getAllKnownBranchNames());
	}

	/**
	 * Stores the branch names of the given connection under the prefix and returns the union of the branch names
	 * stored for all connections under that prefix.
	 */
	private Set<String> updateBranchesAndGetMergedView(String scanPrefix, String connectionIdentifier,
														Set<String> currentBranchNamesForConnection)
			throws StorageException {
		// Each connection owns one key under the prefix, so this replaces only that connection's
		// previous set; an empty input set clears its contribution.
		store.putWithString(scanPrefix + connectionIdentifier,
				StorageUtils.serialize(CollectionUtils.sort(currentBranchNamesForConnection)));

		// The union over all connections, e.g. {main, dev} and {main, feature} yield {main, dev,
		// feature}; duplicates collapse.
		Set<String> mergedBranchNames = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				mergedBranchNames.addAll(StorageUtils.deserializeStringList(value));
			}
		};
		// The scan also reads the entry written just above, so the result includes the current
		// connection.
		store.scan(scanPrefix, callback);
		// The callback only records storage errors during the scan; this rethrows the first one so
		// a partial union is never returned silently.
		callback.throwCaughtException();

		return mergedBranchNames;
	}

	/** Status of the project repository. */
	@IndexValueClass
	public static class ProjectRepositoryStatus implements Serializable {

		/** ID required by {@link Serializable}. */
		private static final long serialVersionUID = 1L;

		/**
		 * The default branch name. It is not updated during {@link #mergeIn}ing new data.
		 */
		private final String defaultBranchName;

		/** Set of all names of branches that are currently known to this project (for any data source). */
		private final Set<String> branchNames = new HashSet<>();

		/** Set of all branches that have not been deleted (for any data source). */
		private Set<String> liveBranchNames = new HashSet<>();

		/**
		 * Set of all branches that have commits for any data source. This may include deleted branches whereas
		 * {@link #liveBranchNames} does not.
		 */
		private Set<String> branchesWithCommits = new HashSet<>();

		/** Constructor. */
		public ProjectRepositoryStatus(String defaultBranchName) {
			this.defaultBranchName = defaultBranchName;
		}

		/**
		 * Merges the information of a {@link CommitTree} into this status. Note that the other fields of this status are
		 * updated in the enclosing {@link ProjectRepositoryChangeIndex#mergeCommitTree}.
		 */
		public void mergeIn(CommitTree commitTree) {
			// Known branch names from every merged tree are kept, so this set only grows.
			branchNames.addAll(commitTree.getAllKnownBranchNames());
		}

		/** Returns the default branch name. See {@link ProjectRepositoryStatus#defaultBranchName}. */
		public String getDefaultBranchName() {
			return defaultBranchName;
		}

		/** {@see #branchNames} */
		public Set<String> getBranchNames() {
			return branchNames;
		}

		/** {@see #liveBranchNames} */
		public Set<String> getLiveBranchNames() {
			return liveBranchNames;
		}

		/** {@see #branchesWithCommits} */
		public Set<String> getBranchesWithCommits() {
			return branchesWithCommits;
		}

		/** {@see #liveBranchNames} */
		private void setLiveBranchNames(Set<String> liveBranchNames) {
			this.liveBranchNames = liveBranchNames;
		}

		/** {@see #branchesWithCommits} */
		private void setBranchesWithCommits(Set<String> branchesWithCommits) {
			this.branchesWithCommits = branchesWithCommits;
		}

		/** returns all branch names that are no precommit branch names */
		public Set<String> getNonPrecommitBranchNames() {
			// Returns a new set on each call; changes to it do not reach branchNames.
			return CollectionUtils.filterToSet(branchNames,
					branchName -> !PreCommitUtils.isPreCommitBranch(branchName));
		}

	}

}
