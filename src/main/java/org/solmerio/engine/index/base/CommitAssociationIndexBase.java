package org.solmerio.engine.index.base;

import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ResultListCallback;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class which stores one object of type T for every commit. As commits
 * may live on different branches, entries are distinguished by branch: each
 * key consists of the commit timestamp followed by the branch name.
 */
public abstract class CommitAssociationIndexBase<T extends CommitAssociatedObjectBase> extends
		SimpleCommitAssociationIndexBase<T> implements ICommitAssociationIndex<T>, IRollbackableIndex {

	/** Constructor. */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Returns the entry stored for the given commit. */
	public T getEntry(CommitDescriptor commit) throws StorageException {
		// The lookup key is the commit timestamp followed by the branch name, so the same
		// timestamp on different branches maps to different entries.
		return deserializeEntry(store.get(createCommitKey(commit)));
	}

	/** Create a commit key storing a timestamp-branch tuple. */
	private static byte[] createCommitKey(CommitDescriptor commit) {
		return commit.toTimestampBranchKey();
	}

	/** Stores the given entry under the key of its commit. */
	public void setEntry(T entry) throws StorageException {
		setEntry(createCommitKey(entry.getCommit()), entry);
	}

	/** {@inheritDoc} */
	@Override
	public List<T> getEntries(long startTimestamp, long endTimestamp)
			throws StorageException {
		ResultListCallback<T> callback = new ResultListCallback<>();
		// The scan uses only 8-byte timestamp prefixes as bounds, so it returns entries of all
		// branches in the range; the result is sorted afterwards.
		store.scan(ByteArrayUtils.longToByteArray(startTimestamp),
				ByteArrayUtils.longToByteArray(endTimestamp), callback);

		List<T> result = callback.getResultOrThrowException();
		Collections.sort(result);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<T> getEntries(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits,
				CommitAssociationIndexBase::createCommitKey);

		return CollectionUtils.mapWithException(store.get(keys), this::deserializeEntry);
	}

	/** Converts the added or changed keys of the given delta to commits. */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta) {
		List<CommitDescriptor> result = new ArrayList<>();
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			byte[] keyBytes = key.getBytes();
			// Keys of 8 bytes or fewer cannot be a commit key, and this filter also skips the
			// stored oldest/newest timestamp keys if they are shorter.
			if (keyBytes.length > 8) {
				// commit keys consist of an 8 byte timestamp followed by a
				// non-empty branch name
				result.add(CommitDescriptor.fromTimestampBranchKey(keyBytes));
			}
		}
		return result;
	}

	/**
	 * Remove entries with timestamps greater than the specified ones.
	 * 
	 * @param timestampByBranch
	 *            mapping from branch names to timestamps. All entries of the
	 *            branch with a higher timestamp will be removed. May
	 *            <b>not</b> contain <code>null</code> values.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			String branchName = entry.getKey();

			// start with lowest timestamp greater than the given value
			byte[] beginKey = createCommitKey(new CommitDescriptor(branchName, entry.getValue() + 1));

			// end with greatest possible timestamp
			byte[] endKey = createCommitKey(new CommitDescriptor(branchName, Long.MAX_VALUE));

			// The key range covers every branch whose timestamps fall between the bounds, so the
			// predicate keeps deletion limited to the given branch.
			StorageUtils.deleteRange(store, beginKey, endKey,
					key -> branchName.equals(CommitDescriptor.fromTimestampBranchKey(key).getBranchName()));

		}
		// Removing entries can move the oldest or newest timestamp, so both are recomputed from
		// the remaining keys.
		recalculateTimestamps();
	}

	/**
	 * Recalculates the oldest and newest timestamps. Needs to be called after
	 * partially removing entries.
	 */
	private void recalculateTimestamps() throws StorageException {

		final long[] maxTimestamp = new long[] { 0 };
		final long[] minTimestamp = new long[] { Long.MAX_VALUE };

		// The scan covers every key with an 8-byte timestamp prefix; the first 8 bytes of each key
		// are read as its timestamp.
		store.scanKeys(ByteArrayUtils.longToByteArray(0), ByteArrayUtils.longToByteArray(Long.MAX_VALUE),
				new IKeyValueCallback() {

					/**
					 * We don't care for the values, just for the timestamps
					 * encoded within keys.
					 */
					@Override
					public synchronized void callback(byte[] key, byte[] value) {
						long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOf(key, 8));
						maxTimestamp[0] = Math.max(maxTimestamp[0], timestamp);
						minTimestamp[0] = Math.min(minTimestamp[0], timestamp);
					}

				});
		// If minTimestamp is still Long.MAX_VALUE, no key was seen and the index is empty, so both
		// markers are removed instead of storing the initial values.
		if (minTimestamp[0] < Long.MAX_VALUE) {
			store.put(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(maxTimestamp[0]));
			store.put(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(minTimestamp[0]));
		} else {
			store.remove(NEWEST_TIMESTAMP_KEY);
			store.remove(OLDEST_TIMESTAMP_KEY);
		}
	}
}
