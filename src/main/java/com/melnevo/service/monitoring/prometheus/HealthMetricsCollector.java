/*
 * Reports each system health metric as an unlabeled gauge, plus a worker_runtime gauge with one
 * sample per worker thread in the cluster. For every ESystemHealthMetric, each entry from
 * reportMetrics becomes its own gauge family, named from the metric prefix and the entry name.
 * Storage failures are logged and only drop the affected samples, so a scrape still returns
 * whatever could be read.
 */
package com.melnevo.service.monitoring.prometheus;

import com.melnevo.service.system.health.ESystemHealthMetric;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Prometheus metrics collector for global metrics that are tied to the {@link IndexLayer}. */
public class HealthMetricsCollector extends MelnevoPrometheusMetricsCollectorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public HealthMetricsCollector(IndexLayer indexLayer) {
		super(indexLayer);
	}

	/**
	 * An empty sub name yields the bare prefix. Otherwise the two are joined with an underscore,
	 * so prefix "x" with "y" gives "x_y".
	 */
	private String buildMetricName(ESystemHealthMetric metric, String subMetric) {
		if (StringUtils.isEmpty(subMetric)) {
			return metric.getNamePrefix();
		}

		return metric.getNamePrefix() + "_" + subMetric;
	}

	@Override
	public List<Collector.MetricFamilySamples> collect() {
		List<Collector.MetricFamilySamples> mfs = new ArrayList<>();

		for (ESystemHealthMetric metric : ESystemHealthMetric.values()) {
			// The try sits inside the loop, so a StorageException skips only this metric. Entries
			// of this metric that were added before the failure stay in the list.
			try {
				for (ESystemHealthMetric.SystemHealthMetricEntry reportMetric : metric.reportMetrics(indexLayer)) {
					String name = reportMetric.name();
					GaugeMetricFamily metrics = createGaugeMetricFamily(buildMetricName(metric, name),
						reportMetric.comment(), Collections.emptyList());
					metrics.addMetric(Collections.emptyList(), reportMetric.value());
					mfs.add(metrics);
				}
			} catch (StorageException e) {
				LOGGER.error("Could not retrieve health metrics.", e);
			}
		}

		// Runs after all health metrics, so the worker gauge is always the last family.
		collectWorkerRuntime(mfs);

		return mfs;
	}

	void collectWorkerRuntime(List<Collector.MetricFamilySamples> metrics) {
		GaugeMetricFamily gaugeMetricFamily = createGaugeMetricFamily("worker_runtime", "Runtime of workers in ms",
			List.of("process_id", "worker_id"));
		try {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			List<WorkerClusterStatus> statuses = workerIndex.getWorkerClusterStatusAccess().listAll();
			collectWorkerRuntimeByClusterStatuses(gaugeMetricFamily, statuses);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve worker runtime metrics.", e);
		}
		// The family is added even when reading statuses failed, and in that case it has no
		// samples.
		metrics.add(gaugeMetricFamily);
	}

	private static void collectWorkerRuntimeByClusterStatuses(GaugeMetricFamily gaugeMetricFamily,
		List<WorkerClusterStatus> statuses) {
		for (WorkerClusterStatus status : statuses) {
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : status.getThreadStatuses()) {
				long runtime = getRuntime(threadStatus);
				gaugeMetricFamily.addMetric(List.of(status.getProcessId(), threadStatus.getWorkerId()), runtime);
			}
		}
	}

	protected static long getRuntime(WorkerClusterStatus.WorkerThreadStatus threadStatus) {
		long runtime = 0L;
		// Idle threads report 0. Any other run state reports the milliseconds since the start
		// timestamp, so a start at 1000 with the clock at 4500 gives 3500.
		if (threadStatus.getRunState() != WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus.IDLE) {
			runtime = System.currentTimeMillis() - threadStatus.getStartTimestamp();
		}
		return runtime;
	}
}
