/*
 * Registers a gauge named committers. Each time the gauge is sampled, its callback asks the
 * COMMITTERS health metric for its entries on the index layer. It then reports each entry's value,
 * with the entry's name as the period label.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.service.system.health.ESystemHealthMetric;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/** Collects the numbers of committers in several periods (see {@link ESystemHealthMetric#COMMITTERS}). */
public class CommitterMetricsCollector extends IndexCallbackMetricsProviderBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor, which registers the metrics. */
	public CommitterMetricsCollector() {
		GaugeWithCallback.builder().name("committers").labelNames("period")
				.help("Number of committers in the period.").callback(cb -> {
					try {
						for (ESystemHealthMetric.SystemHealthMetricEntry entry : ESystemHealthMetric.COMMITTERS
								.reportMetrics(getIndexLayer())) {
							cb.call(entry.value(), entry.name());
						}
					} catch (StorageException e) {
						// A storage failure is only logged, so that sample reports no committer
						// values.
						LOGGER.error("Could not retrieve committer metrics.", e);
					}
				}).register();
	}
}
