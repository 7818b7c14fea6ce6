package com.melnevo.service.metrics.table;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Base class for the parameters of the {@link MetricTableService}. */
public abstract class MetricTableServiceParametersBase {

	/* ---------------------------------------------------------------------------------------------------------- *
	 * Following constants store the properties of the query/form parameters of the REST API.
	 * ---------------------------------------------------------------------------------------------------------- */

	/** Name of the threshold configuration. */
	public static final String CONFIGURATION_NAME_PARAMETER_NAME = "configuration-name";
	/**
	 * The *_DOC constants only feed the OpenAPI descriptions; renaming a *_NAME constant changes
	 * the wire name for both GET and POST subclasses.
	 */
	public static final String CONFIGURATION_NAME_PARAMETER_DOC = "The name of the metric threshold configuration to use";

	/** Whether to include only metrics of the configuration. */
	public static final String LIMIT_TO_PROFILE_PARAMETER_NAME = "limit-to-profile";
	public static final String LIMIT_TO_PROFILE_PARAMETER_DOC = "Allows to return only the metrics that are in the threshold profile.";

	/** Limit to collection of metrics. */
	public static final String METRICS_PARAMETER_NAME = "metrics";
	public static final String METRICS_PARAMETER_DOC = "Allows to limit the considered metrics to the given list.";

	/** The set of partitions to include into the output. */
	public static final String PARTITION_PARAMETER_NAME = "partition";
	/**
	 * Partitions only affect test and test execution metrics, per the published parameter text.
	 */
	public static final String PARTITION_PARAMETER_DOC = "Allows to specify which partitions should be considered." + " This only has an effect for test"
			+ " and test execution metrics.";

	/** Include all available partitions. */
	public static final String ALL_PARTITIONS_PARAMETER_NAME = "all-partitions";
	/**
	 * When set, the subclasses ignore the partition parameter and report no partition restriction.
	 */
	public static final String ALL_PARTITIONS_PARAMETER_DOC = "Includes data from all partitions.";

	/** @see #CONFIGURATION_NAME_PARAMETER_NAME */
	public abstract String getThresholdConfigurationName();

	/** @see #LIMIT_TO_PROFILE_PARAMETER_NAME */
	public abstract boolean isLimitToProfile();

	/** @see #METRICS_PARAMETER_NAME */
	public abstract List<String> getMetricsToConsider();

	/** @see #PARTITION_PARAMETER_NAME */
	public abstract Optional<Set<String>> getPartitions();
}
