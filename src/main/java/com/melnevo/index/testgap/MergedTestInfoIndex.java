package com.melnevo.index.testgap;

import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import java.util.UUID;
import java.util.SequencedSet;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores for merge commits from which commit the test information of their methods originates, i.e. where the tests
 * transferred to the merge commit actually ran. The key is the merge commit, the value maps method keys to the origin
 * commits.
 */
@Index(name = MergedTestInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class MergedTestInfoIndex extends IndexBase implements IProjectIndex, ICommitRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "merged-test-infos";

	/** Constructor. */
	public MergedTestInfoIndex(IStore store) {
		super(store);
	}

	/** Stores the test origins of the methods of the merge commit (by method key). */
	public void setTestOriginsForCommit(CommitDescriptor mergeCommit, Map<String, CommitDescriptor> testOrigins)
			throws StorageException {
		store.put(mergeCommit.toBranchTimestampKey(), StorageUtils.serialize(new HashMap<>(testOrigins)));
	}

	/** Returns the test origins of the methods (by method key) of the commit; empty if it has none. */
	public Map<String, CommitDescriptor> getMethodKeyToTestOriginCommitMapping(CommitDescriptor commit)
			throws StorageException {
		HashMap<String, CommitDescriptor> origins = StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
		if (origins == null) {
			return new HashMap<>();
		}
		return origins;
	}

	/** Removes the entries of the rolled back commits. */
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException {
		for (CommitDescriptor commit : commits) {
			store.remove(commit.toBranchTimestampKey());
		}
	}
}
