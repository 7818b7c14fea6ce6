package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/**
 * The performance data of one run of a trigger (or of one scheduling phase): its times, storage use, peak memory and
 * the times of its profiled sections.
 */
public class PerformanceDetailEntry implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analysis state of the project during the run. */
	private final EAnalysisState state;

	/** The name of the trigger (or phase). */
	private final String trigger;

	/** The project the run belonged to. */
	private final String projectId;

	/** The worker that ran it. */
	private final String workerId;

	/** The commit the run was scheduled for, if any. */
	private final @Nullable CommitDescriptor commit;

	/** The start time (ms since 1970). */
	private final long startTime;

	/** The duration in ms. */
	private final long durationMillis;

	/** The peak memory in bytes. */
	private final long maxMemoryBytes;

	/** The number of storage calls. */
	private final long storageCalls;

	/** The time spent in storage calls in ms. */
	private final long storageTimeMillis;

	/** The time (ms) of each profiled section, by section name. */
	private final Map<String, Long> sectionTimeMillis = new LinkedHashMap<>();

	/** The statistics of the storage operations, by store, if detailed profiling was on. */
	private @Nullable Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> storeOperationStatisticsByStore;

	/** Constructor. */
	public PerformanceDetailEntry(EAnalysisState state, String trigger, String projectId, String workerId,
			@Nullable CommitDescriptor commit, long startTime, long durationMillis, long maxMemoryBytes,
			long storageCalls, long storageTimeMillis) {
		this.state = state;
		this.trigger = trigger;
		this.projectId = projectId;
		this.workerId = workerId;
		this.commit = commit;
		this.startTime = startTime;
		this.durationMillis = durationMillis;
		this.maxMemoryBytes = maxMemoryBytes;
		this.storageCalls = storageCalls;
		this.storageTimeMillis = storageTimeMillis;
	}

	/** Adds the time of a profiled section; times of the same section add up. */
	public void addSectionTime(String sectionName, long millis) {
		sectionTimeMillis.merge(sectionName, millis, Long::sum);
	}

	/** Sets the statistics of the storage operations, by store. */
	public void setStoreOperationStatisticsByStore(
			Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> storeOperationStatisticsByStore) {
		this.storeOperationStatisticsByStore = storeOperationStatisticsByStore;
	}

	/** Returns the statistics of the storage operations, by store, or null if they were not recorded. */
	public @Nullable Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> getStoreOperationStatisticsByStore() {
		return storeOperationStatisticsByStore;
	}

	/** Returns the analysis state of the project during the run. */
	public EAnalysisState getState() {
		return state;
	}

	/** Returns the name of the trigger (or phase). */
	public String getTrigger() {
		return trigger;
	}

	/** Returns the project the run belonged to. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the worker that ran it. */
	public String getWorkerId() {
		return workerId;
	}

	/** Returns the commit the run was scheduled for, if any. */
	public @Nullable CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the start time (ms since 1970). */
	public long getStartTime() {
		return startTime;
	}

	/** Returns the duration in ms. */
	public long getDurationMillis() {
		return durationMillis;
	}

	/** Returns the peak memory in bytes. */
	public long getMaxMemoryBytes() {
		return maxMemoryBytes;
	}

	/** Returns the worker, start, duration and peak memory of the run. */
	public WorkerPerformance getMainWorkerPerformance() {
		return new WorkerPerformance(workerId, Instant.ofEpochMilli(startTime), Duration.ofMillis(durationMillis),
				maxMemoryBytes);
	}

	/** Returns the number of storage calls. */
	public long getStorageCalls() {
		return storageCalls;
	}

	/** Returns the time spent in storage calls in ms. */
	public long getStorageTimeMillis() {
		return storageTimeMillis;
	}

	/** Returns the time (ms) of each profiled section, by section name. */
	public Map<String, Long> getSectionTimeMillis() {
		return sectionTimeMillis;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return trigger + " in " + projectId + " (" + state + "): " + durationMillis + " ms";
	}

	/**
	 * The performance of the worker that ran the trigger.
	 *
	 * @param workerId
	 *            the worker
	 * @param startTime
	 *            the start of the run
	 * @param duration
	 *            the duration of the run
	 * @param maxMemoryBytes
	 *            the peak memory in bytes
	 */
	public record WorkerPerformance(String workerId, Instant startTime, Duration duration, long maxMemoryBytes) {
	}
}
