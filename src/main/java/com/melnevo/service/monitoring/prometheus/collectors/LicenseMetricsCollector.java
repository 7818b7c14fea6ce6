package com.melnevo.service.monitoring.prometheus.collectors;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;

/**
 * Collects the number of days until the license expires. The license does not depend on the storage, so this
 * collector needs no index layer.
 */
public class LicenseMetricsCollector {

	/** Constructor, which registers the metric. */
	public LicenseMetricsCollector() {
		GaugeWithCallback.builder().name("license_expires_days")
				.help("Number of days until the license expires, 0 without license.").callback(cb -> {
					License license = LicenseManager.getInstance().getLicense();
					cb.call(license == null ? 0.0 : license.daysLeft());
				}).register();
	}
}
