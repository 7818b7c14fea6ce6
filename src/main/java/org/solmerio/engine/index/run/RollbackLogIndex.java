package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index used to store information on rollback operations. The index uses current time as keys and
 * stores information for all executed rollbacks.
 */
@Index(name = RollbackLogIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED })
public class RollbackLogIndex extends IndexBase implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "rollback-log";

	/** Name for the Lock during insert operations */
	private static final String WRITE_LOCK_NAME = "insert-lock";

	public RollbackLogIndex(IStore store) {
		super(store);
	}

	/**
	 * Add the given rollback log entry into the index. The insert operation is guarded by a lock.
	 */
	public void addLogEntry(RollbackLogEntry logEntry) throws StorageException {
		// The lock covers both the probe for a free key and the put, so writers taking the same
		// lock cannot pick the same key.
		Lock lock = store.obtainLock(WRITE_LOCK_NAME);
		lock.lock();

		try {
			long time = System.currentTimeMillis();
			// Keys are millisecond times. If a key is already taken, the time is bumped by one
			// until a free slot is found. For example, if 1000 and 1001 are taken, the entry goes
			// to 1002.
			while (store.get(ByteArrayUtils.longToByteArray(time)) != null) {
				// ensure there are no duplicate times in the index
				time++;
			}

			store.put(ByteArrayUtils.longToByteArray(time),
					StorageUtils.serialize(logEntry));
		} finally {
			lock.unlock();
		}
	}

	/** Returns all entries in the index */
	public List<RollbackLogEntry> getAllEntries() throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		KeyValueCollectingCallback callback = new KeyValueCollectingCallback(
				keysValues);
		// An empty prefix scans every key, so all entries are returned in the store's key order.
		store.scan(new byte[0], callback);

		return CollectionUtils.mapWithException(
				keysValues.extractSecondList(),
				bytes -> {
					return StorageUtils.deserialize(bytes);
				});
	}

	/**
	 * One log entry for each executed rollback. All values are saved at the time when the rollback
	 * was performed.
	 */
	public static class RollbackLogEntry implements Serializable {

		/** The current serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The number of affected branches */
		private final int affectedBranchCount;

		/** The time when this rollback was executed */
		private final long timestamp;

		/** List of branches affected by the rollback operation. */
		private final List<String> affectedBranches;

		/** The time the rollback operation took. */
		private final double executionTimeSeconds;

		/** Number of rolled back revisions for each commit tree node state. */
		private final CounterSet<ECommitTreeNodeState> rolledBackStateCount;

		/** The minimal rollback timestamp over all affected branches. */
		private final long minimalTimestamp;

		/** The constructor */
		public RollbackLogEntry(Collection<String> affectedBranches,
				CounterSet<ECommitTreeNodeState> rolledBackStateCount, long minimalTimestamp, double executionTimeSeconds) {
			// This is construction time. It can differ from the key chosen in addLogEntry.
			timestamp = System.currentTimeMillis();
			affectedBranchCount = affectedBranches.size();

			// only the first 50 branch names are stored
			this.affectedBranches = affectedBranches.stream().limit(50).collect(Collectors.toList());
			this.rolledBackStateCount = rolledBackStateCount;
			this.minimalTimestamp = minimalTimestamp;
			this.executionTimeSeconds = executionTimeSeconds;
		}

		/** Return the time when this rollback was executed */
		public long getTimestamp() {
			return timestamp;
		}

		/** Return the minimal rollback timestamp over all affected branches. */
		public long getMinimalTimestamp() {
			return minimalTimestamp;
		}

		/** Returns the time the rollback operation took in seconds. */
		public double getExecutionTimeSeconds() {
			return executionTimeSeconds;
		}

		/** Return the number of branches affected by the rollback operation. */
		public int getAffectedBranchCount() {
			return affectedBranchCount;
		}

		/** Return the list of branches affected by the rollback operation. */
		public List<String> getAffectedBranches() {
			return affectedBranches;
		}

		/** The number of revisions for each state which were rolled back by this operation. */
		public CounterSet<ECommitTreeNodeState> getRolledBackStateCount() {
			return rolledBackStateCount;
		}

		/** Return if this rollback was a pre-commit rollback. */
		public boolean isPrecommitRollback() {
			// A count of 1 guarantees the list holds one element, so get(0) cannot fail.
			return affectedBranchCount == 1
					&& PreCommitUtils
							.isPrecommitBranch(affectedBranches.get(0));
		}
	}
}
