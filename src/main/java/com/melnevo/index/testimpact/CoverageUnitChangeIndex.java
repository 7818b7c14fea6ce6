package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import java.util.UUID;
import java.util.SequencedSet;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Records per commit which tests' testwise coverage it changed or deleted. */
@Index(name = CoverageUnitChangeIndex.INDEX_NAME, valueClasses = CoverageUnitChangeEntry.class)
public class CoverageUnitChangeIndex extends IndexBase implements IProjectIndex, ICommitRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "coverage-unit-changes";

	/** Constructor. */
	public CoverageUnitChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the entries of the commits in their order ({@code null} for commits without entry). */
	public List<@Nullable CoverageUnitChangeEntry> getEntries(List<CommitDescriptor> commits)
			throws StorageException {
		return StorageUtils.deserializeValues(store.get(CollectionUtils.map(commits,
				CommitDescriptor::toBranchTimestampKey)));
	}

	/** Stores the entry of the commit. */
	public void setEntry(CommitDescriptor commit, CoverageUnitChangeEntry entry) throws StorageException {
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(entry));
	}

	/** Removes the entries of the rolled back commits. */
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException {
		for (CommitDescriptor commit : commits) {
			store.remove(commit.toBranchTimestampKey());
		}
	}
}
