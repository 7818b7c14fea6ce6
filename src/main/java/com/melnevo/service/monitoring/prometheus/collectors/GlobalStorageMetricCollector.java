/*
 * Exposes storage profiling statistics as counters whose callbacks read the static maps of
 * GlobalStorageMetricsProvider at each sample. One counter reports store openings. Five more share
 * one registration helper and differ only in which statistics field they report. Keys of both maps
 * are split into a storage system label and a store label, and the operation counters add the
 * operation as a third label.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.service.system.health.GlobalStorageMetricsProvider;

import io.prometheus.metrics.core.metrics.CounterWithCallback;

import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/**
 * Collects the statistics of all storage operations recorded by the {@link GlobalStorageMetricsProvider}, if that is
 * enabled.
 */
public class GlobalStorageMetricCollector extends IndexCallbackMetricsProviderBase {

	/** Constructor, which registers the metrics. */
	public GlobalStorageMetricCollector() {
		CounterWithCallback.builder().name("store_open").labelNames("storage_system", "store")
				.help("Number of opening operations for a store.").callback(cb -> {
					for (Map.Entry<String, Integer> entry : GlobalStorageMetricsProvider.getStoreOpenCounts()
							.entrySet()) {
						// keys have the form "storage system/store"
						String[] parts = entry.getKey().split("/", 2);
						// With a limit of 2, split keeps any further slashes in the store name,
						// e.g. "sys/a/b" gives sys and a/b. A key without a slash yields one part,
						// so the store label becomes empty.
						cb.call(entry.getValue(), parts[0], parts.length > 1 ? parts[1] : "");
					}
				}).register();
		registerOperationCounter("store_operation_count", "Number of storage operations",
				StoreOperationStatistics::getNumberOfOperations);
		registerOperationCounter("store_operation_key_count", "Number of overall affected keys in storage operations",
				StoreOperationStatistics::getKeysInOperation);
		registerOperationCounter("store_operation_key_bytes", "Number of overall bytes in keys",
				StoreOperationStatistics::getKeyBytesRead);
		registerOperationCounter("store_operation_value_bytes", "Number of overall bytes in values",
				StoreOperationStatistics::getValueBytesRead);
		registerOperationCounter("store_operation_duration_ms", "Number of milliseconds of storage operations",
				StoreOperationStatistics::getOperationDurationMs);
	}

	/** Registers a counter with one value per store and operation, taken from the statistics by the given accessor. */
	private static void registerOperationCounter(String name, String help,
			Function<StoreOperationStatistics, Long> valueAccessor) {
		// Each call builds and registers its own counter, and the accessor picks the statistics
		// field reported for every store and operation pair.
		CounterWithCallback.builder().name(name).labelNames("storage_system", "store", "operation").help(help)
				.callback(cb -> {
					// The statistics map is read anew at every sample, so stores that appear later
					// are reported without registering anything again.
					for (Map.Entry<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> entry : GlobalStorageMetricsProvider
							.getOperationStatisticsByStore().entrySet()) {
						String[] parts = entry.getKey().split("/", 2);
						// Operation labels are the lowercased enum constant names, and the key is
						// split the same way as for store_open.
						entry.getValue().forEach((operation, statistics) -> cb.call(valueAccessor.apply(statistics),
								parts[0], parts.length > 1 ? parts[1] : "", operation.name().toLowerCase()));
					}
				}).register();
	}
}
