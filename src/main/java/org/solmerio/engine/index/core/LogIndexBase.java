package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores logs. Uses a unique key structure to store only a limited number of particular log levels.
 * Specifically, this means that an older "error" entry will be kept when a newer "info" entry would
 * replace it otherwise.
 */
public abstract class LogIndexBase<
		SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends IndexBase implements IRollbackableIndex {

	/** Levels of logs that can be addressed in this index. */
	public enum EIndexLogLevel {

		/** Corresponds to log messages without warnings or errors. */
		INFO((byte) 0x1),

		/** Corresponds to log messages that always contain warnings but no errors. */
		WARN((byte) 0x2),

		/** Corresponds to log messages that always contain errors but may contain other levels. */
		ERROR((byte) 0x3);

		/** The prefix used by {@link #makeTimestampKey(byte[], long)} to partition the entries. */
		private final byte[] storagePrefix;

		/** Constructor. */
		private EIndexLogLevel(int prefixValue) {
			// A one-byte prefix per level keeps each level's entries in their own key range, so
			// range scans and prefix listings touch only that level.
			storagePrefix = new byte[] { (byte) prefixValue };
		}

		/** Determines the index log level for the passed entry. */
		public static EIndexLogLevel fromLogEntry(ShortLogEntryBase entry) {
			// Errors take precedence. An entry with both errors and warnings is filed as ERROR.
			if (entry.getErrorCount() > 0) {
				return ERROR;
			}
			if (entry.getWarningCount() > 0) {
				return WARN;
			}
			return INFO;
		}
	}

	/** Key under which the log level frequencies are stored. */
	private static final byte[] FREQUENCIES_KEY = new byte[] { (byte) 0xFF };

	/** Key that is present once a purge has removed entries. */
	private static final byte[] TRUNCATED_KEY = new byte[] { (byte) 0xFE };

	/** Name of the lock guarding modifications of the store. */
	private static final String LOCK_NAME = "lock";

	/** Partition prefix for detail storage. */
	private static final byte[] DETAIL_PARTITION_PREFIX = ByteArrayUtils.longToByteArray(0x4L);

	/** Constructor. */
	protected LogIndexBase(IStore store) {
		super(store);
	}

	/** Returns an array containing frequencies of the various log levels. */
	public int[] getLogLevelFrequencies() throws StorageException {
		byte[] value = store.get(FREQUENCIES_KEY);
		if (value == null) {
			// With nothing stored yet, every level counts as zero. The array has one slot per
			// EIndexLogLevel.
			return new int[EIndexLogLevel.values().length];
		}
		return (int[]) StorageUtils.deserialize(value);
	}

	/** Adds a log. */
	public void insertLog(SHORT_LOG_ENTRY shortLog, DETAILED_LOG_ENTRY detailedLog)
			throws StorageException {

		// This must run first because it may shift the short log's timestamp. The detailed log is
		// then stored under that adjusted timestamp, so both are found with the same value.
		insertEntryWithTimeAdjustment(shortLog);

		if (detailedLog != null) {
			detailedLog.setTimestamp(shortLog.getTimestamp());
			byte[] key = makeTimestampKey(DETAIL_PARTITION_PREFIX, detailedLog.getTimestamp());
			store.put(key, StorageUtils.serialize(detailedLog));
		}
	}

	/** Creates a key using {@link EIndexLogLevel#storagePrefix} as partition. */
	public static byte[] makeTimestampKey(EIndexLogLevel logLevel, long timestamp) {
		return makeTimestampKey(logLevel.storagePrefix, timestamp);
	}

	/** Creates a key using the given prefix. */
	private static byte[] makeTimestampKey(byte[] keyPrefix, long timestamp) {
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Adds a log to the index, but avoids inserting under timestamps that already exist. This
	 * method increments the given log's timestamp until a usable one is found and then inserts the
	 * log.
	 */
	private void insertEntryWithTimeAdjustment(SHORT_LOG_ENTRY shortLog)
			throws StorageException {

		// The lock covers the free-timestamp search, the frequency read and the write. Without it,
		// two inserts could claim the same timestamp or lose a count.
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {

			long timestamp = shortLog.getTimestamp();
			// A timestamp counts as free only if no level holds an entry under it, because lookups
			// by timestamp check all levels. For example, if 1000 is taken at WARN, a new INFO
			// entry with timestamp 1000 is stored at 1001.
			while (true) {
				final long tempTimestamp = timestamp;
				List<byte[]> keysToCheck = CollectionUtils.map(EIndexLogLevel.values(),
						logLevel -> makeTimestampKey(logLevel, tempTimestamp));

				if (CollectionUtils.allMatch(store.get(keysToCheck), Objects::isNull)) {
					break;
				}

				timestamp += 1;
			}

			shortLog.setTimestamp(timestamp);
			EIndexLogLevel level = EIndexLogLevel.fromLogEntry(shortLog);

			int[] frequencies = getLogLevelFrequencies();
			frequencies[level.ordinal()]++;

			// The entry and the updated frequencies are written together in one put.
			PairList<byte[], byte[]> values = PairList.from(makeTimestampKey(level, timestamp),
					StorageUtils.serialize(shortLog));
			values.add(FREQUENCIES_KEY, StorageUtils.serialize(frequencies));

			store.put(values);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Retrieves the detailed log entry by its timestamp.
	 * 
	 * @return The detailed log entry or null if no such entry exists (i.e. only short log)
	 */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		byte[] key = makeTimestampKey(DETAIL_PARTITION_PREFIX, timestamp);
		byte[] bytes = store.get(key);
		return (DETAILED_LOG_ENTRY) StorageUtils.deserialize(bytes);
	}

	/** See {@link #getDetailedLog(long)} */
	public List<DETAILED_LOG_ENTRY> getDetailedLogs(List<Long> timestamps)
			throws StorageException {
		List<byte[]> bytes = store.get(CollectionUtils.map(timestamps, timestamp -> makeTimestampKey(
				DETAIL_PARTITION_PREFIX, timestamp.longValue())));
		return CollectionUtils.mapWithException(bytes, value -> (DETAILED_LOG_ENTRY) StorageUtils.deserialize(value));
	}

	/** Retrieves shortlogs for a list of timestamps */
	public List<SHORT_LOG_ENTRY> getShortLogs(List<Long> timestamps) throws StorageException {
		return CollectionUtils.mapWithException(timestamps, timestamp -> getFirstMatchingShortLogEntry(timestamp));
	}

	/**
	 * Retrieves the first matching short log entry regardless of its log level for the passed
	 * timestamp.
	 */
	private SHORT_LOG_ENTRY getFirstMatchingShortLogEntry(Long timestamp)
			throws StorageException {

		List<byte[]> keysToCheck = CollectionUtils.map(EIndexLogLevel.values(),
				level -> makeTimestampKey(level, timestamp.longValue()));

		// Levels are checked in INFO, WARN, ERROR order. Since insertion keeps timestamps unique
		// across levels, at most one of them matches.
		for (byte[] key : keysToCheck) {
			byte[] value = store.get(key);
			if (value != null) {
				return (SHORT_LOG_ENTRY) StorageUtils.deserialize(value);
			}
		}

		return null;
	}

	/** Removes all log entries */
	public void clearAll() throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			StorageUtils.clearStore(store);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns short log entries in the passed level. Only entries at or after
	 * {@literal startTimestamp} and before {@literal endTimestamp} are considered.
	 */
	public List<SHORT_LOG_ENTRY> getEntries(EIndexLogLevel level, long startTimestamp,
			long endTimestamp) throws StorageException {
		ResultListCallback<SHORT_LOG_ENTRY> callback = new ResultListCallback<>();

		byte[] startKey = makeTimestampKey(level.storagePrefix, startTimestamp);
		byte[] endKey = makeTimestampKey(level.storagePrefix, endTimestamp);

		// Both keys share the level prefix, so the scan excludes other levels, detail entries and
		// the frequency key.
		store.scan(startKey, endKey, callback);

		List<SHORT_LOG_ENTRY> result = callback.getResultOrThrowException();
		Collections.sort(result);
		return result;
	}

	/**
	 * Purges the log index to reduce the possibly large database in the process.
	 * 
	 * @param retainCount
	 *            number of entries to retain per log level while purging
	 */
	public void purge(int retainCount) throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			int[] newFrequencies = new int[EIndexLogLevel.values().length];

			for (EIndexLogLevel level : EIndexLogLevel.values()) {
				// Counts are rebuilt from the keys that actually remain, which replaces whatever
				// was stored before.
				newFrequencies[level.ordinal()] = purge(
						StorageUtils.listKeysStartingWith(level.storagePrefix, store), retainCount);
			}

			store.put(FREQUENCIES_KEY, StorageUtils.serialize(newFrequencies));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Purges a number of elements from a log store until it contains threshold elements. Note
	 * that this will remove the oldest entries. Returns the number of remaining entries.
	 */
	private int purge(List<byte[]> keys, int threshold) throws StorageException {
		if (keys.size() <= threshold) {
			return keys.size();
		}

		// Removes the first keys.size() - threshold keys, which are taken to be the oldest. For
		// example, 10 keys with a threshold of 4 lose the first 6.
		List<byte[]> shortEntryKeysToRemove = keys.subList(0, keys.size() - threshold);
		List<byte[]> keysToRemove = new ArrayList<>(shortEntryKeysToRemove);

		// The detail entry under the same timestamp is removed too, whether or not one exists.
		for (byte[] key : shortEntryKeysToRemove) {
			byte[] detailEntryKey = makeTimestampKey(DETAIL_PARTITION_PREFIX,
					getTimestampFromKey(key));
			keysToRemove.add(detailEntryKey);
		}

		store.remove(keysToRemove);
		store.put(TRUNCATED_KEY, new byte[] { 1 });
		// Exactly threshold short entries remain for this level.
		return threshold;
	}

	/** Whether a purge has removed entries from this index. */
	public boolean hasBeenTruncated() throws StorageException {
		return store.get(TRUNCATED_KEY) != null;
	}

	/**
	 * Removes the entries stored under the given keys (see {@link #makeTimestampKey(EIndexLogLevel, long)}) with their
	 * detailed logs. Keys without an entry in this index are skipped.
	 */
	public void delete(List<byte[]> keys) throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			int[] frequencies = getLogLevelFrequencies();
			List<byte[]> values = store.get(keys);
			List<byte[]> keysToRemove = new ArrayList<>();
			for (int i = 0; i < keys.size(); i++) {
				byte[] key = keys.get(i);
				if (values.get(i) == null) {
					continue;
				}
				for (EIndexLogLevel level : EIndexLogLevel.values()) {
					if (level.storagePrefix[0] == key[0]) {
						frequencies[level.ordinal()]--;
					}
				}
				keysToRemove.add(key);
				keysToRemove.add(makeTimestampKey(DETAIL_PARTITION_PREFIX, getTimestampFromKey(key)));
			}
			store.remove(keysToRemove);
			store.put(FREQUENCIES_KEY, StorageUtils.serialize(frequencies));
		} finally {
			lock.unlock();
		}
	}

	/** Extracts the timestamp portion from a byte-chunk comprised of a key-prefix and a timestamp. */
	private static long getTimestampFromKey(byte[] key) {
		// The timestamp is the trailing 8 bytes, matching the long that makeTimestampKey appends
		// after the prefix.
		byte[] timestampPart = Arrays.copyOfRange(key, key.length - 8, key.length);
		return ByteArrayUtils.byteArrayToLong(timestampPart);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) {
		// Log entries are not rolled back.
	}
}
