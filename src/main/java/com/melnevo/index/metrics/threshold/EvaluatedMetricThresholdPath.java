package com.melnevo.index.metrics.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Encapsulates {@link EvaluatedMetricThreshold} with the required information to uniquely identify the configuration
 * that has been evaluated.
 */
public class EvaluatedMetricThresholdPath {

	/** The configuration that contains {@link #thresholdGroupName} and {@link #thresholdDisplayName}. */
	@JsonProperty
	private final String thresholdConfigurationName;

	/** The group in which {@link #thresholdDisplayName} is registered. */
	@JsonProperty
	private final String thresholdGroupName;

	/** The name under which {@link #metricThreshold} is registered in {@link #thresholdConfigurationName}. */
	@JsonProperty
	private final String thresholdDisplayName;

	/** The evaluated threshold for {@link #thresholdDisplayName}, registered in {@link #thresholdConfigurationName}. */
	@JsonProperty
	private final EvaluatedMetricThreshold metricThreshold;

	/**
	 * Private so instances only come from create, which guarantees a non-empty evaluated
	 * threshold.
	 */
	private EvaluatedMetricThresholdPath(String thresholdConfigurationName, String thresholdGroupName,
										 String thresholdDisplayName, EvaluatedMetricThreshold metricThreshold) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.thresholdGroupName = thresholdGroupName;
		this.thresholdDisplayName = thresholdDisplayName;
		this.metricThreshold = metricThreshold;
	}

	/**
	 * Creates {@link EvaluatedMetricThresholdPath}. Throws a {@link MetricThresholdConfigurationException} if the
	 * threshold could not be evaluated.
	 */
	public static EvaluatedMetricThresholdPath create(String thresholdConfigurationName,
													  String thresholdGroupName, String thresholdDisplayName, IStorageInfo storageInfo,
													  MetricSchemaRetrieverFactory schemaRetrieverFactory)
			throws MetricThresholdConfigurationException, StorageException {
		// Looking up the evaluator may throw StorageException or
		// MetricThresholdConfigurationException before any evaluation is attempted.
		MetricThresholdEvaluator thresholdEvaluator = ProjectThresholdConfigurationUtils
				.getThresholdEvaluator(thresholdConfigurationName, storageInfo, schemaRetrieverFactory);

		// An empty evaluation result is turned into an exception, so a created path always holds a
		// threshold; the message names group and display name to locate the failing entry.
		return new EvaluatedMetricThresholdPath(thresholdConfigurationName, thresholdGroupName, thresholdDisplayName,
				thresholdEvaluator.evaluateThreshold(thresholdDisplayName, thresholdGroupName).orElseThrow(
						() -> new MetricThresholdConfigurationException(
								"Failed to evaluate threshold configuration for '" + thresholdGroupName + "' and '" +
										thresholdDisplayName + "'")));
	}
}
