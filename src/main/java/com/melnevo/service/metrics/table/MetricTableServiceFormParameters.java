/*
 * Binds the metric table parameters of a POST request from form fields and exposes them through
 * the getters of MetricTableServiceParametersBase, so the service reads the same values whatever
 * the request method. The JAX-RS runtime writes the private fields by reflection, so they need no
 * setters and are flagged as unused. Absent boolean fields keep their default of false.
 */
package com.melnevo.service.metrics.table;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.FormParam;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Parameters for POST requests of the {@link MetricTableService}. */
public class MetricTableServiceFormParameters extends MetricTableServiceParametersBase {

	@SuppressWarnings("unused")
	@FormParam(CONFIGURATION_NAME_PARAMETER_NAME)
	@Parameter(description = CONFIGURATION_NAME_PARAMETER_DOC, required = true)
	private String thresholdConfigurationName;

	@SuppressWarnings("unused")
	@FormParam(LIMIT_TO_PROFILE_PARAMETER_NAME)
	@Parameter(description = LIMIT_TO_PROFILE_PARAMETER_DOC)
	private boolean limitToProfile;

	@SuppressWarnings({ "unused", "SpellCheckingInspection" })
	@FormParam(METRICS_PARAMETER_NAME)
	@Parameter(description = METRICS_PARAMETER_DOC)
	private List<String> metricsToConsider;

	@SuppressWarnings("unused")
	@FormParam(PARTITION_PARAMETER_NAME)
	@Parameter(description = PARTITION_PARAMETER_DOC)
	private Set<String> partitions;

	@SuppressWarnings("unused")
	@FormParam(ALL_PARTITIONS_PARAMETER_NAME)
	@Parameter(description = ALL_PARTITIONS_PARAMETER_DOC)
	private boolean allPartitions;

	@Override
	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	@Override
	public boolean isLimitToProfile() {
		return limitToProfile;
	}

	@Override
	public List<String> getMetricsToConsider() {
		return metricsToConsider;
	}

	@Override
	public Optional<Set<String>> getPartitions() {
		// With all-partitions set, an empty Optional stands for no partition restriction and any
		// partition values sent along are ignored; otherwise the bound set is wrapped as it is.
		if (allPartitions) {
			return Optional.empty();
		}
		return Optional.of(partitions);
	}
}
