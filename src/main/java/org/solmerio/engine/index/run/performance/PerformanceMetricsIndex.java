package org.solmerio.engine.index.run.performance;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index to store a continuous history of system performance metrics.
 */
@Index(name = "performance-metrics", options = EStorageOption.COMPRESSED)
public class PerformanceMetricsIndex extends IndexBase implements IGlobalIndex {

	/**
	 * Prefix of the keys that group entries belonging to the same minute by the start of that minute.
	 * This makes that information queryable.
	 */
	private static final byte[] KEEP_KEY_PREFIX = new byte[]{'k'};

	@SuppressWarnings("unused")
	public PerformanceMetricsIndex(IStore store) {
		super(store);
	}

	/**
	 * Synchronized so the per-second rate and the store write happen together for one timestamp.
	 */
	public synchronized void recordMetrics(long timestamp, WorkerClusterStatus clusterStatus,
										   CompletedRevisionSupport completedRevisions) throws StorageException {
		PerformanceMetricsEntry entry = new PerformanceMetricsEntry(timestamp, clusterStatus.getSchedulerLoad(),
				clusterStatus.getWorkerLoad(), completedRevisions.getCompletedRevisionsPerSecond(timestamp), clusterStatus.getJobQueueSize());

		byte[] serialized = StorageUtils.serialize(entry);

		// The same entry is stored under several keys with different lifetimes.
		PairList<byte[], byte[]> keysValues = new PairList<>();
		// Every entry goes to two rolling buffer slots and one permanent per-minute slot in a
		// single put.
		for (byte[] key : determineStorageKeys(timestamp)) {
			keysValues.add(key, serialized);
		}
		store.put(keysValues);
	}

	/**
	 * Example: 125400 ms rounds to second 125, giving slots r1/5, r5/25 and the kept key for
	 * minute start 120000 ms.
	 */
	private static List<byte[]> determineStorageKeys(long timestamp) {
		// rounding to nearest second
		long roundedToSeconds = (timestamp + 500) / 1000;

		/*
		 *  We group together the entries with fine-grained 1-second recording granularity with the same second in the minute.
		 *  Then totally overwriting is fine, the old entries will no longer be queryable.
		 *  It also makes the maximum queryable time span small, so it scans fewer keys.
		 */
		byte[] oneSecondBufferKey = new byte[]{'r', '1', (byte) (roundedToSeconds % 60)};
		/*
		 * Similarly, the buffer of 5s recordings never lives for more than 3 minutes.
		 */
		byte[] fiveSecondBufferKey = new byte[]{'r', '5', (byte) ((roundedToSeconds % (60 * 3)) / 5)};
		// entries that live forever. They are one per minute each, so there are not that many.
		byte[] keepKey = ByteArrayUtils.concat(KEEP_KEY_PREFIX,
				ByteArrayUtils.longToByteArray((roundedToSeconds - (roundedToSeconds % 60)) * 1000));

		// Later recordings in the same slot overwrite earlier ones, so the buffers stay bounded
		// and each kept minute holds its last entry.
		return Arrays.asList(oneSecondBufferKey, fiveSecondBufferKey, keepKey);
	}

	/**
	 * @param startTime Start of the metrics interval. In millisecond timestamps (UTC)
	 */
	public List<PerformanceMetricsEntry> getMetricsTrend(long startTime) throws StorageException {
		// Scanning from the kept-key prefix with no end also walks keys starting with 'r', since
		// they sort after 'k'.
		ResultListCallback<PerformanceMetricsEntry> callback = new ResultListCallback<>();
		// scan from the start time on to the end of the index
		store.scan(ByteArrayUtils.concat(KEEP_KEY_PREFIX, ByteArrayUtils.longToByteArray(startTime)),
				null, callback);

		// the scan also reaches the buffer keys, which hold the same entries as the kept ones. therefore deduplicate here.
		Set<Long> seenTimestamp = new HashSet<>();
		// Entries before startTime are dropped, and only the first entry seen per timestamp is
		// kept.
		return callback.getResultOrThrowException().stream()
				.filter(entry -> entry.getTimestamp() >= startTime && seenTimestamp.add(entry.getTimestamp()))
				.sorted(Comparator.comparing(PerformanceMetricsEntry::getTimestamp))
				.collect(Collectors.toList());
	}

	/**
	 * Counts completed revisions between recordings and turns them into a rate over a sliding
	 * window.
	 */
	public static class CompletedRevisionSupport {
		/** How big are the aggregation buckets we use to even the curve out */
		private static final int COMMIT_AGGREGATION_INTERVAL_SECONDS = 60;

		private final Map<Long, Integer> startTimeToCompletedRevisions = new HashMap<>();
		private int completedRevisionsSinceLastRecording;
		private long lastRecording = 0;

		public synchronized void reportCompletedRevision() {
			++completedRevisionsSinceLastRecording;
		}

		private synchronized double getCompletedRevisionsPerSecond(long timestamp) {
			// The first call has no previous recording, so no bucket is stored for it.
			if (lastRecording > 0) {
				startTimeToCompletedRevisions.put(lastRecording, completedRevisionsSinceLastRecording);
			}
			completedRevisionsSinceLastRecording = 0;
			lastRecording = timestamp;

			// Buckets whose recording started over 60 seconds before now are dropped; the
			// remaining sum is divided by 60 even if fewer seconds are covered.
			long cutOffTime = timestamp - COMMIT_AGGREGATION_INTERVAL_SECONDS * 1000;
			startTimeToCompletedRevisions.keySet().removeIf(startTime -> startTime < cutOffTime);
			return startTimeToCompletedRevisions.values().stream().mapToInt(x -> x).sum() / (double)COMMIT_AGGREGATION_INTERVAL_SECONDS;
		}
	}
}
