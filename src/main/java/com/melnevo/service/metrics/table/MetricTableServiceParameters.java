package com.melnevo.service.metrics.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.QueryParam;

/** The query parameters of the metric table. */
public class MetricTableServiceParameters extends MetricTableServiceParametersBase {

	/** The threshold configuration the metrics are assessed with. */
	@QueryParam(CONFIGURATION_NAME_PARAMETER_NAME)
	@Parameter(description = CONFIGURATION_NAME_PARAMETER_DOC, required = true)
	public String thresholdConfigurationName;

	/** Whether only the metrics of the threshold configuration are shown. */
	@QueryParam(LIMIT_TO_PROFILE_PARAMETER_NAME)
	@Parameter(description = LIMIT_TO_PROFILE_PARAMETER_DOC)
	public boolean limitToProfile;

	/** The metrics to show (all if none are given). */
	@QueryParam(METRICS_PARAMETER_NAME)
	@Parameter(description = METRICS_PARAMETER_DOC)
	public List<String> metricsToConsider = new ArrayList<>();

	/** Whether rows without values for the shown metrics are left out. */
	@QueryParam("skip-rows-without-data")
	@Parameter(description = "Whether rows without values for the considered metrics are left out.")
	public boolean skipRowsWithoutData;

	/** The partitions whose metrics are shown. */
	@QueryParam(PARTITION_PARAMETER_NAME)
	@Parameter(description = PARTITION_PARAMETER_DOC)
	private Set<String> partitions;

	/** Whether the metrics of all partitions are shown. */
	@QueryParam(ALL_PARTITIONS_PARAMETER_NAME)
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
		if (allPartitions || partitions == null || partitions.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(partitions);
	}
}
