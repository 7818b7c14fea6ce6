package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.service.system.health.ESystemHealthMetric;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects the numbers of users: licensed, enabled and active in several periods (see
 * {@link ESystemHealthMetric#USERS}).
 */
public class UserMetricsCollector extends IndexCallbackMetricsProviderBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor, which registers the metrics. */
	public UserMetricsCollector() {
		GaugeWithCallback.builder().name("users").labelNames("type").help("Number of users by type.").callback(cb -> {
			try {
				for (ESystemHealthMetric.SystemHealthMetricEntry entry : ESystemHealthMetric.USERS
						.reportMetrics(getIndexLayer())) {
					cb.call(entry.value(), entry.name());
				}
			} catch (StorageException e) {
				LOGGER.error("Could not retrieve user metrics.", e);
			}
		}).register();
	}
}
