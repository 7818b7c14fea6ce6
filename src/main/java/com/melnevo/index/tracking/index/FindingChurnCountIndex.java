package com.melnevo.index.tracking.index;

import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import java.util.UUID;
import java.util.SequencedSet;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

import com.melnevo.index.tracking.FindingChurnCount;

/**
 * Stores per analyzed commit the {@link FindingChurnCount}, i.e. the numbers of findings added, removed and changed by the commit. Keys are the commit's
 * timestamp followed by its branch.
 */
@Index(name = "finding-churn-count", options = { EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED }, valueClasses = FindingChurnCount.class)
public class FindingChurnCountIndex extends IndexBase implements IProjectIndex, ICommitRollbackableIndex {

	/** Constructor. */
	public FindingChurnCountIndex(IStore store) {
		super(store);
	}

	/** Returns the entry of the given commit, or {@code null} if the commit has none. */
	public @Nullable FindingChurnCount getEntry(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commit.toTimestampBranchKey()));
	}

	/** Returns the entries of the given commits in their order, {@code null} for commits without one. */
	public List<@Nullable FindingChurnCount> getEntries(List<CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		commits.forEach(commit -> keys.add(commit.toTimestampBranchKey()));
		return StorageUtils.deserializeValues(store.get(keys));
	}

	/** Stores the entry under its commit. */
	public void setEntry(FindingChurnCount entry) throws StorageException {
		store.put(entry.getCommit().toTimestampBranchKey(), StorageUtils.serialize(entry));
	}

	/** Removes the entries of the rolled back commits. */
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException {
		for (CommitDescriptor commit : commits) {
			store.remove(commit.toTimestampBranchKey());
		}
	}
}
