/*
 * Registers two callback gauges with the Prometheus client, and each reads its values from a
 * system health metric through the base class's index layer every time the gauge is scraped. The
 * job queue gauge emits one sample per reported entry, labelled "type" with the entry's name. The
 * scheduler state gauge has no labels. A StorageException is caught and logged, so that scrape
 * gets no samples from the gauge and the exception does not propagate.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.service.system.health.ESystemHealthMetric;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects the state of the scheduler and the size of its job queue (see {@link ESystemHealthMetric#JOB_QUEUE_SIZE}
 * and {@link ESystemHealthMetric#SCHEDULER_STATE}).
 */
public class SchedulerMetricsCollector extends IndexCallbackMetricsProviderBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor, which registers the metrics. */
	public SchedulerMetricsCollector() {
		GaugeWithCallback.builder().name("job_queue_size").labelNames("type")
				.help("Number of jobs in the job queue, all and delayed ones.").callback(cb -> {
					try {
						for (ESystemHealthMetric.SystemHealthMetricEntry entry : ESystemHealthMetric.JOB_QUEUE_SIZE
								.reportMetrics(getIndexLayer())) {
							cb.call(entry.value(), entry.name());
						}
					} catch (StorageException e) {
						LOGGER.error("Could not retrieve the job queue size.", e);
					}
				}).register();
		GaugeWithCallback.builder().name("scheduler_state")
				.help("The scheduling mode of the scheduler, as ordinal of ESchedulingMode.").callback(cb -> {
					try {
						for (ESystemHealthMetric.SystemHealthMetricEntry entry : ESystemHealthMetric.SCHEDULER_STATE
								.reportMetrics(getIndexLayer())) {
							// This gauge is called without label values, so every entry
							// SCHEDULER_STATE reports is written to the same unlabelled series.
							cb.call(entry.value());
						}
					} catch (StorageException e) {
						LOGGER.error("Could not retrieve the scheduler state.", e);
					}
				}).register();
	}
}
