package com.melnevo.index.precommit;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Remembers for each pre-commit branch the base commit it was started from. */
@Index(name = "pre-commit-base-commits", options = EStorageOption.NO_ROLLBACK, valueClasses = CommitDescriptor.class)
public class PreCommitBaseCommitsIndex implements IProjectIndex {

	private final ValueIndex<CommitDescriptor> baseCommits;

	/** Constructor. */
	public PreCommitBaseCommitsIndex(IStore store) {
		baseCommits = ValueIndex.forSerializable(store);
	}

	/** Returns the base commit of the pre-commit branch, if one is remembered. */
	public Optional<CommitDescriptor> getBaseCommit(String preCommitBranchName) throws StorageException {
		return Optional.ofNullable(baseCommits.getValue(preCommitBranchName));
	}

	/** Remembers the base commit of the pre-commit branch. */
	public void rememberBaseCommit(String preCommitBranchName, CommitDescriptor baseCommit) throws StorageException {
		baseCommits.setValue(preCommitBranchName, baseCommit);
	}

	/** Forgets the base commit of the pre-commit branch. */
	public void forgetBaseCommit(String preCommitBranchName) throws StorageException {
		baseCommits.removeValue(preCommitBranchName);
	}
}
