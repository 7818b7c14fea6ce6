package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.LongSummaryStatistics;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Keeps the performance data of the trigger runs: each run in detail, an aggregate per analysis state and trigger,
 * and the times at which the analysis state changed.
 */
public abstract class PerformanceIndexBase extends IndexBase {

	/** Prefix of the keys of the detail entries (followed by the start time). */
	private static final String DETAIL_PREFIX = "d";

	/** Prefix of the keys of the aggregates (followed by state and trigger). */
	private static final String AGGREGATE_PREFIX = "a";

	/** Prefix of the keys of the state changes (followed by the time). */
	private static final String STATE_CHANGE_PREFIX = "s";

	/** Constructor. */
	protected PerformanceIndexBase(IStore store) {
		super(store);
	}

	/** Opens the performance index of the given project (the global one for the maintenance project). */
	public static PerformanceIndexBase open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		return indexLayer.openPerformanceIndex(projectId);
	}

	/** Stores the given entry in detail. */
	public void addDetailEntry(PerformanceDetailEntry entry) throws StorageException {
		byte[] key = ByteArrayUtils.concat(DETAIL_PREFIX.getBytes(StandardCharsets.UTF_8),
				ByteArrayUtils.longToByteArray(entry.getStartTime()),
				(entry.getWorkerId() + entry.getTrigger()).getBytes(StandardCharsets.UTF_8));
		store.put(key, StorageUtils.serialize(entry));
	}

	/** Adds the given entry to the aggregate of its analysis state and trigger. */
	public synchronized void updateAggregate(PerformanceDetailEntry entry) throws StorageException {
		byte[] key = (AGGREGATE_PREFIX + entry.getState() + "/" + entry.getTrigger()).getBytes(StandardCharsets.UTF_8);
		byte[] stored = store.get(key);
		PerformanceAggregate aggregate;
		if (stored == null) {
			aggregate = new PerformanceAggregate(entry.getState(), entry.getTrigger());
		} else {
			aggregate = StorageUtils.deserialize(stored);
		}
		aggregate.add(entry);
		store.put(key, StorageUtils.serialize(aggregate));
	}

	/** Records that the analysis state changed to the given one now. */
	public void setStateChange(EAnalysisState state) throws StorageException {
		byte[] key = ByteArrayUtils.concat(STATE_CHANGE_PREFIX.getBytes(StandardCharsets.UTF_8),
				ByteArrayUtils.longToByteArray(System.currentTimeMillis()));
		store.put(key, StorageUtils.serialize(state));
	}

	/** Returns all detail entries, ordered by start time. */
	public List<PerformanceDetailEntry> getAllDetails() throws StorageException {
		return scan(DETAIL_PREFIX);
	}

	/** Returns all aggregates. */
	public List<PerformanceAggregate> getAllAggregates() throws StorageException {
		return scan(AGGREGATE_PREFIX);
	}

	/** Returns for each analysis state the latest time (ms since 1970) the analysis changed to it. */
	public Map<EAnalysisState, Long> getStateChangeTimestamps() throws StorageException {
		Map<EAnalysisState, Long> timestamps = new EnumMap<>(EAnalysisState.class);
		byte[] prefix = STATE_CHANGE_PREFIX.getBytes(StandardCharsets.UTF_8);
		List<byte[]> keys = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		store.scan(prefix, (key, value) -> {
			keys.add(key);
			values.add(value);
		});
		for (int i = 0; i < keys.size(); i++) {
			EAnalysisState state = StorageUtils.deserialize(values.get(i));
			long timestamp = ByteArrayUtils.getLongFromByteArray(keys.get(i), prefix.length);
			timestamps.merge(state, timestamp, Math::max);
		}
		return timestamps;
	}

	/** Returns the values of all keys with the given prefix. */
	private <T> List<T> scan(String prefix) throws StorageException {
		ResultListCallback<T> callback = new ResultListCallback<>();
		store.scan(prefix, callback);
		return callback.getResultOrThrowException();
	}

	/** The summed-up performance data of all runs of one trigger in one analysis state. */
	public static class PerformanceAggregate implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The analysis state. */
		private final EAnalysisState state;

		/** The name of the trigger. */
		private final String trigger;

		/** Statistics of the durations (ms). */
		private final LongSummaryStatistics durationMillis = new LongSummaryStatistics();

		/** Statistics of the storage calls. */
		private final LongSummaryStatistics storageCalls = new LongSummaryStatistics();

		/** Statistics of the storage times (ms). */
		private final LongSummaryStatistics storageTimeMillis = new LongSummaryStatistics();

		/** Statistics of the peak memory (bytes). */
		private final LongSummaryStatistics maxMemoryBytes = new LongSummaryStatistics();

		/** Constructor. */
		public PerformanceAggregate(EAnalysisState state, String trigger) {
			this.state = state;
			this.trigger = trigger;
		}

		/** Adds the given run. */
		private void add(PerformanceDetailEntry entry) {
			durationMillis.accept(entry.getDurationMillis());
			storageCalls.accept(entry.getStorageCalls());
			storageTimeMillis.accept(entry.getStorageTimeMillis());
			maxMemoryBytes.accept(entry.getMaxMemoryBytes());
		}

		/** Returns the analysis state. */
		public EAnalysisState getState() {
			return state;
		}

		/** Returns the name of the trigger. */
		public String getTrigger() {
			return trigger;
		}

		/** Returns the number of runs. */
		public long getExecutionCount() {
			return durationMillis.getCount();
		}

		/** Returns the statistics of the durations (ms). */
		public LongSummaryStatistics getDurationMillis() {
			return durationMillis;
		}

		/** Returns the statistics of the storage calls. */
		public LongSummaryStatistics getStorageCalls() {
			return storageCalls;
		}

		/** Returns the statistics of the storage times (ms). */
		public LongSummaryStatistics getStorageTimeMillis() {
			return storageTimeMillis;
		}

		/** Returns the statistics of the peak memory (bytes). */
		public LongSummaryStatistics getMaxMemoryBytes() {
			return maxMemoryBytes;
		}
	}
}
