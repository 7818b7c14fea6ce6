/*
 * Keeps a digest index of worker logs so that runs with the same outcome can be grouped: each log
 * is hashed with 128-bit murmur3 over its trigger name, error count and, when a detailed log
 * exists, its scheduling reason and its warning-or-worse messages. Two key families share the
 * store: 'd' plus a digest maps to a sorted, serialized list of log timestamps, and 't' plus a
 * timestamp maps back to the digest. insertDigestForLogEntry writes both keys, getOccurrences
 * follows timestamp to digest to timestamp list, and purgeRemovedEntries drops timestamps whose
 * short logs are gone from a reference index. Insert and purge hold the same named store lock.
 */
package org.solmerio.engine.index.core;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index base for saving digests
 * for a {@link ShortWorkerLog} and its corresponding {@link DetailedWorkerLog}.
 * <p>
 * This index provides the following read-operations:
 * {@link #getOccurrences(List)} (i.e. prefix 't') for retrieving the occurrences
 * for all given logs,
 * <p>
 * Furthermore it provides the following write-operations:
 * {@link #insertDigestForLogEntry(WorkerLogData)} (i.e. prefix 'd') for inserting worker logs,
 * {@link #deleteAllEntries()},
 * {@link #purgeRemovedEntries(LogIndexBase)} and
 * {@link #performRollback(Map)} for cleanup and rolling back.
 */
public abstract class WorkerLogDigestIndexBase extends IndexBase implements IRollbackableIndex {

	/**
	 * The one-byte prefixes keep digest keys and timestamp keys apart in the same store, so prefix
	 * listing can find only the digest keys.
	 */
	private static final byte[] DIGEST_PREFIX = new byte[] { 'd' };
	private static final byte[] TIMESTAMP_PREFIX = new byte[] { 't' };
	/**
	 * Insert and purge both read, change and rewrite timestamp lists, so they share this lock to
	 * keep those writes from interleaving.
	 */
	private static final String LOCK_NAME = "lock";

	protected WorkerLogDigestIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Inserts a new digest for the given log entry. If it already existed, the
	 * timestamp is added to the existing entry.
	 */
	public void insertDigestForLogEntry(WorkerLogData workerLogData) throws StorageException {
		ShortWorkerLog shortWorkerLog = workerLogData.shortWorkerLog;
		byte[] digest = createDigest(shortWorkerLog, workerLogData.detailedWorkerLog);

		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			@SuppressWarnings("unchecked")
			ArrayList<Long> timestamps = (ArrayList<Long>) StorageUtils
					.deserialize(store.get(makeDigestKey(digest)));
			// A digest seen for the first time has no stored list, which the code receives as null
			// and replaces with an empty list.
			if (timestamps == null) {
				timestamps = new ArrayList<>();
			}
			timestamps.add(shortWorkerLog.getTimestamp());
			// Keeps the list ordered by time, e.g. stored [100, 300] plus 200 becomes [100, 200,
			// 300].
			Collections.sort(timestamps);
			store.put(makeDigestKey(digest), StorageUtils.serialize(timestamps));

			// This reverse key lets getOccurrences find a log's digest from its timestamp; a
			// second log with the same timestamp overwrites it.
			store.put(makeTimestampKey(shortWorkerLog.getTimestamp()), digest);
		} finally {
			lock.unlock();
		}
	}

	private static byte[] createDigest(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedLog) {
		Hasher hasher = Hashing.murmur3_128().newHasher();

		hasher.putUnencodedChars(shortWorkerLog.getTriggerName());
		hasher.putInt(shortWorkerLog.getErrorCount());
		// Without a detailed log only the trigger name and error count are hashed, so such runs of
		// one trigger with equal error counts share a digest.
		if (detailedLog == null) {
			return hasher.hash().asBytes();
		}
		hasher.putUnencodedChars(detailedLog.getSchedulingReason());

		// Keeps distinct events whose level ordinal is at least WARN's and sorts them by message,
		// so the order of the events in the log does not change the digest.
		List<LoggingEventTransport> sortedUniqueEvents = detailedLog.getLoggingEvents().stream().distinct()
				.filter(event -> event.getLevel().ordinal() >= ELogLevel.WARN.ordinal())
				.sorted(Comparator.comparing(LoggingEventTransport::getMessage)).collect(Collectors.toList());

		for (LoggingEventTransport loggingEvent : sortedUniqueEvents) {
			// The level ordinal is hashed too, so one message logged at different levels gives
			// different digests.
			hasher.putInt(loggingEvent.getLevel().ordinal());
			hasher.putUnencodedChars(loggingEvent.getMessage());
		}

		return hasher.hash().asBytes();
	}

	/**
	 * Returns a map from the timestamp of each given log to the occurrence
	 * timestamps of its digest.
	 */
	public ListMap<Long, Long> getOccurrences(List<ShortWorkerLog> logs) throws StorageException {
		// First, get digest for timestamp
		List<byte[]> timestampKeys = CollectionUtils.map(logs,
				logEntry -> makeTimestampKey(logEntry.getTimestamp()));
		List<byte[]> digests = store.get(timestampKeys);

		// Then, get the occurrences for each digest
		List<byte[]> nonNullDigests = new ArrayList<>();
		List<Long> nonNullTimestamps = new ArrayList<>();
		// The loop pairs digests.get(i) with logs.get(i), and so relies on the results coming back
		// in key order; logs without a stored digest are skipped, and the two lists stay parallel.
		for (int i = 0; i < digests.size(); i++) {
			byte[] digest = digests.get(i);
			if (digest != null) {
				nonNullDigests.add(digest);
				nonNullTimestamps.add(logs.get(i).getTimestamp());
			}
		}
		List<byte[]> digestKeys = CollectionUtils.map(nonNullDigests,
				WorkerLogDigestIndexBase::makeDigestKey);

		List<byte[]> occurrencesList = store.get(digestKeys);

		ListMap<Long, Long> occurrencesMap = new ListMap<>();
		for (int i = 0; i < occurrencesList.size(); i++) {
			@SuppressWarnings("unchecked")
			List<Long> occurrences = (List<Long>) StorageUtils.deserialize(occurrencesList.get(i));
			if (occurrences != null) {
				// E.g. a log at 200 whose digest holds [100, 200, 300] yields the entry 200 →
				// [100, 200, 300].
				occurrencesMap.addAll(nonNullTimestamps.get(i), occurrences);
			}
		}

		return occurrencesMap;
	}

	private static byte[] makeDigestKey(byte[] digest) {
		Preconditions.checkNotNull(digest);
		return ByteArrayUtils.concat(DIGEST_PREFIX, digest);
	}

	private static byte[] makeTimestampKey(long timestamp) {
		return ByteArrayUtils.concat(TIMESTAMP_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// Not yet implemented!
		return;
	}

	/** Deletes all entries from the index. */
	public void deleteAllEntries() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/**
	 * Removes all entries whose timestamps are no longer available in the given {@link LogIndexBase}.
	 */
	public void purgeRemovedEntries(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex)
			throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			List<byte[]> digestKeys = StorageUtils.listKeysStartingWith(DIGEST_PREFIX, store);
			// Values are read in the order of digestKeys, so timestampLists.get(i) belongs to
			// digestKeys.get(i) below.
			List<ArrayList<Long>> timestampLists = StorageUtils.deserializeValues(store.get(digestKeys));

			Set<Long> timestampsToPurge = computeTimestampsToPurge(referenceLogIndex, timestampLists);

			// The timestamp keys of purged logs are removed first; the digest lists that still
			// hold those timestamps are fixed in the loop below.
			store.remove(CollectionUtils.map(timestampsToPurge, WorkerLogDigestIndexBase::makeTimestampKey));

			PairList<byte[], byte[]> updatedTimestamps = new PairList<>();
			Set<StorageKey> digestKeysToPurge = new HashSet<>();
			for (int i = 0; i < digestKeys.size(); i++) {
				ArrayList<Long> timestamps = timestampLists.get(i);
				timestamps.removeIf(timestampsToPurge::contains);

				byte[] digestKey = digestKeys.get(i);
				// A digest left with no timestamps is deleted rather than stored with an empty
				// list.
				if (timestamps.isEmpty()) {
					digestKeysToPurge.add(new StorageKey(digestKey));
				} else {
					updatedTimestamps.add(digestKey, StorageUtils.serialize(timestamps));
				}
			}
			store.put(updatedTimestamps);

			store.remove(CollectionUtils.map(digestKeysToPurge, StorageKey::getKey));
		} finally {
			lock.unlock();
		}
	}

	private static Set<Long> computeTimestampsToPurge(
			LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex,
			List<ArrayList<Long>> timestampLists) throws StorageException {
		// A timestamp can appear under several digests, so duplicates are dropped before querying
		// the reference index.
		List<Long> uniqueTimestamps = timestampLists.stream().flatMap(Collection::stream).distinct()
				.collect(Collectors.toList());

		List<ShortWorkerLog> shortLogs = referenceLogIndex.getShortLogs(uniqueTimestamps);

		Set<Long> timestampsToPurge = new HashSet<>();
		for (int i = 0; i < uniqueTimestamps.size(); i++) {
			// A null short log at position i means the reference index no longer holds that
			// timestamp, so its entries are purged.
			if (shortLogs.get(i) == null) {
				timestampsToPurge.add(uniqueTimestamps.get(i));
			}
		}
		return timestampsToPurge;
	}

}
