/*
 * Exports global storage statistics as Prometheus counters: open counts per store, and, per store
 * and operation kind, operation counts, affected keys, key bytes, value bytes and duration.
 * collect returns an empty list while GlobalStorageMetricsProvider is disabled. Otherwise it reads
 * both snapshots from the provider and splits each store key at its first slash into a storage
 * system label and a store label. It then builds one counter family per statistic. The five
 * operation families share one helper that takes an accessor to pick the reported statistic.
 */
package com.melnevo.service.monitoring.prometheus;

import com.melnevo.service.system.health.GlobalStorageMetricsProvider;

import io.prometheus.client.Collector;
import io.prometheus.client.CounterMetricFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Prometheus collector for storage metrics that are not tied to a specific project or that might help diagnosing
 * problems.
 */
public class GlobalStorageMetricCollector extends MelnevoPrometheusMetricsCollectorBase {

	protected GlobalStorageMetricCollector(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public List<Collector.MetricFamilySamples> collect() {
		// When disabled, the scrape gets no families at all, not empty ones.
		if (!GlobalStorageMetricsProvider.isEnabled()) {
			return Collections.emptyList();
		}

		TwoDimHashMap<String, String, Double> storeOpenCountsByStorageSystemAndStore = buildStoreOpenCountsMetrics();

		Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> operationStatisticsByStore = GlobalStorageMetricsProvider.getOperationStatisticsByStore();
		return getMetricFamilySamples(storeOpenCountsByStorageSystemAndStore, operationStatisticsByStore);
	}

	private static TwoDimHashMap<String, String, Double> buildStoreOpenCountsMetrics() {
		TwoDimHashMap<String, String, Double> values = new TwoDimHashMap<>();
		for (Map.Entry<String, Integer> entry : GlobalStorageMetricsProvider.getStoreOpenCounts().entrySet()) {
			// The limit of 2 keeps any later slashes in the store part, so "a/b/c" gives system
			// "a" and store "b/c". Every key needs at least one slash, or parts[1] does not exist.
			String[] parts = entry.getKey().split("/", 2);
			values.putValue(parts[0], parts[1], entry.getValue().doubleValue());
		}
		return values;
	}

	private List<Collector.MetricFamilySamples> getMetricFamilySamples(
		TwoDimHashMap<String, String, Double> storeOpenCountsByStorageSystemAndStore,
		Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> operationStatisticsByStore) {
		List<Collector.MetricFamilySamples> mfs = new ArrayList<>();

		// The open counts come from a two-dimensional map keyed by storage system and then store,
		// which become the two labels of store_open.
		mfs.add(createCounterMetricByTwoDimMap("store_open", "Number of opening operations for a store.",
			"storage_system", "store", storeOpenCountsByStorageSystemAndStore));

		mfs.add(createStorageMetric("store_operation_count", "Number of storage operations",
			StoreOperationStatistics::getNumberOfOperations, operationStatisticsByStore));
		mfs.add(createStorageMetric("store_operation_key_count",
			"Number of overall affected keys in storage operations", StoreOperationStatistics::getKeysInOperation,
			operationStatisticsByStore));
		mfs.add(createStorageMetric("store_operation_key_bytes", "Number of overall bytes in keys",
			StoreOperationStatistics::getKeyBytesRead, operationStatisticsByStore));
		mfs.add(createStorageMetric("store_operation_value_bytes", "Number of overall bytes in values",
			StoreOperationStatistics::getValueBytesRead, operationStatisticsByStore));
		mfs.add(createStorageMetric("store_operation_duration_ms", "Number of milliseconds of storage operations",
			StoreOperationStatistics::getOperationDurationMs, operationStatisticsByStore));

		return mfs;
	}

	private CounterMetricFamily createStorageMetric(String metricName, String comment,
		Function<StoreOperationStatistics, Long> valueAccessor,
		Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> operationStatisticsByStore) {
		// Label names are fixed here and their values are overwritten in place for each sample.
		// Names and values are kept as pairs so that both lists stay in the same order.
		PairList<String, String> labels = new PairList<>();
		labels.add("storage_system", "");
		labels.add("store", "");
		labels.add("operation", "");
		CounterMetricFamily metric = createCounterMetricFamily(metricName, comment, labels.getFirstList());

		for (Map.Entry<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> entry : operationStatisticsByStore.entrySet()) {
			// Same split as for open counts: the first slash divides system from store.
			String[] parts = entry.getKey().split("/", 2);
			labels.setSecond(0, parts[0]);
			labels.setSecond(1, parts[1]);
			for (Map.Entry<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics> operationEntry : entry.getValue().entrySet()) {
				// The operation label is the lower-cased enum constant name. It is reset for each
				// inner entry, while the first two labels hold for the whole store.
				labels.setSecond(2, operationEntry.getKey().name().toLowerCase());
				// The accessor picks which statistic this family reports, so one loop serves every
				// store_operation_* metric.
				metric.addMetric(labels.getSecondList(), valueAccessor.apply(operationEntry.getValue()));
			}
		}
		return metric;
	}

}
