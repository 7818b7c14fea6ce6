package com.melnevo.core.metrics.directory;

import java.nio.charset.StandardCharsets;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import java.util.Map;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of indexes that store the history of a value per key: the value is recorded for the commits at which it
 * changed, and the trend along a list of commits consists of the values recorded at these commits.
 * <p>
 * The store is used without branching: each entry's key holds the key, the branch and the timestamp of the commit.
 */
public abstract class TrendIndexBase<T extends Serializable> extends IndexBase implements IRollbackableIndex {

	/** Separates key, branch and timestamp in the store keys. */
	private static final char SEPARATOR = '\0';

	/** Constructor. */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/** Removes the values recorded for commits after the given timestamp of their branch. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<String> removed = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys("", (key, value) -> {
			String storeKey = new String(key, StandardCharsets.UTF_8);
			int timestampStart = storeKey.lastIndexOf(SEPARATOR);
			String branch = storeKey.substring(storeKey.lastIndexOf(SEPARATOR, timestampStart - 1) + 1, timestampStart);
			Long rollbackTimestamp = timestampByBranch.get(branch);
			if (rollbackTimestamp != null
					&& Long.parseLong(storeKey.substring(timestampStart + 1), 16) > rollbackTimestamp) {
				removed.add(storeKey);
			}
		});
		store.removeWithStrings(removed);
	}

	/** Records the value of the key at the commit. */
	public void setValue(String key, CommitDescriptor commit, T value) throws StorageException {
		store.putWithString(createStoreKey(key, commit), StorageUtils.serializeCompactObject(value));
	}

	/** Records the values of several keys at the commit. */
	public void setValues(PairList<String, T> keysAndValues, CommitDescriptor commit) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>(keysAndValues.size());
		for (int i = 0; i < keysAndValues.size(); i++) {
			entries.add(createStoreKey(keysAndValues.getFirst(i), commit),
					StorageUtils.serializeCompactObject(keysAndValues.getSecond(i)));
		}
		store.putWithStrings(entries);
	}

	/** Returns the value recorded for the key at exactly this commit, if any. */
	public @Nullable T getValue(String key, CommitDescriptor commit) throws StorageException {
		byte[] value = store.getWithString(createStoreKey(key, commit));
		if (value == null) {
			return null;
		}
		return StorageUtils.deserializeCompactObject(value);
	}

	/** Removes the values of the key at all commits. */
	public void removeTrend(String key) throws StorageException {
		store.removeByPrefix(key + SEPARATOR);
	}

	/**
	 * Returns the values recorded for the key at the given commits (commits without a recorded value are left out),
	 * sorted by timestamp.
	 */
	public List<TrendEntry<T>> extractTrend(String key, List<CommitDescriptor> commits) throws StorageException {
		List<String> storeKeys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			storeKeys.add(createStoreKey(key, commit));
		}
		List<byte @Nullable []> values = store.getWithStrings(storeKeys);
		List<TrendEntry<T>> trend = new ArrayList<>();
		for (int i = 0; i < commits.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				T deserialized = StorageUtils.deserializeCompactObject(value);
				trend.add(new TrendEntry<>(commits.get(i).getTimestamp(), deserialized));
			}
		}
		Collections.sort(trend);
		return trend;
	}

	private static String createStoreKey(String key, CommitDescriptor commit) {
		return key + SEPARATOR + commit.getBranchName() + SEPARATOR + String.format("%016x", commit.getTimestamp());
	}

	/** A value at a point in time. Entries are ordered by timestamp. */
	public record TrendEntry<V>(long timestamp, V value) implements Comparable<TrendEntry<V>>, Serializable {

		@Override
		public int compareTo(TrendEntry<V> other) {
			return Long.compare(timestamp, other.timestamp);
		}
	}
}
