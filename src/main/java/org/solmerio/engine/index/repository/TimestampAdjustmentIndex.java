package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to persist timestamps of commit tree nodes that have been adjusted to
 * ensure uniqueness within a branch. Each mapping goes from branch name and
 * adjusted timestamp to the original timestamp, so that adjustments can be
 * rolled back.
 */
@Index(name = TimestampAdjustmentIndex.INDEX_NAME, options = {EStorageOption.COMMIT_ISOLATED})
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	public static final String INDEX_NAME = "timestamp-adjustments";

	private static final Logger LOGGER = LogManager.getLogger();

	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/**
	 * Adjust commit tree node's timestamp to ensure uniqueness within the branch, if needed.
	 */
	public void adjustTimestamp(long candidateTimestamp, CommitTreeNode commitTreeNode) throws StorageException {
		// -1 marks an invalid timestamp
		CCSMAssert.isFalse(candidateTimestamp == -1L,
				"Can't adjust to invalid timestamp for commit tree node: " + commitTreeNode);
		CCSMAssert.isTrue(commitTreeNode.getAdjustedTimestamp().isEmpty(),
				() -> "Can't adjust timestamp of commit tree node twice: " + commitTreeNode);

		/* if adjustments are needed, ensure monotonicity (time increases as we follow history in branch) */
		long maxParentTimestamp = commitTreeNode.getParents().stream()
				.mapToLong(parent -> parent.getAdjustedTimestamp().getAsLong()).max().orElse(0L);

		// Concurrent adjustments must not interleave: the free-slot search below and the write
		// that claims the slot have to be atomic, or two nodes could get the same adjusted
		// timestamp.
		performWithLock(() -> {
			String branchName = commitTreeNode.getRevision().getBranchName();
			// A node's old key is dropped before a new one is written, so a node never holds two
			// slots in the branch.
			removeMapping(branchName, commitTreeNode);

			// Every parent must already have an adjusted timestamp, since getAsLong above throws
			// on an empty OptionalLong. Example: candidate 100 with parents at 150 and 120 starts
			// at 151. With no parents the floor is 1.
			long candidateAdjustedTimestamp = Math.max(candidateTimestamp, maxParentTimestamp + 1);
			// Probe upward until the branch has no mapping at this timestamp; with 151 and 152
			// taken, 153 is used.
			while (getOriginalTimestamp(branchName, candidateAdjustedTimestamp).isPresent()) {
				candidateAdjustedTimestamp++;
			}

			// The key holds the adjusted timestamp and the value holds the original one, so
			// rollback can find entries by adjusted time.
			setMapping(branchName, commitTreeNode.getOriginalTimestamp(), candidateAdjustedTimestamp);
			commitTreeNode.setAdjusted(candidateAdjustedTimestamp);
			LOGGER.debug("Storing adjusted commit: " + commitTreeNode);
		});
	}

	private void performWithLock(RunnableWithException<StorageException> lockedAction) throws StorageException {
		/* manual locking, so that concurrent adjustments and rollbacks do not interleave */
		Lock lock = store.obtainLock("obtain-timestamp");
		// The lock comes from the store by name, so it is shared with every index instance on the
		// same store, not just this object.
		lock.lock();
		try {
			lockedAction.run();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Remove timestamp mapping for the given commit, if it (still) exists.
	 */
	private void removeMapping(String branchName, CommitTreeNode commitTreeNode) throws StorageException {
		OptionalLong adjustedTimestamp = commitTreeNode.getAdjustedTimestamp();
		if (adjustedTimestamp.isEmpty()) {
			// nothing to be done, there is no mapping for this commit
			return;
		}

		store.remove(createKey(branchName, adjustedTimestamp.getAsLong()));
	}

	void setMapping(String branchName, long originalTimestamp, long adjustedTimestamp) throws StorageException {
		store.put(createKey(branchName, adjustedTimestamp), ByteArrayUtils.longToByteArray(originalTimestamp));
	}

	public OptionalLong getOriginalTimestamp(String branchName, long adjustedTimestamp) throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalLong(store.get(createKey(branchName, adjustedTimestamp)));
	}

	// The branch name has no separator after it, so one branch's name can be a byte prefix of
	// another's key. performRollback relies on key length to tell them apart.
	private static byte[] createKey(String branchName, long adjustedTimestamp) {
		return ByteArrayUtils.concat(
				StringUtils.stringToBytes(branchName),
				ByteArrayUtils.longToByteArray(adjustedTimestamp));
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		performWithLock(() -> {
			List<byte[]> keysToDelete = new ArrayList<>();
			for (String branch : timestampByBranch.keySet()) {
				// The +1 keeps the entry at exactly the given timestamp; only adjusted timestamps
				// after it are removed.
				long leastTimestampToRollback = timestampByBranch.get(branch) + 1;
				byte[] beginKey = createKey(branch, leastTimestampToRollback);
				byte[] endKey = createKey(branch, Long.MAX_VALUE);
				store.scanKeys(beginKey, endKey, (key, value) -> {
					// Keys of a longer branch name starting with this one can fall into the
					// scanned range. The timestamp part has the same length in every key, so equal
					// length means the same branch name.
					if (beginKey.length == key.length) {
						// only delete key iff the exact branch name was matched
						synchronized (keysToDelete) {
							keysToDelete.add(key);
						}
					}
				});
			}
			// Deletes in one batch after all scans, so the store is not changed while it is being
			// scanned.
			store.remove(keysToDelete);
		});
	}

}
