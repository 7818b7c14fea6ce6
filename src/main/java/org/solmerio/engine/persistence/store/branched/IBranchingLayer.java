package org.solmerio.engine.persistence.store.branched;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The history of a branched store: commits per branch, each writing values or removals of keys. The state of a branch
 * at a timestamp consists of the newest values written on the branch up to the timestamp and, for other keys, the
 * state of the branch it forked from at the fork; below all branches lies the unbranched history.
 */
public interface IBranchingLayer {

	/** Creates the branching layer of the given raw store. */
	static IBranchingLayer create(IStore rawStore) {
		return new CommitLayeringBranchingLayer(rawStore, new PlainCommitLayeringDataLayout());
	}

	/** Creates the branching layer of the given raw store of a branched index. */
	static IBranchingLayer create(IStore rawStore, @Nullable SchemaEntry schemaEntry) throws StorageException {
		if (schemaEntry != null && !schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			throw new StorageException("Store of " + schemaEntry.getIndexClass() + " is not branched");
		}
		return create(rawStore);
	}

	/** Returns a view of the store as described by the history access option. */
	IStore openStore(HistoryAccessOption historyAccessOption);

	/** Returns all commits. */
	List<BranchCommitInfo> getCommitInfos() throws StorageException;

	/** Returns all commits of the branch, ordered by timestamp. */
	List<BranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException;

	/** Returns branch and timestamp of all commits. */
	PairList<String, Long> getAllBranchNamesAndTimestamps() throws StorageException;

	/** Returns the timestamps of all commits of the branch, ascending. */
	List<Long> getAllTimestampsForBranch(String branchName) throws StorageException;

	/** Returns the commit with exactly this branch and timestamp, or {@code null}. */
	@Nullable
	BranchCommitInfo readCommit(String branchName, long timestamp) throws StorageException;

	/** Whether a commit with exactly this branch and timestamp exists. */
	boolean commitExists(CommitDescriptor commit) throws StorageException;

	/**
	 * Returns the newest commit visible in the state of the branch at the timestamp (on the branch or the branches it
	 * forked from), or {@code null}.
	 */
	@Nullable
	BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException;

	/** Returns the newest commit visible in the state at the given commit. */
	default Optional<CommitDescriptor> getNewestCommitBeforeOrAt(CommitDescriptor commit) throws StorageException {
		BranchCommitInfo info = getNewestCommitBeforeOrAt(commit.getBranchName(), commit.getTimestamp());
		if (info == null) {
			return Optional.empty();
		}
		return Optional.of(new CommitDescriptor(info.getBranchName(), info.getTimestamp()));
	}

	/**
	 * Returns for each commit the value it wrote for the key: {@code null} if it did not write the key, a tombstone
	 * (see {@link #isTombStone(byte[])}) if it removed the key.
	 */
	List<byte @Nullable []> getValues(PairList<String, Long> branchesAndTimestamps, byte[] key)
			throws StorageException;

	/** Like {@link #getValues(PairList, byte[])}, for commit descriptors. */
	default List<byte @Nullable []> getValues(List<CommitDescriptor> commits, byte[] key) throws StorageException {
		PairList<String, Long> branchesAndTimestamps = new PairList<>();
		for (CommitDescriptor commit : commits) {
			branchesAndTimestamps.add(commit.getBranchName(), commit.getTimestamp());
		}
		return getValues(branchesAndTimestamps, key);
	}

	/** Whether a value returned by {@link #getValues(PairList, byte[])} marks the removal of the key. */
	default boolean isTombStone(byte[] value) {
		return PlainCommitLayeringDataLayout.isTombStone(value);
	}

	/** Removes all commits of the given branches that are newer than the given timestamps. */
	void rollback(Map<String, Long> timestampByBranch) throws StorageException;
}
