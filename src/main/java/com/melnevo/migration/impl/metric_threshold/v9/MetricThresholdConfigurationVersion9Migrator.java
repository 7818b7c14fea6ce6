/*
 * Registers a migration step for threshold configuration version 9 whose migrator is a shared
 * no-op, ignoring both the input JSON and the unused context.
 */
package com.melnevo.migration.impl.metric_threshold.v9;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import org.jspecify.annotations.NonNull;

public class MetricThresholdConfigurationVersion9Migrator implements IJsonFileMigrator<Void> {

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EMetricThresholdConfigurationVersion.THRESHOLD_CONFIGURATION_VERSION_9;
	}

	/**
	 * This migration does not change the JSON, which is why it is a no-op.
	 */
	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) {
		// Returns the shared constant instead of a new wrapper, so no parsing happens here and
		// malformed input is not detected by this step.
		return JsonMigrator.NO_OP_MIGRATOR;
	}

}
