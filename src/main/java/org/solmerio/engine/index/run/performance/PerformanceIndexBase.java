package org.solmerio.engine.index.run.performance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.melnevo.core.runtime.api.performance.PerformanceAggregateEntry;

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
		PerformanceAggregateEntry aggregate;
		if (stored == null) {
			aggregate = new PerformanceAggregateEntry(entry.getState(), entry.getTrigger());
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
	public List<PerformanceAggregateEntry> getAllAggregates() throws StorageException {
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
}
