package com.melnevo.service.monitoring.prometheus.collectors;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import com.melnevo.core.index.CriticalSystemStateIndex;

/**
 * Collects whether the system is in a critical state (e.g. after running out of memory), as recorded in the
 * {@link CriticalSystemStateIndex}.
 */
public class CriticalSystemStateCollector extends IndexCallbackMetricsProviderBase {

	/** Constructor, which registers the metric. */
	public CriticalSystemStateCollector() {
		GaugeWithCallback.builder().name("critical_system_state")
				.help("Whether a critical system event occurred (1) or not (0).").callback(cb -> wrapInStorageExceptionLogger(cb,
						() -> getIndexLayer().openGlobalIndex(CriticalSystemStateIndex.class).getStatus() == null ? 0.0 : 1.0))
				.register();
	}
}
