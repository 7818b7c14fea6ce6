package com.melnevo.core.runtime.api.performance;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/** The summed-up performance data of all runs of one trigger in one analysis state. */
public class PerformanceAggregateEntry implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analysis state. */
	private final EAnalysisState state;

	/** The name of the trigger. */
	private final String trigger;

	/** Statistics of the run times of the trigger (ms). */
	private final LongSummaryStatistics triggerRuntimeMillis = new Statistics();

	/** Statistics of the wall times of all workers of a run, summed up (ms). */
	private final LongSummaryStatistics aggregatedWallTimeMillis = new Statistics();

	/** Statistics of the parallelism of a run (aggregated wall time by run time). */
	private final LongSummaryStatistics triggerParallelism = new Statistics();

	/** Statistics of the times of the profiled sections (ms), by section name. */
	private final Map<String, LongSummaryStatistics> sectionTimeMillis = new TreeMap<>();

	/** Statistics of the storage calls. */
	private final LongSummaryStatistics storageCalls = new Statistics();

	/** Statistics of the storage times (ms). */
	private final LongSummaryStatistics storageTimeMillis = new Statistics();

	/** Statistics of the peak memory (bytes). */
	private final LongSummaryStatistics maxMemoryBytes = new Statistics();

	/** The store operations of all runs by store and operation; null as long as no run was profiled per store. */
	private @Nullable Map<String, Map<EStoreOperation, StoreOperationStatistics>> storageOperationStatistics;

	/** Statistics that can be stored (the JDK's are not serializable): written as their four values. */
	private static final class Statistics extends LongSummaryStatistics implements Serializable {

		private static final long serialVersionUID = 1L;

		private Statistics() {
		}

		private Statistics(long count, long min, long max, long sum) {
			super(count, min, max, sum);
		}

		private Object writeReplace() {
			return new StoredStatistics(getCount(), getMin(), getMax(), getSum());
		}
	}

	/** The stored form of {@link Statistics}. */
	private record StoredStatistics(long count, long min, long max, long sum) implements Serializable {

		private Object readResolve() {
			return new Statistics(count, min, max, sum);
		}
	}

	/** Constructor. */
	public PerformanceAggregateEntry(EAnalysisState state, String trigger) {
		this.state = state;
		this.trigger = trigger;
	}

	/** Adds the given run. */
	public void add(PerformanceDetailEntry entry) {
		triggerRuntimeMillis.accept(entry.getDurationMillis());
		long wallTimeMillis = entry.getMainWorkerPerformance().duration().toMillis();
		aggregatedWallTimeMillis.accept(wallTimeMillis);
		triggerParallelism.accept(Math.max(1, wallTimeMillis / Math.max(1, entry.getDurationMillis())));
		entry.getSectionTimeMillis().forEach((section, millis) -> sectionTimeMillis
				.computeIfAbsent(section, key -> new Statistics()).accept(millis));
		storageCalls.accept(entry.getStorageCalls());
		storageTimeMillis.accept(entry.getStorageTimeMillis());
		maxMemoryBytes.accept(entry.getMaxMemoryBytes());
		Map<String, Map<EStoreOperation, StoreOperationStatistics>> runStatistics = entry
				.getStoreOperationStatisticsByStore();
		if (runStatistics == null) {
			return;
		}
		if (storageOperationStatistics == null) {
			storageOperationStatistics = new HashMap<>();
		}
		runStatistics.forEach((store, byOperation) -> {
			Map<EStoreOperation, StoreOperationStatistics> merged = storageOperationStatistics.computeIfAbsent(store,
					key -> new HashMap<>());
			byOperation.forEach((operation, statistics) -> merged.merge(operation, statistics.copy(),
					(existing, added) -> {
						existing.merge(added);
						return existing;
					}));
		});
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
		return triggerRuntimeMillis.getCount();
	}

	/** Returns the statistics of the run times of the trigger (ms). */
	public LongSummaryStatistics getTriggerRuntimeMillis() {
		return triggerRuntimeMillis;
	}

	/** Returns the statistics of the wall times of all workers of a run, summed up (ms). */
	public LongSummaryStatistics getAggregatedWallTimeMillis() {
		return aggregatedWallTimeMillis;
	}

	/** Returns the statistics of the parallelism of a run (aggregated wall time by run time). */
	public LongSummaryStatistics getTriggerParallelism() {
		return triggerParallelism;
	}

	/** Returns the statistics of the times of the profiled sections (ms), by section name in name order. */
	public Set<Map.Entry<String, LongSummaryStatistics>> getSectionTimeMillis() {
		return sectionTimeMillis.entrySet();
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

	/** Returns the store operations of all runs by store and operation, or null if no run was profiled per store. */
	public @Nullable Map<String, Map<EStoreOperation, StoreOperationStatistics>> getStorageOperationStatistics() {
		return storageOperationStatistics;
	}
}
