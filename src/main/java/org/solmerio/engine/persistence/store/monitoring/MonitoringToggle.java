package org.solmerio.engine.persistence.store.monitoring;

/** The switches of the storage monitoring, read from system properties at startup. */
public final class MonitoringToggle {

	/** Whether the storage operations are monitored (system property {@code com.melnevo.storage.monitoring}). */
	public static final boolean ENABLE_STORAGE_MONITORING = Boolean.getBoolean("com.melnevo.storage.monitoring");

	/**
	 * Whether slow storage operations are reported with their call location (system property
	 * {@code com.melnevo.storage.monitoring.slow-operations}).
	 */
	public static final boolean ENABLE_SLOW_OPERATION_REPORTING = Boolean
			.getBoolean("com.melnevo.storage.monitoring.slow-operations");

	/**
	 * From which duration an operation is slow, in nanoseconds (system property
	 * {@code com.melnevo.storage.monitoring.slow-operation-millis}, default 1000 ms).
	 */
	public static final long SLOW_OPERATION_MONITORING_THRESHOLD_NANOS = Long
			.getLong("com.melnevo.storage.monitoring.slow-operation-millis", 1000) * 1_000_000;

	private MonitoringToggle() {
		// constants only
	}
}
