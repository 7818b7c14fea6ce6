/*
 * Loads a tsthresholds file: its bytes are decoded as text and parsed as a JSON object, which the
 * threshold configuration utility writes into the global threshold index and the global storage
 * system.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import java.util.Collections;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.databind.node.ObjectNode;

/**
 * Loads metric threshold configurations.
 */

@FileLoader(extension = MetricThresholdConfigurationLoader.EXTENSION)
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

	public static final String EXTENSION = "tsthresholds";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException {
		MetricThresholdConfigurationIndex metricThresholdIndex = indexLayer.openGlobalIndex(
				MetricThresholdConfigurationIndex.class);

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		try {
			// Besides the parsed JSON, index and storage system, the call always gets a null, a
			// true flag and an empty map. None of these depends on the file content.
			MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(
					JsonUtils.deserializeFromJson(StringUtils.bytesToString(fileContent), ObjectNode.class),
					metricThresholdIndex, null,  true, globalStorageSystem, Collections.emptyMap());
		} catch (JsonSerializationException e) {
			// JSON parse errors are rethrown as MigrationException, one of the types this method
			// declares, so the base loader turns them into an IOException like any other failure.
			throw new MigrationException("Could not load threshold configuration", e);
		}
	}
}
