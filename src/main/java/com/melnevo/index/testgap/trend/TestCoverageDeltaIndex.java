package com.melnevo.index.testgap.trend;

import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import java.util.UUID;
import java.util.SequencedSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Records per coverage upload commit which coverage partitions it updated. Keys order by time, so the uploads of a
 * time frame can be read with one scan.
 */
@Index(name = TestCoverageDeltaIndex.INDEX_NAME)
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex, ICommitRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-coverage-delta";

	/** Constructor. */
	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	/** Records that the upload commit updated the coverage of the partitions (in addition to earlier records). */
	public void addEntry(CommitDescriptor uploadCommit, Collection<String> partitions) throws StorageException {
		runLocked(INDEX_NAME, () -> {
			byte[] key = uploadCommit.toTimestampBranchKey();
			HashSet<String> stored = StorageUtils.deserialize(store.get(key));
			if (stored == null) {
				stored = new HashSet<>();
			}
			stored.addAll(partitions);
			store.put(key, StorageUtils.serialize(stored));
		});
	}

	/** Removes the record of the upload commit. */
	public void removeEntry(CommitDescriptor uploadCommit) throws StorageException {
		store.remove(uploadCommit.toTimestampBranchKey());
	}

	/**
	 * Returns the time range of the uploads between the timestamps (both inclusive) for each of the partitions; every
	 * partition has an entry, possibly without uploads.
	 */
	public Map<String, CoverageUploadTimeRange> getCoverageUploadTimeRangesByPartition(long startTimestamp,
			long endTimestamp, List<String> partitions) throws StorageException {
		Map<String, CoverageUploadTimeRange> result = new HashMap<>();
		for (String partition : partitions) {
			result.put(partition, new CoverageUploadTimeRange());
		}
		scan(startTimestamp, endTimestamp, (timestamp, uploadPartitions) -> {
			for (String partition : uploadPartitions) {
				CoverageUploadTimeRange range = result.get(partition);
				if (range != null) {
					range.addCoverageUploadTimestamp(timestamp);
				}
			}
		});
		return result;
	}

	/** Returns the time range of the uploads of any partition between the timestamps (both inclusive). */
	public CoverageUploadTimeRange getCoverageUploadTimeRangesForAllPartitions(long startTimestamp,
			long endTimestamp) throws StorageException {
		CoverageUploadTimeRange range = new CoverageUploadTimeRange();
		scan(startTimestamp, endTimestamp, (timestamp, partitions) -> range.addCoverageUploadTimestamp(timestamp));
		return range;
	}

	private void scan(long startTimestamp, long endTimestamp, UploadConsumer consumer) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		byte[] endKey = null;
		if (endTimestamp < Long.MAX_VALUE) {
			endKey = ByteBuffer.allocate(Long.BYTES).putLong(endTimestamp + 1).array();
		}
		store.scan(ByteBuffer.allocate(Long.BYTES).putLong(Math.max(0, startTimestamp)).array(), endKey,
				(key, value) -> {
					synchronized (keys) {
						keys.add(key);
						values.add(value);
					}
				});
		for (int i = 0; i < keys.size(); i++) {
			Set<String> partitions = StorageUtils.deserialize(values.get(i));
			consumer.accept(CommitDescriptor.fromTimestampBranchKey(keys.get(i)).getTimestamp(), partitions);
		}
	}

	/** Consumes the timestamp and partitions of an upload. */
	private interface UploadConsumer {

		/** Consumes the timestamp and partitions of an upload. */
		void accept(long timestamp, Set<String> partitions);
	}

	/** The oldest and newest timestamps of a set of coverage uploads. */
	public static class CoverageUploadTimeRange {

		private long oldestUploadTimestamp = Long.MAX_VALUE;

		private long newestUploadTimestamp = Long.MIN_VALUE;

		/** Adds the timestamp of an upload. */
		public void addCoverageUploadTimestamp(Long timestamp) {
			oldestUploadTimestamp = Math.min(oldestUploadTimestamp, timestamp);
			newestUploadTimestamp = Math.max(newestUploadTimestamp, timestamp);
		}

		/** Returns whether the range contains no upload. */
		public boolean hasNoCoverageUpload() {
			return newestUploadTimestamp == Long.MIN_VALUE;
		}

		/** Returns the timestamp of the oldest upload, or 0 if there is none. */
		public long getOldestUploadTimestamp() {
			if (hasNoCoverageUpload()) {
				return 0;
			}
			return oldestUploadTimestamp;
		}

		/** Returns the timestamp of the newest upload, or 0 if there is none. */
		public long getNewestUploadTimestamp() {
			if (hasNoCoverageUpload()) {
				return 0;
			}
			return newestUploadTimestamp;
		}
	}

	/** Removes the entries of the rolled back commits. */
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException {
		for (CommitDescriptor commit : commits) {
			store.remove(commit.toTimestampBranchKey());
		}
	}
}
