package com.melnevo.service.system.health;

import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Collects statistics on all operations of the storage (how often each store was opened and the operations run on
 * it) for the Prometheus metrics. The collection is enabled with the system property
 * {@value #ENABLED_PROPERTY}, since it costs time on every storage operation.
 */
public final class GlobalStorageMetricsProvider {

	/** The system property that enables the collection. */
	public static final String ENABLED_PROPERTY = "com.melnevo.storage.global-metrics";

	/** Whether the storage metrics are collected. */
	public static final boolean ENABLED = Boolean.getBoolean(ENABLED_PROPERTY);

	/** The profiler that records all storage operations. */
	private static final DetailedStorageProfiler PROFILER = new DetailedStorageProfiler();

	private GlobalStorageMetricsProvider() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the storage metrics are collected. */
	public static boolean isEnabled() {
		return ENABLED;
	}

	/**
	 * Returns the given storage system provider, decorated to record all storage operations if the collection is
	 * enabled.
	 */
	public static IStorageSystemProvider installIfEnabled(IStorageSystemProvider storageSystemProvider) {
		if (!ENABLED) {
			return storageSystemProvider;
		}
		return PROFILER.decorate(storageSystemProvider);
	}

	/** Returns the statistics of the operations by store and operation. */
	public static Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> getOperationStatisticsByStore() {
		return PROFILER.getOperationStatisticsByStore();
	}

	/** Returns how often each store was opened, by "storage system/store". */
	public static Map<String, Integer> getStoreOpenCounts() {
		return PROFILER.getStoreOpenCounts();
	}
}
