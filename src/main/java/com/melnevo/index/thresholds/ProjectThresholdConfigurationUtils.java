package com.melnevo.index.thresholds;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;

import java.util.Date;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for implementing the "Project Default" threshold configuration
 * option
 */
public final class ProjectThresholdConfigurationUtils {

	/** Creates a threshold evaluator for the given threshold configuration name. */
	public static MetricThresholdEvaluator getThresholdEvaluator(String thresholdConfigurationName,
																			 IStorageInfo serviceInfo, MetricSchemaRetrieverFactory metricSchemaRetrieverFactory) throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration = getThresholdConfiguration(thresholdConfigurationName, serviceInfo, metricSchemaRetrieverFactory);

		return new MetricThresholdEvaluator(thresholdConfiguration);
	}

	/** Returns the threshold configuration to use. */
	public static MetricThresholdConfiguration getThresholdConfiguration(String thresholdConfigurationName,
																		 IStorageInfo storageInfo, MetricSchemaRetrieverFactory schemaRetrieverFactory) throws StorageException {
		// The project-default marker is resolved indirectly through the project option, never
		// loaded by name.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getProjectDefaultThresholdConfiguration(storageInfo, schemaRetrieverFactory);
		}

		return loadNonProjectDefaultThresholdConfiguration(thresholdConfigurationName, storageInfo,
				schemaRetrieverFactory);
	}

	/**
	 * Returns the threshold configuration interval to use at the given date: the configuration of the given name
	 * applies at all times.
	 */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			Date evaluationDate, IStorageInfo storageInfo, MetricSchemaRetrieverFactory schemaRetrieverFactory)
			throws StorageException {
		return MetricThresholdConfigurationInterval.createFromSingleConfiguration(
				getThresholdConfiguration(thresholdConfigurationName, storageInfo, schemaRetrieverFactory), null);
	}

	/**
	 * Loads the threshold configuration with the given name (built-in or custom) of the given project, or returns
	 * {@code null} if there is none. "Project Default" stands for the configuration set in the project's options if
	 * it may be resolved, else there is none.
	 */
	public static @Nullable MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean resolveProjectDefault, InternalProjectId projectId, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, MetricSchemaRetrieverFactory schemaRetrieverFactory)
			throws StorageException {
		String name = thresholdConfigurationName;
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(name)) {
			if (!resolveProjectDefault) {
				return null;
			}
			name = readProjectDefaultConfigurationName(projectStorageSystem);
		}
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(name)) {
			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(
					schemaRetrieverFactory.createForType(UniformPath.EType.CODE).getPublicMetricSchema(), name);
		}
		return loadNonBuiltInThresholdConfiguration(globalStorageSystem, name);
	}

	/** Resolves the effective threshold configuration name. */
	public static String resolveEffectiveConfigurationName(String thresholdConfigurationName,
																		IStorageInfo storageInfo) throws StorageException {
		// Only the project-default marker is resolved; any other name is returned as given without
		// checking that it exists.
		if (!MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return thresholdConfigurationName;
		}

		return readProjectDefaultConfigurationName(storageInfo);
	}

	/** Loads the threshold configuration that is set as the project's default. */
	private static MetricThresholdConfiguration getProjectDefaultThresholdConfiguration(IStorageInfo storageInfo,
																					   MetricSchemaRetrieverFactory schemaRetrieverFactory) throws StorageException {
		// The name read from the option goes to the loader that asserts it is not the marker, so
		// an option pointing back to "Project Default" fails instead of recursing.
		return loadNonProjectDefaultThresholdConfiguration(
				readProjectDefaultConfigurationName(storageInfo), storageInfo,
				schemaRetrieverFactory);
	}

	/** Reads the name of the threshold configuration set in the project options. */
	private static String readProjectDefaultConfigurationName(IStorageInfo storageInfo) throws StorageException {
		return readProjectDefaultConfigurationName(storageInfo.getProjectStorageSystem());
	}

	/** Reads the name of the threshold configuration set in the project options. */
	private static String readProjectDefaultConfigurationName(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);

		// "<p>" and the null arguments are passed unchanged to the registry lookup.
		ProjectThresholdConfigurationOption projectThresholdConfigurationSetting = ProjectOptionRegistry.getInstance()
				.getOption("<p>",
						ProjectThresholdConfigurationOption.OPTION_ID, null,
						ProjectThresholdConfigurationOption.class, projectOptionIndex);
		// A missing option is treated as an assertion failure, not as a fallback to a default
		// name.
		CCSMAssert.isNotNull(projectThresholdConfigurationSetting,
				"Option with name'" + ProjectThresholdConfigurationOption.OPTION_ID + "' does not exist");
		return projectThresholdConfigurationSetting.thresholdConfigurationName;
	}

	/**
	 * Loads a threshold configuration when its name is not "Project Default"
	 */
	private static @NonNull MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName, IStorageInfo storageInfo,
			MetricSchemaRetrieverFactory schemaRetrieverFactory) throws StorageException {
		CCSMAssert.isFalse(MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName),
				"Project Default is not allowed here");

		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			// Built-in configurations are created fresh from the public code metric schema on each
			// call rather than read from storage.
			MetricDirectorySchema schema = schemaRetrieverFactory.createForType(UniformPath.EType.CODE).getPublicMetricSchema();
			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(schema, thresholdConfigurationName);
		}

		MetricThresholdConfiguration thresholdConfiguration = loadNonBuiltInThresholdConfiguration(
				storageInfo.getGlobalStorageSystem(), thresholdConfigurationName);

		// An unknown custom name is turned into a StorageException, so callers never receive null.
		if (thresholdConfiguration == null) {
			throw new StorageException("Threshold configuration with name " + thresholdConfigurationName + " not found");
		}
		return thresholdConfiguration;
	}

	/** Retrieves a custom admin-configured threshold configuration. */
	private static @Nullable MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			GlobalStorageSystem globalStorageSystem, String thresholdConfigurationName) throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		// Returns null when no configuration with this name is stored in the global index.
		return metricConfigurationIndex.getConfiguration(thresholdConfigurationName);
	}

	private ProjectThresholdConfigurationUtils() {
		// Instantiation is blocked because this class only holds static helpers.
		throw new UtilsInstantiationNotSupportedException();
	}

}
