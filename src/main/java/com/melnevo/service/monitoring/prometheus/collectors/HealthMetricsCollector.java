/*
 * Registers gauges for worker counts and worker load per worker lane, a gauge for per-worker
 * runtimes, and an info metric holding the current version. The gauge callbacks run on each scrape
 * and fetch the IndexLayer through getIndexLayer every time, so updateIndexLayer has no effect on
 * them.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import com.melnevo.service.system.health.HealthMetricsUtils;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.core.metrics.Info;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.Map;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Collects various health metrics about Melnevo.
 */
public class HealthMetricsCollector extends IndexCallbackMetricsProviderBase {

	public HealthMetricsCollector() {
		GaugeWithCallback.builder().name("workers").labelNames("worker_lane")
				.help("Number of workers.").callback(cb -> {
					for (EWorkerLane workerLane : EWorkerLane.values()) {
						// Each lane is read in its own wrapped call, so a StorageException for one
						// lane is logged and only that lane's sample is left out.
						wrapInStorageExceptionLogger(cb,
								() -> (double) HealthMetricsUtils.getWorkerCount(getIndexLayer(), workerLane),
								workerLane.name());
					}
				}).register();
		GaugeWithCallback.builder().name("workers_load_ratio").labelNames("worker_lane")
				.help("Worker load in percent.").unit(Unit.RATIO).callback(cb -> {
					for (EWorkerLane workerLane : EWorkerLane.values()) {
						// The load value is passed through as is, with the ratio unit, and is not
						// converted.
						wrapInStorageExceptionLogger(cb,
								() -> HealthMetricsUtils.getWorkerLoad(getIndexLayer(), workerLane),
								workerLane.name());
					}
				}).register();
		GaugeWithCallback.builder().name("worker_runtime_seconds").help("Runtime of workers in seconds")
				.labelNames("process_id", "worker_id").unit(Unit.SECONDS).callback(cb -> {
					// Runtimes are keyed first by process id and then by worker id. A failure here
					// is not caught by a storage-exception wrapper.
					TwoDimHashMap<String, String, Double> runtimes =
							HealthMetricsUtils.collectWorkerRuntime(getIndexLayer());

					for (String processId : runtimes.getFirstKeys()) {
						for (Map.Entry<String, Double> runtimePerWorkerId : runtimes.getSecondMap(processId)
								.entrySet()) {
							cb.call(runtimePerWorkerId.getValue(), processId, runtimePerWorkerId.getKey());
						}
					}
				}).register();
		Info versionInfo =
				Info.builder().name("version").help("Version of Melnevo.").labelNames("version").register();
		// The label is set once at construction and stays fixed for the life of the process.
		versionInfo.setLabelValues(String.valueOf(EMelnevoVersion.CURRENT_VERSION));
	}
}
